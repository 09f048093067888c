/*
 * Wraps a Drive folder and reaches its children through the Drive children API, using the client
 * and OAuth token that the shared service supplies. The listing methods fetch page after page from
 * children.list until the next page token is null or empty. Each child reference carries only an
 * id, so each child is then fetched in full with files.get to build a Folder or Document wrapper.
 * An IOException is passed to Google2Provider.handleError and the method returns null. A failure
 * inside a paging loop instead stops paging and returns the items gathered so far.
 */
package de.velnetro.plugin.google2;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@ServoyDocumented(scriptingName = "Folder")
public class Folder extends DocumentBase implements IScriptable, IJavaScriptType
{
    public Folder(File file, DocumentService service)
    {
        super(file, service);
    }

    public Folder[] js_getSubfolders()
    {
        try
        {
            ArrayList<Folder> result = new ArrayList<Folder>();
            // The query keeps only children whose mime type is the Drive folder type.
            Drive.Children.List request = service.getClient().children().list(file.getId()).setQ("mimeType='application/vnd.google-apps.folder'").setOauthToken(
                    service.getOAuthToken());

            // A do-while sends the first request while the page token is still unset. Later passes
            // reuse the same request object with the token of the next page.
            do
            {
                try
                {
                    ChildList fileList = request.execute();
                    for (ChildReference folder : fileList.getItems())
                    {
                        // Costs one extra files.get round trip per child. A failure here aborts
                        // the rest of this page and all later pages.
                        result.add(new Folder(service.getClient().files().get(folder.getId()).setOauthToken(service.getOAuthToken()).execute(), service));
                    }
                    request.setPageToken(fileList.getNextPageToken());
                }
                catch (IOException e)
                {
                    Google2Provider.handleError(e);
                    // Clearing the token ends the loop, so the caller gets the partial array
                    // rather than null.
                    request.setPageToken(null);
                }
            }
            while (request.getPageToken() != null && request.getPageToken().length() > 0);

            return result.toArray(new Folder[result.size()]);
        }
        catch (IOException e)
        {
            Google2Provider.handleError(e);
        }

        return null;
    }

    public Folder js_getSubfolder(String name)
    {
        try
        {
            // The name is escaped so that a quote in it cannot end the title literal early.
            Drive.Children.List request = service.getClient().children().list(file.getId())
                    .setQ("title='" + escapeQuery(name) + "' and mimeType='application/vnd.google-apps.folder'").setOauthToken(service.getOAuthToken());

            ChildList fileList = request.execute();
            for (ChildReference folder : fileList.getItems())
            {
                // Only the first matching child is returned. When no child matches, the loop body
                // never runs and the method returns null.
                return new Folder(service.getClient().files().get(folder.getId()).setOauthToken(service.getOAuthToken()).execute(), service);
            }
        }
        catch (IOException e)
        {
            Google2Provider.handleError(e);
        }

        return null;
    }

    /**
     * Escapes backslashes and single quotes for use inside a quoted Drive query value.
     */
    private static String escapeQuery(String value)
    {
        if (value == null)
            return null;
        // Backslashes are doubled first so that the backslashes added for quotes are not doubled
        // again, e.g. O'Brien becomes O\'Brien and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public Folder js_createSubfolder(String name)
    {
        // Metadata for the new folder: the folder mime type and a single parent reference pointing
        // at this folder's id.
        File folder = new File();
        folder.setTitle(name);
        folder.setMimeType("application/vnd.google-apps.folder");
        ParentReference parentRef = new ParentReference();
        parentRef.setId(file.getId());
        List<ParentReference> parents = new ArrayList<ParentReference>();
        parents.add(parentRef);
        folder.setParents(parents);

        try
        {
            // The insert call returns the created File, which is then wrapped.
            File result = service.getClient().files().insert(folder).setOauthToken(service.getOAuthToken()).execute();
            return new Folder(result, service);
        }
        catch (IOException e)
        {
            Google2Provider.handleError(e);
        }

        return null;
    }

    public Document[] js_list()
    {
        try
        {
            ArrayList<Document> result = new ArrayList<Document>();
            // The negated mime type filter makes this list everything except subfolders.
            Drive.Children.List request = service.getClient().children().list(file.getId()).setQ("mimeType!='application/vnd.google-apps.folder'").setOauthToken(
                    service.getOAuthToken());

            do
            {
                try
                {
                    ChildList fileList = request.execute();
                    // The loop variable shadows the field file, so file.getId() inside this loop
                    // is the child's id, not this folder's id.
                    for (ChildReference file : fileList.getItems())
                    {
                        result.add(new Document(service.getClient().files().get(file.getId()).setOauthToken(service.getOAuthToken()).execute(), service));
                    }
                    request.setPageToken(fileList.getNextPageToken());
                }
                catch (IOException e)
                {
                    Google2Provider.handleError(e);
                    // As in js_getSubfolders, an error stops paging and keeps the documents
                    // already collected.
                    request.setPageToken(null);
                }
            }
            while (request.getPageToken() != null && request.getPageToken().length() > 0);

            return result.toArray(new Document[result.size()]);
        }
        catch (IOException e)
        {
            Google2Provider.handleError(e);
        }

        return null;
    }

}
