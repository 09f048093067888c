package de.velnetro.plugin.google2;

import com.google.api.services.gmail.model.ListThreadsResponse;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Response object for a list of email threads.
 *
 */
@ServoyDocumented(scriptingName = "ThreadList")
public class ThreadList implements IScriptable, IJavaScriptType
{
	private ListThreadsResponse list;
	private MailService service;
	/** The parameters of the request, which the next page is asked with too. */
	protected Map<String, Object> parameters = new HashMap<String, Object>();
	
	public ThreadList()
	{
	}
	
	public ThreadList(ListThreadsResponse list, MailService service)
	{
		this.list = list;
		this.service = service;
	}
	
	public Thread[] js_getThreads()
	{
		// Gmail leaves the list out when nothing was found; as for messages, that gives null.
		List<com.google.api.services.gmail.model.Thread> threads = this.list.getThreads();
		if (threads == null) return null;
		List<Thread> gmailThreads = new ArrayList<>(threads.size());
		for (com.google.api.services.gmail.model.Thread t : threads)
		{
			// Each thread is loaded again in full by id, one request per entry.
			Thread thread = this.service.js_getThreadById(t.getId());
			gmailThreads.add(thread);
		}
		return gmailThreads.toArray(new Thread[]{});
	}
	
	public String js_getNextPageToken()
	{
		return this.list.getNextPageToken();		
	}
	
	public ThreadList js_getNextThreadList()
	{
		// No token means this is the last page, and null is returned.
		String nextPageToken = this.list.getNextPageToken();
		if (nextPageToken != null)
		{
			// The other options of the first request are carried over to the next page.
			Map<String, Object> map = new HashMap<>(parameters);
			map.put("pageToken", nextPageToken);
			return this.service.getThreadList(map);			
		}
		return null;
	}
	
	public boolean js_hasMore()
	{
		// True only when a next page token exists.
		String nextPageToken = this.list.getNextPageToken();
		if (nextPageToken != null)
			return true;
		
		return false;		
	}
	
	public String js_getJSON()
	{
		try
		{
			// An IOException is passed to the error handler and null is returned.
			return this.list.toPrettyString();
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}
}
