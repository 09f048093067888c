/*
 * Wraps a Gmail thread model for scripts. Id, history id and snippet are read straight from the
 * model, while messages become plugin Message objects by asking the MailService for each one by
 * id. The model and the service are set together by the two-argument constructor, and the getters
 * read them.
 */
package de.velnetro.plugin.google2;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Mail thread object.
 *
 */
@ServoyDocumented(scriptingName = "Thread")
public class Thread implements IScriptable, IJavaScriptType
{
	private com.google.api.services.gmail.model.Thread thread;
	private MailService service;
	
	public Thread()
	{
	}

	public Thread(com.google.api.services.gmail.model.Thread thread, MailService service)
	{
		this.thread = thread;
		this.service = service;
	}
	
	public String js_getId()
	{
		return this.thread.getId();
	}
	
	public String js_getHistoryId()
	{
		// The history id is a BigInteger and is returned as its decimal string, or null when Gmail
		// gave none.
		BigInteger i = this.thread.getHistoryId();
		if (i != null)
			return i.toString();
		
		return null;		
	}
	
	public Message[] js_getMessages()
	{
		List<com.google.api.services.gmail.model.Message> messages = this.thread.getMessages();
		List<Message> gmailMessages = new ArrayList<>(messages.size());
		for (com.google.api.services.gmail.model.Message msg : messages)
		{
			// Each message of the thread is fetched again by its id through the service, so a
			// thread of three messages makes three service calls, kept in the thread's order.
			Message gmailMessage = this.service.js_getMessageById(msg.getId());
			gmailMessages.add(gmailMessage);
		}
		
		return gmailMessages.toArray(new Message[]{});
	}
	
	public String js_getSnippet()
	{
		return this.thread.getSnippet();
	}
	
	public String js_getJSON()
	{
		try
		{
			return this.thread.toPrettyString();
		}
		catch (IOException e)
		{
			// An IOException from serialising goes to Google2Provider.handleError, and the method
			// then returns null.
			Google2Provider.handleError(e);
		}
		return null;
	}
}
