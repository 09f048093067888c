package de.velnetro.plugin.google2;

import com.google.api.services.gmail.model.ListHistoryResponse;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * History list contains a list of changed messages in the user's mailbox.
 */
@ServoyDocumented(scriptingName = "HistoryList")
public class HistoryList implements IScriptable, IJavaScriptType
{
	/**
	 * Response for one page of history; every accessor reads from it, so it must be set before any
	 * js_ method is called.
	 */
	private ListHistoryResponse list;

	private MailService service;
	/** The start id and parameters of the request, which the next page is asked with too. */
	protected String startHistoryId;
	protected Map<String, Object> parameters = new HashMap<String, Object>();
	
	public HistoryList()
	{

	}
	
	public HistoryList(ListHistoryResponse list, MailService service)
	{
		this.list = list;
		this.service = service;
	}
	
	/**
	 * Returns the page token to retrieve the next page of results.
	 * 
	 * @sample 
	 * var historyList = mailService.getHistoryList("255030");
	 * var pageToken = historyList.getNextPageToken();
	 * 	
	 * @return Returns the page token to retrieve the next page of the history list.
	 */
    public String js_getNextPageToken()
    {
    	return list.getNextPageToken();
    }
    
	/**
	 * Returns a list of history changes.
	 * 
	 * @sample var historyEntries = historyList.getHistoryItems();
	 * 
	 * @return Returns the list of history changes.
	 */
    public History[] js_getHistoryItems()
    {
    	List<com.google.api.services.gmail.model.History> history = list.getHistory();
    	// Empty and absent history both yield null rather than an empty array.
    	if (history != null && history.size() > 0)
    	{
    		List<History> historyList = new ArrayList<History>(history.size());
    		for (com.google.api.services.gmail.model.History h : history)
    		{
    			// Each entry is wrapped with the same service so that later lookups reuse its
    			// credentials and user id.
    			History his = new History(h, service);
    			historyList.add(his);
    		}
    		return historyList.toArray(new History[0]);
    	}
    	return null;
    }
    
	/**
	 * Returns the identifier of this history list. You can use this method for subsequently retrieving changes in
	 * the user's mailbox.
	 * 
	 * @sample 
	 * var historyList = mailService.getHistoryList("255030");
	 * var historyId = historyList.getHistoryId();
	 * 	
	 * @return Returns the Id of this history list.
	 */
    public String js_getHistoryId()
    {
    	// History ids arrive as BigInteger and are handed to scripts as decimal strings, e.g.
    	// 255030 becomes "255030".
    	BigInteger i = list.getHistoryId();
    	if (i != null)
    	{
    		return i.toString();
    	}
    	return null;
    }
    
	/**
	 * Returns the next history list.
	 * 
	 * @sample 
	 * var historyList = mailService.getHistoryList("255030");
	 * var nextList = historyList.getNextHistoryList();
	 * 	
	 * @return Returns the next history list.
	 */
    public HistoryList js_getNextHistoryList()
    {
		// The following page is requested with the first request's start id and parameters plus
		// the page token; when there is no token, null is returned instead of an empty list.
		String nextPageToken = list.getNextPageToken();
		if (nextPageToken != null)
		{
			Map<String, Object> map = new HashMap<String, Object>(parameters);
			map.put("pageToken", nextPageToken);
			return service.getHistoryList(startHistoryId, map);
		}
		return null;
    }
    
	/**
	 * Returns if there are more history lists.
	 * 
	 * @sample 
	 * var historyList = mailService.getHistoryList("255030");
	 * if (historyList.hasMore())
	 * {
	 *	  var nextList = historyList.getNextHistoryList();
	 * 		...
	 * }
	 * 
	 * @return True if there are more history lists, false otherwise .
	 */
    public boolean js_hasMore()
    {
		// Any non-null token counts as more, even an empty one, and this matches the check in
		// js_getNextHistoryList.
		String nextPageToken = list.getNextPageToken();
		if (nextPageToken != null)
		{
			return true;
		}
		return false;
    }
    
	/**
	 * Returns this list as JSON string.
	 * 
	 * @sample var json = historyList.getJSON();
	 * 
	 * @return This HistoryList as JSON string.
	 */
    public String js_getJSON()
    {
    	try
    	{
			// On IOException the error is reported and null is returned.
			return list.toPrettyString();
    	}
    	catch (IOException e)
    	{
    		Google2Provider.handleError(e);
    	}
    	return null;
    }
}
