package de.velnetro.plugin.google2;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.freeutils.tnef.TNEFUtils;
import net.freeutils.tnef.mime.TNEFMime;

import org.mozilla.javascript.Scriptable;

/**
 * Scripting wrapper around one Gmail API message. Gmail metadata comes straight from the API
 * object, while headers, addresses and bodies come from the parsed raw MIME content.
 */
@ServoyDocumented(scriptingName = "Message")
public class Message implements IScriptable, IJavaScriptType
{
	private MimeMessage mimeMessage;
	private com.google.api.services.gmail.model.Message msg;
	private MailService service;
	private Session session;
	
	public Message()
	{
	}
	
	/**
	 * The service is used to build scriptable objects for headers. The message must carry the raw
	 * payload for the MIME getters to return data.
	 */
	public Message(com.google.api.services.gmail.model.Message message, MailService service)
	{
		this.msg = message;
		this.service = service;
	}
	
	/**
	 * returns the message-id
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getId()
	{
		return msg.getId();
	}
	
	/**
	 * returns the message-historyid 
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getHistoryId()
	{
		// The history id is a BigInteger and is converted to a decimal string for scripting.
		BigInteger i = msg.getHistoryId();
		if (i != null)
		{
			return i.toString();
		}
		return null;
	}
	
	/**
	 * returns a short part of the message text
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getSnippet()
	{
		return msg.getSnippet();
	}
	
	/**
	 * returns the interal date of the message
	 * 
	 * @sampleas js_getJSON()
	 */
	public Date js_getInternalDate()
	{
		// Gmail reports internalDate as epoch milliseconds, so 0 maps to 1970-01-01T00:00Z.
		return new Date(msg.getInternalDate());
	}
	
	/**
	 * returns the threadid this message belongs to 
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getThreadId()
	{
		return msg.getThreadId();
	}
	
	/**
	 * returns the messages' labels (SPAM, UNREAD ...) 
	 * 
	 * @sampleas js_getJSON()
	 */
	public String[] js_getLabels()
	{
		// A message without labels has no label list: no labels.
		if (msg.getLabelIds() == null) return new String[0];
		return msg.getLabelIds().toArray(new String[0]);
	}
	
