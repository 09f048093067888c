package de.velnetro.plugin.google2;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Holds a Drive file and the DocumentService whose client and OAuth token are used for every
 * request.
 */
@ServoyDocumented(scriptingName = "DocumentBase")
public class DocumentBase implements IScriptable, IJavaScriptType
{
	protected DocumentService service;
	protected File file;

	public DocumentBase()
	{

	}

	public DocumentBase(File file, DocumentService service)
	{
		this.service = service;
		this.file = file;
	}

	/**
	 * Get the ID of this document.
	 * @returns The document ID as a String.
	 */
	public String js_getId()
	{
		return file.getId();
	}

	/**
	 * Returns the document title.
	 * @return The title of the document.
	 */
	public String js_getName()
	{
		return file.getTitle();
	}

	/**
	 * Returns the creation time of the document.
	 * @returns The creation time as Date.
	 */
	public Date js_getCreated()
	{
		// Throws if the file metadata has no creation date. The same applies to the modified date
		// and the last modifying user below.
		return new java.util.Date(file.getCreatedDate().getValue());
	}

	/**
	 * Get the last modification time of the document
	 * @returns The modification time as Date.
	 */
	public Date js_getLastModified()
	{
		return new java.util.Date(file.getModifiedDate().getValue());
	}

	/**
	 * Returns the e-mail of the user that last modified the file.
	 * @return The e-mail as String.
	 */
	public String js_getLastModifiedBy()
	{
		return file.getLastModifyingUser().getEmailAddress();
	}

	/**
	 * Gets the quota of the file in bytes.
	 * @return The quota in bytes.
	 */
	public Number js_getQuota()
	{
		return file.getQuotaBytesUsed();
	}

	/**
	 * Sets the name of the document.
	 * @param name The new name.
	 */
	public void js_setName(String name)
	{
		// The title is changed locally before the patch. If the request fails, the local title
		// stays changed while the server keeps the old one.
		file.setTitle(name);
		try
		{
			Drive.Files.Patch patchRequest = service.getClient().files().patch(file.getId(), file);
			// The file is replaced with the server's reply so that later reads see the updated
			// metadata.
			file = patchRequest.execute();
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
	}

	/**
	 * Returns the alternate link of this document.
	 * @returns The link as String.
	 * @deprecated This method exists for legacy code reasons. In the new API
	 * the method getAlternateLink should be used.
	 */
	@Deprecated
	public String js_getPublicLink()
	{
		return file.getAlternateLink();
	}

	/**
	 * Returns the alternate link of this document.
	 * @returns The link as String.
	 */
	public String js_getAlternateLink()
	{
		return file.getAlternateLink();
	}

	protected static InputStream downloadFile(Drive service, File file)
	{
		// Only files with a download URL have binary content. Other files give null, without an
		// error.
		if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0)
		{
			try
			{
				return service.files().get(file.getId()).executeMediaAsInputStream();
			}
			catch (IOException e)
			{
				// An error occurred.
				Google2Provider.handleError(e);
				return null;
			}
		}
		else
		{
			// The file doesn't have any content stored on Drive.
			return null;
		}
	}

	protected static byte[] getBytes(InputStream is) throws IOException
	{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		int c;
		// Reads one byte at a time until end of stream. The stream is not closed here.
		while ((c = is.read()) != -1)
		{
			outStream.write(c);
		}
		return outStream.toByteArray();
	}

	protected static Boolean writeToFile(InputStream is, String filePath)
	{
		FileOutputStream outStream = null;
		try
		{
			// Creates or truncates the target file. Both streams are closed at the end.
			outStream = new FileOutputStream(filePath);
			int c;
			while ((c = is.read()) != -1)
			{
				outStream.write(c);
			}
			return true;
		}
		catch (FileNotFoundException e)
		{
			Google2Provider.handleError(e);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		finally
		{
			if (outStream != null)
			{
				try
				{
					outStream.close();
				}
				catch (IOException e)
				{
					Google2Provider.handleError(e);
				}
			}
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				Google2Provider.handleError(e);
			}
		}
		return false;
	}

	protected String insertPermission(String value, String type, String role)
	{
		return insertPermission(value, type, role, null);
	}

	/**
	 * withLink true makes the permission need the link, so an "anyone" document is not found by a
	 * search.
	 */
	protected String insertPermission(String value, String type, String role, Boolean withLink)
	{
		Permission newPermission = new Permission();
		newPermission.setWithLink(withLink);
		newPermission.setValue(value);
		newPermission.setType(type);
		newPermission.setRole(role);
		try
		{
			Permission permissionAdded = service.getClient().permissions().insert(file.getId(), newPermission).setOauthToken(service.getOAuthToken())
					.execute();
			// On success the file's alternate link is returned, not the permission id.
			if (permissionAdded == null) return null;
			return file.getAlternateLink();
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	protected boolean removePermission(String value, String type, String role)
	{
		try
		{
			PermissionList permissions = service.getClient().permissions().list(file.getId()).setOauthToken(service.getOAuthToken()).execute();
			String permissionId = null;
			// The first permission with a matching type and role is picked, comparing without
			// case. Drive lists the value as the email address or domain; a null value (anyone)
			// matches a permission without either.
			for (Permission permission : permissions.getItems())
			{
				if (permission.getType().equalsIgnoreCase(type) && permission.getRole().equalsIgnoreCase(role))
				{
					String permissionValue = permission.getEmailAddress() != null ? permission.getEmailAddress() : permission.getDomain();
					if (value == null ? permissionValue == null : value.equalsIgnoreCase(permissionValue))
					{
						permissionId = permission.getId();
						break;
					}
				}
			}
			// Without a match there is nothing to remove.
			if (permissionId == null) return false;
			service.getClient().permissions().delete(file.getId(), permissionId).setOauthToken(service.getOAuthToken()).execute();

			return true;
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
			return false;
		}
	}
}
