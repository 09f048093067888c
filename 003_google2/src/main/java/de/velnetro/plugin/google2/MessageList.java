package de.velnetro.plugin.google2;

import com.google.api.services.gmail.model.ListMessagesResponse;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scripting wrapper around one page of a Gmail message listing. Paging goes through the next-page
 * token.
 */
@ServoyDocumented(scriptingName = "MessageList")
public class MessageList implements IScriptable, IJavaScriptType
{
	private ListMessagesResponse list;
	private MailService service;
	/** The parameters of the request, which the next page is asked with too. */
	protected Map<String, Object> parameters = new HashMap<String, Object>();
	
	public MessageList()
	{
	}
	
	public MessageList(ListMessagesResponse list, MailService service)
	{
		this.list = list;
		this.service = service;
	}
	
	/**
	 * returns IDs of messages in this list 
	 * 
	 * @sampleas js_getJSON()
	 */
	public String[] js_getMessageIds()
	{
		// The list response holds only ids and thread ids, not message content.
		List<com.google.api.services.gmail.model.Message> messages = list.getMessages();
		// An empty page is returned as null, not as an empty array.
		if (messages == null || messages.size() == 0)
		{
			return null;
		}
		List<String> ids = new ArrayList<String>(messages.size());
		for (com.google.api.services.gmail.model.Message msg : messages)
		{
			ids.add(msg.getId());
		}
		return ids.toArray(new String[0]);
	}
	
	/**
	 * returns messages in this list
	 * 
	 * @sampleas js_getJSON()
	 */
	public Message[] js_getMessages()
	{
		List<com.google.api.services.gmail.model.Message> messages = list.getMessages();
		if (messages == null || messages.size() == 0)
		{
			return null;
		}
		List<Message> gmailMessages = new ArrayList<Message>(messages.size());
		for (com.google.api.services.gmail.model.Message msg : messages)
		{
			// Each entry costs one extra service fetch to load the full message. A list of 100 ids
			// means 100 requests.
			Message gmailMessage = service.js_getMessageById(msg.getId());
			gmailMessages.add(gmailMessage);
		}
		return gmailMessages.toArray(new Message[0]);
	}
	
	/**
	 * returns a token to query the next pages of messages.
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getNextPageToken()
	{
		return list.getNextPageToken();
	}
	
	/**
	 * returns a list containing the next set of messages. 
	 * This is analog to pressing 'next' on the email list in gmail itself.
	 * 
	 * @sampleas js_getJSON()
	 */
	public MessageList js_getNextMessageList()
	{
		String nextPageToken = list.getNextPageToken();
		// A null token means this is the last page, so no further request is made.
		if (nextPageToken == null)
		{
			return null;
		}
		// The query, label and size parameters of the first page are carried over.
		Map<String, Object> map = new HashMap<String, Object>(parameters);
		map.put("pageToken", nextPageToken);
		return service.getMessageList(map);
	}
	
	/**
	 * returns true if there are more messages following
	 * 
	 * @sampleas js_getJSON()
	 */
	public boolean js_hasMore()
	{
		// Mirrors js_getNextMessageList: true exactly when that method would issue a request.
		String nextPageToken = list.getNextPageToken();
		if (nextPageToken == null)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * returns the complete list of retrieved messages as JSON
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getJSON()
	{
		try
		{
			return list.toPrettyString();
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}
}