	/**
	 * returns headers of the message as a JavaScript object
	 * 
	 * @sampleas js_getJSON()
	 */
	public Scriptable js_getHeaders()
	{
		// When a header name occurs more than once, such as Received, only the last value read is
		// kept.
		Map<String, String> map = new HashMap<String, String>();
		try
		{
			MimeMessage message = getMessage();
			if (message != null)
			{
				Enumeration<Header> en = message.getAllHeaders();
				while (en.hasMoreElements())
				{
					Header header = en.nextElement();
					map.put(header.getName(), header.getValue());
				}
				return service.createScriptableFromMap(map);
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}
	
	/**
	 * returns the content-md5 of the message
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getContentMD5()
	{
		return getAttribute(Attributes.contentMD5);
	}
	
	/**
	 * returns the content-id of the message
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getContentId()
	{
		return getAttribute(Attributes.contentID);
	}
	
	/**
	 * returns the content-type of the message
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getContentType()
	{
		return getAttribute(Attributes.contentType);
	}
	
	/**
	 * returns the description of the message
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getDescription()
	{
		return getAttribute(Attributes.description);
	}
	
	/**
	 * returns the disposition of the message
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getDisposition()
	{
		return getAttribute(Attributes.disposition);
	}
	
	/**
	 * returns the encoding of the message
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getEncoding()
	{
		return getAttribute(Attributes.encoding);
	}
	
	/**
	 * returns the message-id of the message
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getMessageId()
	{
		return getAttribute(Attributes.messageID);
	}
	
	/**
	 * returns the sender of the message
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getSender()
	{
		return getAttribute(Attributes.sender);
	}
	
	/**
	 * returns the subject of the message
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getSubject()
	{
		return getAttribute(Attributes.subject);
	}
	
	/**
	 * returns the date when the message received
	 * 
	 * @sampleas js_getJSON()
	 */
	public Date js_getReceivedDate()
	{
		try
		{
			MimeMessage message = getMessage();
			if (message == null)
			{
				return null;
			}
			return message.getReceivedDate();
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}
	
	/**
	 * returns the date when the message has been sent
	 * 
	 * @sampleas js_getJSON()
	 */
	public Date js_getSentDate()
	{
		try
		{
			MimeMessage message = getMessage();
			if (message == null)
			{
				return null;
			}
			return message.getSentDate();
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}
	
	/**
	 * returns the languages of the message
	 * 
	 * @sampleas js_getJSON()
	 */
	public String[] js_getLanguage()
	{
		try
		{
			MimeMessage message = getMessage();
			if (message == null)
			{
				return null;
			}
			return message.getContentLanguage();
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}
	
	/**
	 * returns the sender of the message, will be null if no email address given via from or reply-to header 
	 * 
	 * @sampleas js_getJSON()
	 */
	public String[] js_getFrom()
	{
		return getAddresses(true);
	}
	
	/**
	 * returns a list of 'reply-to' email addresses. 
	 * 
	 * @sampleas js_getJSON()
	 */
	public String[] js_getReplyTo()
	{
		return getAddresses(false);
	}
	
	/**
	 * returns all recipients of the message
	 * 
	 * @sampleas js_getJSON()
	 */
	public String[] js_getAllRecipients()
	{
		return getRecipients(null);
	}
	
	/**
	 * returns recipients of the message on the 'to' address  
	 * 
	 * @sampleas js_getJSON()
	 */
	public String[] js_getTo()
	{
		return getRecipients(javax.mail.Message.RecipientType.TO);
	}
	
	/**
	 * returns recipients of the message on the  'cc' address
	 * 
	 * @sampleas js_getJSON()
	 */
	public String[] js_getCC()
	{
		return getRecipients(javax.mail.Message.RecipientType.CC);
	}
	
	/**
	 * returns recipients of the message on the  'bcc' address
	 * 
	 * @sampleas js_getJSON()
	 */
	public String[] js_getBCC()
	{
		return getRecipients(javax.mail.Message.RecipientType.BCC);
	}
	
	/**
	 * returns true when message have multiple parts
	 * 
	 * @sampleas js_getJSON()
	 */
	public boolean js_isMultipart()
	{
		return isMultipart();
	}
	
	/**
	 * returns parts of the message (message text, attachments) 
	 * 
	 * @sampleas js_getJSON()
	 */
	public MessagePart[] js_getMessageParts()
	{
		// Sets the context class loader to the one that loaded javax.mail while content is
		// decoded, and restores the caller's loader in the finally block. Without this, MIME
		// content handlers may not be found inside the plugin container.
		ClassLoader saveCl = java.lang.Thread.currentThread().getContextClassLoader();
		try
		{
			java.lang.Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
			MimeMessage message = getMessage();
			// Single-part messages return null here rather than a one-element array. Use getText
			// or getHtml for those.
			if (message == null || !isMultipart())
			{
				return null;
			}
			Object content = message.getContent();
			if (content == null || !(content instanceof Multipart))
			{
				return null;
			}
			Multipart multi = (Multipart)content;
			int count = multi.getCount();
			List<MessagePart> parts = new ArrayList<MessagePart>(count);
			for (int i = 0; i < count; i++)
			{
				BodyPart part = multi.getBodyPart(i);
				// Expands TNEF attachments (winmail.dat style) into their contained parts. A TNEF
				// part that converts to a multipart contributes each inner body part, so the
				// returned array can be longer than the top-level part count.
				if (TNEFUtils.isTNEFMimeType (part.getContentType()))
				{
					// Uses the shared session, so the conversion sees the same mail properties as
					// the message parse.
					Part tnefPart = TNEFMime.convert (getSession(), part, false);
					if (tnefPart.isMimeType("multipart/*"))
					{
						Object tnefContent = tnefPart.getContent();
						if (tnefContent instanceof Multipart)
						{
							Multipart tnefMulti = (Multipart)tnefContent;
							int tnefCount = tnefMulti.getCount();
							for (int j = 0; j < tnefCount; j++)
							{
								BodyPart bpart = tnefMulti.getBodyPart(j);
								parts.add(new MessagePart(bpart, this));
							}
						}
					}
					else 
					{
						parts.add(new MessagePart(tnefPart, this));
					}
				}
				else
				{
					parts.add(new MessagePart(part, this));					
				}
			}
			return parts.toArray(new MessagePart[0]);
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
			return null;
		}
		finally
		{
			java.lang.Thread.currentThread().setContextClassLoader(saveCl);
		}
	}
	
	/**
	 * returns the complete message as JSON
	 * 
	 * @sampleas js_getJSON()
	 */
	public String js_getJSON()
	{
		try
		{
			// Returns the Gmail API object as fetched, not the parsed MIME content.
			return msg.toPrettyString();
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}
	
	/**
	 * Central lookup for the simple MIME header getters. Returns null when the message cannot be
	 * parsed, when the attribute is missing, or on error.
	 */
	private String getAttribute(Attributes what)
	{
		try
		{
			MimeMessage message = getMessage();
			if (message == null)
			{
				return null;
			}
			switch (what)
			{
				case contentID :
					return message.getContentID();
				case contentMD5 :
					return message.getContentMD5();
				case contentType :
					return message.getContentType();
				case description :
					return message.getDescription();
				case disposition :
					return message.getDisposition();
				case encoding :
					return message.getEncoding();
				case messageID :
					return message.getMessageID();
				case subject :
					return message.getSubject();
				// The case falls through to the final null return when there is no Sender header.
				case sender :
					Address sender = message.getSender();
					if (sender != null)
					{
						return sender.toString();
					}
			}
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}
	
	/**
	 * Check if the message is plain text.
	 * @sample
	 * var msg = list.getMessages()[0];
	 * if (msg.isText())
	 * {
	 *   application.output('Message text is: ' + msg.getText());
	 * }
	 * else
	 * {
	 *   application.output('Message text not found');
	 * }
	 */
	public boolean js_isText()
	{
		return isText();
	}
	
	/**
	 * Returns the text part of this message 
	 * @sample
	 * var message = list.getMessages()[0];
	 * if (message.isText())
	 * {
	 *   application.output('Found the message text: ' + message.getText());
	 * }
	 */
	public String js_getText()
	{
		return js_getText(false);
	}
	
	/**
	 * Returns the text part of this message, with possible option to remove duplicate new lines  
	 * @sample
	 * var message = list.getMessages()[0];
	 * if (message.isText())
	 * {
	 *   application.output('Found the message text: ' + message.getText(true));
	 * }
	 */
	public String js_getText(boolean removeExtraLines)
	{
		ClassLoader saveCl = java.lang.Thread.currentThread().getContextClassLoader();
		try
		{
			java.lang.Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
			// Only a single-part text/plain message yields text. Multipart or other types return
			// null.
			if (isMultipart() || !isText())
			{
				return null;
			}
			MimeMessage message = getMessage();
			if (message == null)
			{
				return null;
			}
			String content = (String)message.getContent();
			if (content != null)
			{
				// Strips NUL characters, which some messages carry in their decoded text.
				content = content.replaceAll("\\x00","");
			}
			if (removeExtraLines)
			{
				// Collapses any run of CR and LF characters into one newline. For example,
				// "a\r\n\r\nb" becomes "a\nb", so blank lines disappear as well.
				content = content.replaceAll("[\r\n]+", "\n");
			}
			return content;
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
		}
		finally
		{
			java.lang.Thread.currentThread().setContextClassLoader(saveCl);
		}
		return null;
	}
	
	/**
	 * Check if the message is HTML.
	 * @sample
	 * var msg = list.getMessages()[0];
	 * if (msg.isHtml())
	 * {
	 *   application.output('Message text is: ' + msg.getHtml());
	 * }
	 * else
	 * {
	 *   application.output('Message text not found');
	 * }
	 */
	public boolean js_isHtml()
	{
		return isHtml();
	}
	
	/**
	 * Returns the html part of this message
	 * @sample
	 * var message = list.getMessages()[0];
	 * if (message.isHtml())
	 * {
	 *   application.output('Found the message text: ' + message.getHtml());
	 * }
	 */
	public String js_getHtml()
	{
		ClassLoader saveCl = java.lang.Thread.currentThread().getContextClassLoader();
		try
		{
			java.lang.Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
			// Only a single-part text/html message yields HTML. Parts of a multipart message are
			// read through getMessageParts.
			if (isMultipart() || !isHtml())
			{
				return null;
			}
			MimeMessage message = getMessage();
			if (message == null)
			{
				return null;
			}
			String content = (String)message.getContent();
			if (content == null)
			{
				return null;
			}
			content = content.replaceAll("\\x00","");
			return content;
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
		}
		finally
		{
			java.lang.Thread.currentThread().setContextClassLoader(saveCl);
		}
		return null;
	}
	
	/**
	 * Errors are reported and treated as "not multipart", so callers fall back to their null
	 * paths.
	 */
	private boolean isMultipart()
	{
		try
		{
			MimeMessage message = getMessage();
			if (message == null)
			{
				return false;
			}
			return message.isMimeType("multipart/*");
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
		}
		return false;
	}
	
	private boolean isHtml()
	{
		try
		{
			MimeMessage message = getMessage();
			if (message == null)
			{
				return false;
			}
			return message.isMimeType("text/html");
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
		}
		return false;
	}
	
	private boolean isText()
	{
		try
		{
			MimeMessage message = getMessage();
			if (message == null)
			{
				return false;
			}
			return message.isMimeType("text/plain");
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
		}
		return false;
	}
	
	private String[] getRecipients(javax.mail.Message.RecipientType type)
	{
		try
		{
			MimeMessage message = getMessage();
			if (message != null)
			{
				// A null type means every recipient kind together (to, cc and bcc).
				Address[] adds = type != null ? message.getRecipients(type) : message.getAllRecipients();
				// An empty address list is reported as null, not as an empty array.
				if (adds != null && adds.length > 0)
				{
					List<String> liste = new ArrayList<String>(adds.length);
					for (Address address : adds)
					{
						liste.add(address.toString());
					}
					return liste.toArray(new String[0]);
				}
			}
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}
	
	private String[] getAddresses(boolean from)
	{
		try
		{
			MimeMessage message = getMessage();
			if (message != null)
			{
				// The flag selects between From and Reply-To. Empty results are returned as null.
				Address[] adds = from ? message.getFrom() : message.getReplyTo();
				if (adds != null && adds.length > 0)
				{
					List<String> liste = new ArrayList<String>(adds.length);
					for (Address address : adds)
					{
						liste.add(address.toString());
					}
					return liste.toArray(new String[0]);
				}
			}
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}
	
	/**
	 * Created lazily and cached per Message. Session.getDefaultInstance returns the JVM-wide
	 * default session, so the properties only take effect if no default session exists yet.
	 */
	private Session getSession()
	{
		if (session == null)
		{
			Properties props = new Properties();
			// Lets filenames with non-ASCII characters be encoded when parts are written.
			props.put("mail.mime.encodefilename", true);
			session = Session.getDefaultInstance(props, null);			
		}
		return session;
	}
	
	/**
	 * Parses the raw Gmail payload into a MimeMessage on first use and caches it, so every getter
	 * after the first reuses the same parse. If parsing fails, the error is reported and null is
	 * returned; the next call tries the parse again.
	 */
	private MimeMessage getMessage()
	{
		if (mimeMessage == null)
		{
			// decodeRaw only yields bytes when the Gmail message was fetched in raw format. All
			// MIME-based getters depend on that.
			byte[] emailBytes = msg.decodeRaw();
			try
			{
				mimeMessage = new MimeMessage(getSession(), new ByteArrayInputStream(emailBytes));
			}
			catch (Exception e)
			{
				Google2Provider.handleError(e);
			}
		}
		return mimeMessage;
	}
	
	private enum Attributes
	{
		contentID,
		contentMD5,
		contentType,
		description,
		disposition,
		encoding,
		messageID,
		subject,
		sender
	}
}
