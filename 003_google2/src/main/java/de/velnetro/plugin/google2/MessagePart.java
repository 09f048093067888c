package de.velnetro.plugin.google2;

import com.servoy.extensions.plugins.file.JSFile;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;

/**
 * Scripting wrapper for one MIME body part. It keeps a reference to its owning Message so that
 * nested parts share it.
 */
@ServoyDocumented(scriptingName = "MessagePart")
public class MessagePart implements IScriptable, IJavaScriptType
{
	private Part part;
	private Message message;
	
	public MessagePart()
	{
	}
	
	public MessagePart(Part part, Message message)
	{
		this.part = part;
		this.message = message;
	}
	
	/**
	 * returns the size of this part
	 */
	public int js_getSize()
	{
		try
		{
			// The size is of the encoded content and may be -1 when unknown. -1 is also returned
			// on error.
			return part.getSize();
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
			return -1;
		}
	}
	
	/**
	 * returns the filename of this part
	 */
	public String js_getFileName()
	{
		try
		{
			if (!isAttachment())
			{
				return null;
			}
			return part.getFileName();
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}

	/**
	 * returns the Content-ID of this part
	 */
	public String js_getContentId()
	{
		try
		{
			if (!isAttachment())
			{
				return null;
			}
			// Returns the first Content-ID header as stored, including any angle brackets.
			String[] cid = part.getHeader("Content-ID");
			if (cid != null && cid.length > 0)
			{
				return cid[0];
			}
			return null;
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
			return null;
		}
		
	}
	
	/**
	 * returns the Content-Type of this part 
	 */
	public String js_getContentType()
	{
		try
		{
			return part.getContentType();
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}
	
	/**
	 * check if this part is 'text/plain'
	 * 
	 * @sampleas js_getText()
	 */
	public boolean js_isText()
	{
		return isText();
	}
	
	/**
	 * returns the text content of this part
	 * 
	 * @sample
	 * var part = message.getMessageParts()[0];
	 * if (part.isText())
	 * {
	 *   var msg = part.getText();
	 * }
	 */
	public String js_getText()
	{
		return js_getText(false);
	}
	
	/**
	 * returns the text content of this part, with possible option to remove duplicate new lines  
	 * 
	 * @sample
	 * var part = message.getMessageParts()[0];
	 * if (part.isText())
	 * {
	 *   var msg = part.getText();
	 * }
	 */
	public String js_getText(boolean removeExtraLines)
	{
		ClassLoader saveCl = java.lang.Thread.currentThread().getContextClassLoader();
		try
		{
			if (!isText())
			{
				return null;
			}
			// Switched after the type check, unlike the other getters. The finally block still
			// restores the caller's loader either way.
			java.lang.Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
			String content = (String)part.getContent();
			if (content != null)
			{
				// Removes NUL characters from the decoded text.
				content = content.replaceAll("\\x00","");
			}
			if (removeExtraLines)
			{
				// Collapses any run of CR and LF characters into one newline. For example,
				// "x\r\n\r\ny" becomes "x\ny".
				content = content.replaceAll("[\r\n]+", "\n");
			}
			return content;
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
	 * check if this part is 'text/rtf'
	 * 
	 * @sampleas js_getRtf
	 */
	public boolean js_isRtf()
	{
		return isRtf();
	}
	
	/**
	 * returns the RTF content of this part
	 * 
	 * @sample
	 * var part = message.getMessageParts()[0];
	 * if (part.isRtf())
	 * {
	 *   var rtf = part.getRtf();
	 * }
	 */
	public String js_getRtf()
	{
		ClassLoader saveCl = java.lang.Thread.currentThread().getContextClassLoader();
		try
		{
			java.lang.Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
			if (!isRtf())
			{
				return null;
			}
			// Read from mail, the RTF content is a stream of its bytes.
			Object value = part.getContent();
			String content = value instanceof InputStream ? new String(((InputStream)value).readAllBytes(), StandardCharsets.ISO_8859_1) : (String)value;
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
			return null;
		}
		finally
		{
			java.lang.Thread.currentThread().setContextClassLoader(saveCl);
		}
	}
	
	/**
	 * check if this part is 'text/html'
	 * 
	 * @sampleas js_getHtml()
	 */
	public boolean js_isHtml()
	{
		return isHtml();
	}
	
	/**
	 * returns the HTML content of this part
	 * 
	 * @sample
	 * var part = message.getMessageParts()[0];
	 * if (part.isHtml())
	 * {
	 *   var html = part.getHtml();
	 * }
	 */
	public String js_getHtml()
	{
		ClassLoader saveCl = java.lang.Thread.currentThread().getContextClassLoader();
		try
		{
			java.lang.Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
			if (!isHtml())
			{
				return null;
			}
			String content = (String)part.getContent();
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
			return null;
		}
		finally
		{
			java.lang.Thread.currentThread().setContextClassLoader(saveCl);
		}
	}

	/**
	 * check if this part is an attachment
	 * 
	 * @sampleas js_getHtml()
	 */
	public boolean js_isAttachment()
	{
		return isAttachment();
	}	
	
	/**
	 * Only an explicit "attachment" disposition counts. Inline parts, or parts with no
	 * disposition, make the filename, content id, byte and export methods return null or false.
	 */
	private boolean isAttachment()
	{
		try
		{
			String disposition = part.getDisposition();
			if (disposition == null)
			{
				return false;
			}
			return "attachment".equalsIgnoreCase(disposition);
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
			return false;
		}
	}
	
	/**
	 * Returns the byte array of the content of this part 
	 * @sample
	 * var part = message.getMessageParts()[0];
	 * var bytes = part.getBytes();
	 * application.output('Found ' + bytes.length + ' bytes');
	 */
	public byte[] js_getBytes()
	{
		try
		{
			if (!isAttachment())
			{
				return null;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = part.getInputStream();
			// MailService.sink copies the stream. A false result is mapped to null rather than to
			// a partial byte array.
			if (!MailService.sink(is,baos))
			{
				return null;
			}
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}

	/**
	 * Saves the attachment of this part to the file passed in
	 * @sample
	 * var file = plugins.file.createFile('/Users/user/Desktop/naehereinsulz.pdf');
	 * var part = message.getMessageParts()[0];
	 * 
	 * if (part.exportToFile(file))
	 * {
	 *   application.output('File has been written');
	 * }
	 */
	public boolean js_exportToFile(JSFile file)
	{
		OutputStream os = null;
		try
		{
			if (!isAttachment())
			{
				return false;
			}
			
			// Creates or truncates the target file before the copy. An existing file is
			// overwritten even if the copy later fails.
			os = new BufferedOutputStream(new FileOutputStream(file.getFile()));
			InputStream is = part.getInputStream();
			return MailService.sink(is,os);
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
			return false;
		}
		finally
		{
			// The copy closes the file; this closes it when the copy did not start.
			try
			{
				if (os != null) os.close();
			}
			catch (IOException e)
			{
				Google2Provider.handleError(e);
			}
		}
	}
	
	/**
	 * Saves the attachment of this part to the file passed in
	 * @sample
	 * var part = message.getMessageParts()[0];
	 * if (part.exportToFile('/Users/user/Desktop/naehereinsulz.pdf'))
	 * {
	 *   application.output('File has been written');
	 * }
	 */
	public boolean js_exportToFile(String path)
	{
		OutputStream os = null;
		try
		{
			if (!isAttachment())
			{
				return false;
			}
			
			os = new BufferedOutputStream(new FileOutputStream(path));
			InputStream is = part.getInputStream();
			return MailService.sink(is,os);
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
			return false;
		}
		finally
		{
			// The copy closes the file; this closes it when the copy did not start.
			try
			{
				if (os != null) os.close();
			}
			catch (IOException e)
			{
				Google2Provider.handleError(e);
			}
		}
	}

	/**
	 * check if this part is multipart
	 */
	public boolean js_isMultipart()
	{
		return isMultipart();
	}
	
	/**
	 * returns sub-parts of this part
	 */
	public MessagePart[] js_getParts()
	{
		ClassLoader saveCl = java.lang.Thread.currentThread().getContextClassLoader();
		try
		{
			java.lang.Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
			if (!isMultipart())
			{
				return null;
			}
			
			// Decoding runs under the javax.mail class loader so that multipart content handlers
			// can be resolved.
			Object content = part.getContent();
			if (content == null || !(content instanceof Multipart))
			{
				return null;
			}
			
			Multipart multi = (Multipart)content;
			int count = multi.getCount();
			List<MessagePart> parts = new ArrayList<MessagePart>(count);
			for (int i = 0; i < count; i++)
			{
				BodyPart p = multi.getBodyPart(i);
				// Sub-parts keep the owning Message, not this part, as their parent.
				parts.add(new MessagePart(p, message));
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
	
	private boolean isMultipart()
	{
		try
		{
			return part.isMimeType("multipart/*");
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
			return part.isMimeType("text/html");
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
		}
		return false;
	}

	private boolean isRtf()
	{
		try
		{
			// RTF may be labelled with either a text or an application MIME type, so both are
			// accepted.
			return part.isMimeType("text/rtf") || part.isMimeType("application/rtf");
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
			return part.isMimeType("text/plain");
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
		}
		return false;
	}	
}
