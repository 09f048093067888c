package de.velnetro.plugin.google2;

import com.google.api.services.gmail.model.HistoryLabelAdded;
import com.google.api.services.gmail.model.HistoryLabelRemoved;
import com.google.api.services.gmail.model.HistoryMessageAdded;
import com.google.api.services.gmail.model.HistoryMessageDeleted;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.util.List;

/**
 * History change object is used to describe change to a message in the user's mailbox.
 */
@ServoyDocumented(scriptingName = "HistoryChange")
public class HistoryChange implements IScriptable, IJavaScriptType
{
	/**
	 * Raw API message as received in the history record; only its id is read, and js_getMessage
	 * refetches the full message through the service.
	 */
	private com.google.api.services.gmail.model.Message message;

	private List<String> labels;

	private String type;

	private MailService service;
	
	public HistoryChange()
	{
		// Left null so js_getJSON skips the labels block; the message-event constructors also
		// leave it null.
		labels = null;
	}
	
	public HistoryChange(HistoryLabelAdded labelAdded, MailService service)
	{
		message = labelAdded.getMessage();
		labels = labelAdded.getLabelIds();
		// These type strings are compared literally in js_getMessage and js_getLabels, so changing
		// one here means changing it there too.
		type = "Label added";
		this.service = service;
	}
	
	public HistoryChange(HistoryLabelRemoved labelRemoved, MailService service)
	{
		message = labelRemoved.getMessage();
		labels = labelRemoved.getLabelIds();
		type = "Label removed";
		this.service = service;
	}
	
	/**
	 * Message events carry no label ids, so labels stays null and js_getLabels returns null for
	 * this type.
	 */
	public HistoryChange(HistoryMessageAdded messageAdded, MailService service)
	{
		message = messageAdded.getMessage();
		type = "Message added";
		this.service = service;
	}
	
	public HistoryChange(HistoryMessageDeleted messageDeleted, MailService service)
	{
		message = messageDeleted.getMessage();
		type = "Message deleted";
		this.service = service;
	}

	/**
	 * The message associated with this history change. In case of a deleted message, this functions return null.
	 * 
	 * @sample 
	 * 	var message = historyList.getNextHistoryList().getHistoryItem(0).getMessage();
	 * 	
	 * @return Returns the message associated with this history change.
	 */
    public Message js_getMessage()
    {
    	// Deleted messages cannot be fetched any more, so only the other types trigger a server
    	// call using the stored id.
    	if (!"Message deleted".equals(type))
    	{
    		String id = message.getId();
    		return service.js_getMessageById(id);
    	}
    	return null;
    }
    
	/**
	 * Returns the id of the message associated with this history change.
	 * 
	 * @sample 
	 * 	var message = historyList.getNextHistoryList().getHistoryItem(0).getMessage();
	 * 	message.modifyLabels(["IMPORTANT"]);
	 * 	
	 * @return Returns the Id of the message associated with this history change.
	 */
    public String js_getMessageId()
    {
    	return message.getId();
    }
    
	/**
	 * Returns the type of this history change.
	 * 
	 * @sample var historyType = historyChange.getType();
	 * 
	 * @return Returns the type of this history change.
	 */
    public String js_getType()
    {
    	return type;
    }
    
	/**
	 * Returns the labels associated with this history change. This is only valid for type "Label added" and
	 * "Label removed".
	 * 
	 * @sample var labels = historyList.getNextHistoryList().getHistoryItem(0).getLabels();
	 * 
	 * @return Returns the labels associated with this history change.
	 */
    public String[] js_getLabels()
    {
    	// Guard by type keeps the call below from touching the null list of message events.
    	if (!"Label added".equals(type) && !"Label removed".equals(type))
    	{
    		return null;
    	}
    	return labels.toArray(new String[0]);
    }

	/**
	 * Describes the change as a string in JSON format.
	 * 
	 * @sample var json = historyChange.getJSON();
	 * 
	 * @return This history change as string in JSON format.
	 */
    public String js_getJSON()
    {
    	StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append("\n\t\"messageId\": ");
		builder.append('"');
		builder.append(message.getId());
		builder.append('"');
		builder.append(",\n\t\"type\": ");
		builder.append('"');
		builder.append(type);
		builder.append('"');
    	// The labels block is written only when labels exist; with none, the object ends right
    	// after the type field.
    	if (labels != null && labels.size() > 0)
    	{
    		// Keys are quoted; values are not escaped, which ids and label names do not need.
    		builder.append(",\n\t\"labels\": [\n\t\t");
    		for (int i = 0; i < labels.size(); i++)
    		{
    			String label = labels.get(i);
    			if (i > 0)
    			{
    				builder.append(",\n\t\t");
    			}
    			builder.append('"');
    			builder.append(label);
    			builder.append('"');
    		}
    		builder.append("\n\t]\n");
    	}
		builder.append("}");
    	return builder.toString();
    }
}
