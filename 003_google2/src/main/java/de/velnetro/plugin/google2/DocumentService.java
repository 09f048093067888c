package de.velnetro.plugin.google2;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.servoy.extensions.plugins.file.JSFile;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * document service for working with the google drive API
 */
@ServoyDocumented(scriptingName = "DocumentService")
public class DocumentService implements IScriptable, IJavaScriptType
{
	private Drive service;

	private String oAuthToken;

	/**
	 * Create a new DocumentService.
	 */
	public DocumentService()
	{
	}

	/**
	 * Create a new DocumentService with an OAuth token and a service instance.
	 * 
	 * @param oAuthToken
	 *            the OAuthToken.
	 * @param service
	 *            the service instance.
	 */
	public DocumentService(Drive service, String oAuthToken)
	{
		super();
		this.service = service;
		this.oAuthToken = oAuthToken;
	}

	/**
	 * Returns the single Document with the specified ID. Returns null if no such Document could be found.
	 * 
	 * @param docId
	 *            the unique ID of the document.
	 * @return a Document object or null if no such Document could be found.
	 */
	public Document js_getDocumentById(String docId)
	{
		try
		{
			// The token is set on each request, so every call uses the token given to the
			// constructor.
			Drive.Files.Get request = service.files().get(docId).setOauthToken(oAuthToken);
			File result = request.execute();
			return new Document(result, this);
		}
		catch (IOException e)
		{
			// On failure the error goes to handleError and the method returns null, which callers
			// cannot tell apart from a missing document.
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Returns the single folder with the specified ID. Returns null if no such Folder could be found.
	 * 
	 * @param folderId
	 *            the unique id of the folder.
	 * @return a Folder object or null if no such Folder could be found.
	 */
	public Folder js_getFolderById(String folderId)
	{
		try
		{
			Drive.Files.Get request = service.files().get(folderId).setOauthToken(oAuthToken);
			File result = request.execute();
			return new Folder(result, this);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Returns a new folder with the specified name.
	 * 
	 * @param name
	 *            the name of the created folder
	 * @return the created folder
	 */
	public Folder js_createFolder(String name)
	{
		File folder = new File();
		folder.setTitle(name);
		// This MIME type is what makes Drive create a folder instead of an empty file.
		folder.setMimeType("application/vnd.google-apps.folder");

		try
		{
			File result = service.files().insert(folder).setOauthToken(oAuthToken).execute();
			return new Folder(result, this);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Returns the single folder with the specified name. Returns the first Folder if there are multiple folders with the specified name or null if no such Folder could be
	 * found.
	 * 
	 * @param folderName
	 *            the name to query for.
	 * @return a Folder object or null if no such Folder could be found.
	 */
	public Folder js_getFolder(String folderName)
	{
		// escape backslashes and quotes so the name stays a single query literal
		String escapedName = folderName == null ? null : folderName.replace("\\", "\\\\").replace("'", "\\'");
		// Only the first match is used, so with several folders of the same title the result
		// depends on the server's ordering.
		File f = getFile("title='" + escapedName + "' and mimeType='application/vnd.google-apps.folder'");
		if (f != null)
		{
			return new Folder(f, this);
		}
		return null;
	}

	/**
	 * Returns the root folder.
	 * 
	 * @return the root folder.
	 */
	public Folder js_getRootFolder()
	{
		try
		{
			// "root" is the Drive alias for the user's root folder, so no folder ID lookup is
			// needed.
			Drive.Files.Get request = service.files().get("root").setOauthToken(oAuthToken);
			File result = request.execute();
			return new Folder(result, this);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Returns all Folders in a document service.
	 * 
	 * @return an array of Folder objects.
	 */
	public Folder[] js_getFolders()
	{
		try
		{
			ArrayList<Folder> result = new ArrayList<Folder>();

			// The query matches every folder the token can see, across all pages, not just those
			// under one parent.
			Drive.Files.List request = service.files().list().setQ("mimeType='application/vnd.google-apps.folder'").setOauthToken(oAuthToken);

			do
			{
				try
				{
					FileList fileList = request.execute();

					for (File folder : fileList.getItems())
					{
						result.add(new Folder(folder, this));
					}
					// A null or empty token from the last page ends the loop below.
					request.setPageToken(fileList.getNextPageToken());
				}
				catch (IOException e)
				{
					// An error on one page is recorded as the last error, and the folders read so
					// far come back.
					Google2Provider.handleError(e);
					request.setPageToken(null);
				}
			}
			while (request.getPageToken() != null && request.getPageToken().length() > 0);

			// The page loop runs until the server returns no next-page token or an empty one; a
			// failed page clears the token, so the loop ends and returns only the folders
			// collected so far instead of failing the whole call.
			return result.toArray(new Folder[result.size()]);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Create a new document file by uploading filePath.
	 * 
	 * @param fileName
	 *            the new file name.
	 * @param filePath
	 *            the path of the file to upload.
	 * @return the uploaded file as a Document
	 */
	public Document js_uploadFile(String fileName, String filePath)
	{
		return js_uploadFile(fileName, filePath, false);
	}

	/**
	 * Create a new document file by uploading filePath.
	 * 
	 * @param fileName
	 *            the new file name.
	 * @param filePath
	 *            the path of the file to upload.
	 * @param convert
	 *            Whether to convert this file to the corresponding Google Docs format.
	 * @return the uploaded file as a Document
	 */

	public Document js_uploadFile(String fileName, String filePath, Boolean convert)
	{
		File body = new File();
		body.setTitle(fileName);
		String mimeType = null;

		java.io.File fileContent = new java.io.File(filePath);
		// A null MIME type leaves the content type to the client library and server rather than
		// setting it from the file name.
		FileContent mediaContent = new FileContent(mimeType, fileContent);
		try
		{
			// The convert flag is passed as a Boolean, so a null from script leaves conversion
			// unset rather than forcing it off.
			File result = service.files().insert(body, mediaContent).setOauthToken(oAuthToken).setConvert(convert).execute();
			return new Document(result, this);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Create a new document file by uploading file.
	 * 
	 * @param fileName
	 *            the new file name.
	 * @param file
	 *            the file to upload
	 * @return the uploaded file as a Document
	 */
	public Document js_uploadFile(String fileName, JSFile file)
	{
		return js_uploadFile(fileName, file, false);
	}

	/**
	 * Create a new document file by uploading content.
	 * 
	 * @param fileName
	 *            the new file name.
	 * @param fileData
	 *            the content of the new file
	 * @return the uploaded file as a Document
	 */
	public Document js_uploadFile(String fileName, byte[] fileData)
	{
		return js_uploadFile(fileName, fileData, false);
	}

	/**
	 * Create a new document file by uploading file.
	 * 
	 * @param fileName
	 *            the new file name.
	 * @param file
	 *            the file to upload
	 * @param convert
	 *            Whether to convert this file to the corresponding Google Docs format.
	 * @return the uploaded file as a Document
	 */
	public Document js_uploadFile(String fileName, JSFile file, Boolean convert)
	{
		// The JSFile must be backed by a local file, since FileContent reads from a java.io.File.
		java.io.File fileContent = file.getFile();

		File body = new File();
		body.setTitle(fileName);
		String mimeType = null;

		FileContent mediaContent = new FileContent(mimeType, fileContent);
		try
		{
			File f = service.files().insert(body, mediaContent).setOauthToken(oAuthToken).setConvert(convert).execute();
			return new Document(f, this);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Create a new document file by uploading content.
	 * 
	 * @param fileName
	 *            the new file name.
	 * @param fileData
	 *            the content of the new file
	 * @param convert
	 *            Whether to convert this file to the corresponding Google Docs format.
	 * @return the uploaded file as a Document
	 */
	public Document js_uploadFile(String fileName, byte[] fileData, Boolean convert)
	{
		File body = new File();
		body.setTitle(fileName);
		String mimeType = null;

		// The whole byte array is held in memory and streamed as the upload body; a null array
		// fails here before any request is made.
		InputStream is = new ByteArrayInputStream(fileData);

		InputStreamContent isc = new InputStreamContent(mimeType, is);
		try
		{
			File f = service.files().insert(body, isc).setOauthToken(oAuthToken).setConvert(convert).execute();
			return new Document(f, this);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Add a document to a folder.
	 * 
	 * @param document
	 *            the document to add.
	 * @param folder
	 *            the target folder.
	 * @return the document upon success, null otherwise.
	 */
	public Document js_addToFolder(Document document, Folder folder)
	{
		ParentReference newParent = new ParentReference();
		newParent.setId(folder.file.getId());
		try
		{
			// This adds a parent without removing existing ones, so the document then appears in
			// both its old folders and the target folder.
			newParent = service.parents().insert(document.file.getId(), newParent).execute();
			// The document keeps its file's parents up to date, so a later move removes this one too.
			document.file.getParents().add(newParent);
			return document;
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}

	/**
	 * Move a document to a folder.
	 * 
	 * @param document
	 *            the document to move.
	 * @param folder
	 *            the target folder.
	 * @return the document upon success, null otherwise.
	 */
	public Document js_moveToFolder(Document document, Folder folder)
	{
		try
		{
			// Every current parent is listed here so the patch below detaches the document from
			// all of them; a document with parents A and B gives the string "A,B".
			List<ParentReference> parents = document.file.getParents();
			String removeParents = "";
			for (Iterator<ParentReference> iterator = parents.iterator(); iterator.hasNext();)
			{
				ParentReference parentReference = iterator.next();
				removeParents += parentReference.getId();
				if (iterator.hasNext())
				{
					removeParents += ",";
				}
			}
			File file = new File();

			Drive.Files.Patch patchRequest = service.files().patch(document.file.getId(), file);
			patchRequest.setAddParents(folder.file.getId());
			// Adding and removing parents in one patch request moves the document in a single
			// call, so it is never left with no parent between two requests.
			patchRequest.setRemoveParents(removeParents);
			File updatedFile = patchRequest.execute();
			// The returned Document wraps the moved file, so a later move removes the right parent.
			document.file = updatedFile;
			return updatedFile != null ? document : null;
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}

	/**
	 * Runs a Drive query and returns the first matching file, or null when nothing matches or the
	 * request fails.
	 */
	protected File getFile(String query)
	{
		try
		{
			Drive.Files.List request = service.files().list().setQ(query).setOauthToken(oAuthToken);

			FileList fileList = request.execute();

			// The loop returns on its first item; an empty result list falls through to null, the
			// same as a failed request.
			for (File file : fileList.getItems())
			{
				return file;
			}
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	protected Drive getClient()
	{
		return service;
	}

	protected String getOAuthToken()
	{
		return oAuthToken;
	}

}
