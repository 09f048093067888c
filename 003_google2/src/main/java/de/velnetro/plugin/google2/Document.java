package de.velnetro.plugin.google2;

import com.google.api.services.drive.model.File;
import com.servoy.extensions.plugins.file.JSFile;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Script wrapper for a Drive file that has downloadable content. It adds permission and export
 * helpers on top of DocumentBase.
 */
@ServoyDocumented(scriptingName = "Document")
public class Document extends DocumentBase implements IScriptable, IJavaScriptType
{
	public Document(File file, DocumentService service)
	{
		super(file, service);
	}

	/**
	 * Get the document ID of this document.
	 * @returns The document ID as a String.
	 * @deprecated This method exists for legacy code reasons.
	 * Instead use getId() which returns the respective api id for the used wrapper.
	 */
	@Deprecated
	public String js_getDocId()
	{
		return file.getId();
	}

	/**
	 * Adds anyone with the link access to this document.
	 * @return The public link as a String, or null if the operation 
	 * 				encounters errors.
	 */
	@Deprecated
	public String js_addAnyoneWithTheLinkAccess()
	{
		// A null value with the type "anyone" and the link required grants access to everyone who
		// has the link; unlike addPublicAccess, the document is not found by a search.
		return this.insertPermission(null, "anyone", "reader", true);
	}

	/**
	 * Adds anyone with the link with the given level access to this document.
	 * @param role the role as one of reader, commenter or writer.
	 * @return The public link as a String, or null if the operation 
	 * 				encounters errors.
	 */
	@Deprecated
	public String js_addAnyoneWithTheLinkAccess(String role)
	{
		return this.insertPermission(null, "anyone", role, true);
	}

	/**
	 * Adds public access to this document.
	 * @return The public link as a String, or null if the operation 
	 * 				encounters errors.
	 */
	@Deprecated
	public String js_addPublicAccess()
	{
		return this.insertPermission(null, "anyone", "reader");
	}


	/**
	 * Adds public acess with the given role to this document.
	 * @param role one of reader, commeter, writer
	 * @return The public link as a String, or null if the operation 
	 * 				encounters errors.
	 */
	@Deprecated
	public String js_addPublicAccess(String role)
	{
		return this.insertPermission(null, "anyone", role);
	}

	/**
	 * The parameter order differs from insertPermission, which takes the value first.
	 */
	public String js_addPermission(String type, String role, String value)
	{
		return this.insertPermission(value, type, role);
	}

	public boolean js_removePermission(String type, String role, String value)
	{
		return this.removePermission(value, type, role);
	}

	/**
	 * Adds this file to a folder in the users drive.
	 * @param folder The folder to add the file to.
	 * @returns The resulting Document.
	 */
	public Document js_addToFolder(Folder folder)
	{
		return service.js_addToFolder(this, folder);
	}

	/**
	 * Exports the content of this Document to a byte array.
	 * @return The byte array of the document, or null if it has no content or the download failed.
	 */
	public byte[] js_exportContent()
	{
		InputStream is = downloadFile(service.getClient(), file);
		if (is == null)
		{
			return null;
		}
		try
		{
			return getBytes(is);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				Google2Provider.handleError(e);
			}
		}
		return null;
	}

	/**
	 * Exports the content of this Document to a file.
	 * @param filePath The file path to output the content to.
	 * @return True if successful, false otherwise.
	 */
	public Boolean js_exportToFile(String filePath)
	{
		// Returns null, not false, when there is no content or the download failed. Callers must
		// handle three results.
		InputStream is = downloadFile(service.getClient(), file);
		if (is == null)
		{
			return null;
		}
		return writeToFile(is, filePath);
	}

	/**
	 * Exports this document to the given file.
	 * @param targetFile The file in which this document is exported to.
	 * @return True if successful, false otherwise.
	 * @see Document
	 */
	public Boolean js_exportToFile(JSFile targetFile)
	{
		InputStream is = downloadFile(service.getClient(), file);
		if (is == null)
		{
			return null;
		}
		// The target is resolved to an absolute path. Any existing file there is overwritten.
		return writeToFile(is, targetFile.getFile().getAbsolutePath());
	}

	/**
	 * Moves this file to a folder in the users drive.
	 * @param folder The folder to move the file to.
	 * @returns The resulting Document.
	 */
	public Document js_moveToFolder(Folder folder)
	{
		return service.js_moveToFolder(this, folder);
	}

}
