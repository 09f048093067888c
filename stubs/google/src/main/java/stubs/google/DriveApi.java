/* Stand-in for Google Drive API v2 (www.googleapis.com/drive/v2, its upload/ and download/ paths):
 * the signed-in user's files, folders, parents and permissions, kept in memory. */
package stubs.google;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.google.api.services.drive.model.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike Drive v2, files cannot be deleted, trashed or copied here: those calls are not matched
 * and handle returns false.
 */
public class DriveApi implements GoogleServer.Api
{
	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(!=|=)\\s*'((?:[^'\\\\]|\\\\.)*)'\\s*(?:and\\s+|$)");
	private final Map<String, File> files = new LinkedHashMap<String, File>();
	private final Map<String, byte[]> contents = new LinkedHashMap<String, byte[]>();
	private final Map<String, List<Permission>> permissions = new LinkedHashMap<String, List<Permission>>();
	/** Resumable uploads under way: their metadata, convert flag and bytes so far. */
	private final Map<String, Object[]> uploads = new LinkedHashMap<String, Object[]>();
	private final String rootId;

	public DriveApi()
	{
		File root = create(new File().setTitle("My Drive").setMimeType(FOLDER), null);
		root.setParents(new ArrayList<ParentReference>());
		rootId = root.getId();
	}

	private static String id()
	{
		return "0B" + UUID.randomUUID().toString().replace("-", "").substring(0, 26);
	}

	/**
	 * A new file of the user, in the root folder unless it names its parents.
	 */
	private File create(File request, byte[] content)
	{
		DateTime now = new DateTime(System.currentTimeMillis(), 0);
		String id = id();
		List<ParentReference> parents = new ArrayList<ParentReference>();
		if (request.getParents() != null)
		{
			for (ParentReference parent : request.getParents())
			{
				parents.add(new ParentReference().setId(parent.getId()).setIsRoot(parent.getId().equals(rootId)).setKind("drive#parentReference"));
			}
		}
		else if (rootId != null)
		{
			parents.add(new ParentReference().setId(rootId).setIsRoot(true).setKind("drive#parentReference"));
		}
		User user = new User().setEmailAddress(GoogleServer.USER).setDisplayName(GoogleServer.USER).setIsAuthenticatedUser(true).setKind("drive#user");
		File file = new File().setKind("drive#file").setId(id).setTitle(request.getTitle()).setDescription(request.getDescription()).setMimeType(request.getMimeType())
			.setParents(parents).setCreatedDate(now).setModifiedDate(now).setLastModifyingUser(user).setOwners(Arrays.asList(user))
			.setAlternateLink("https://drive.google.com/file/d/" + id + "/view").setEtag("\"" + System.nanoTime() + "\"")
			.setQuotaBytesUsed(content == null ? 0L : (long)content.length);
		if (content != null && !file.getMimeType().startsWith("application/vnd.google-apps."))
		{
			file.setFileSize((long)content.length).setDownloadUrl("https://www.googleapis.com/download/drive/v2/files/" + id + "?alt=media");
			contents.put(id, content);
		}
		files.put(id, file);
		List<Permission> filePermissions = new ArrayList<Permission>();
		filePermissions.add(new Permission().setKind("drive#permission").setId("owner").setType("user").setRole("owner").setEmailAddress(GoogleServer.USER)
			.setName(GoogleServer.USER));
		permissions.put(id, filePermissions);
		return file;
	}

	public synchronized boolean handle(GoogleServer.Call call) throws IOException
	{
		if (!call.host.equals("www.googleapis.com")) return false;
		// Every upload is handled as a resumable session and uploadType is never read, whereas
		// Drive also creates a file in one call for simple media and multipart uploads.
		if (call.path.equals("/upload/drive/v2/files")) return upload(call);
		if (call.path.startsWith("/download/drive/v2/files/")) return media(call, call.path.substring("/download/drive/v2/files/".length()));
		if (!call.path.startsWith("/drive/v2/files")) return false;
		String[] path = call.path.substring("/drive/v2/".length()).split("/");
		String body = new String(call.body, StandardCharsets.UTF_8);
		if (path.length == 1)
		{
			FileList list = new FileList().setKind("drive#fileList");
			if (call.method.equals("GET")) call.json(200, list.setItems(call.page(find(null, call.query.get("q")), 100, list::setNextPageToken)));
			else if (call.method.equals("POST")) call.json(200, create(GoogleServer.JSON.fromString(body, File.class), null));
			else return false;
			return true;
		}
		String id = path[1].equals("root") ? rootId : path[1];
		File file = files.get(id);
		if (file == null)
		{
			call.error(404, "File not found: " + path[1]);
		}
		else if (path.length == 2 && call.method.equals("GET"))
		{
			if ("media".equals(call.query.get("alt"))) return media(call, id);
			call.json(200, file);
		}
		else if (path.length == 2 && call.method.equals("PATCH"))
		{
			// Only title, description and the parent lists change; any other field of the body,
			// such as mimeType, is ignored, unlike a Drive patch.
			File request = GoogleServer.JSON.fromString(body, File.class);
			if (request.getTitle() != null) file.setTitle(request.getTitle());
			if (request.getDescription() != null) file.setDescription(request.getDescription());
			for (String parent : call.query.getOrDefault("removeParents", "").split(","))
			{
				file.getParents().removeIf(reference -> reference.getId().equals(parent));
			}
			for (String parent : call.query.getOrDefault("addParents", "").split(","))
			{
				if (files.containsKey(parent)) file.getParents().add(new ParentReference().setId(parent).setIsRoot(parent.equals(rootId)).setKind("drive#parentReference"));
			}
			file.setModifiedDate(new DateTime(System.currentTimeMillis(), 0)).setEtag("\"" + System.nanoTime() + "\"");
			call.json(200, file);
		}
		else if (path.length == 3 && path[2].equals("children") && call.method.equals("GET"))
		{
			List<ChildReference> children = new ArrayList<ChildReference>();
			for (File child : find(id, call.query.get("q")))
			{
				children.add(new ChildReference().setId(child.getId()).setKind("drive#childReference")
					.setChildLink("https://www.googleapis.com/drive/v2/files/" + child.getId()));
			}
			ChildList list = new ChildList().setKind("drive#childList");
			call.json(200, list.setItems(call.page(children, 100, list::setNextPageToken)));
		}
		else if (path.length == 3 && path[2].equals("parents") && call.method.equals("POST"))
		{
			ParentReference parent = GoogleServer.JSON.fromString(body, ParentReference.class);
			if (!files.containsKey(parent.getId()))
			{
				call.error(404, "File not found: " + parent.getId());
				return true;
			}
			ParentReference added = new ParentReference().setId(parent.getId()).setIsRoot(parent.getId().equals(rootId)).setKind("drive#parentReference");
			file.getParents().add(added);
			call.json(200, added);
		}
		else if (path.length >= 3 && path[2].equals("permissions"))
		{
			return permissions(call, id, path.length > 3 ? path[3] : null, body);
		}
		else return false;
		return true;
	}

	private boolean media(GoogleServer.Call call, String id) throws IOException
	{
		byte[] content = contents.get(id);
		if (content == null) call.error(files.containsKey(id) ? 403 : 404, "Only files with binary content can be downloaded.");
		else call.send(200, files.get(id).getMimeType(), content);
		return true;
	}

	/**
	 * The resumable upload: the metadata opens a session, the content comes in ranges.
	 */
	private boolean upload(GoogleServer.Call call) throws IOException
	{
		String uploadId = call.query.get("upload_id");
		if (uploadId == null && call.method.equals("POST"))
		{
			uploadId = UUID.randomUUID().toString();
			File metadata = call.body.length == 0 ? new File() : GoogleServer.JSON.fromString(new String(call.body, StandardCharsets.UTF_8), File.class);
			uploads.put(uploadId, new Object[] { metadata, "true".equals(call.query.get("convert")), new ByteArrayOutputStream() });
			call.exchange.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
			call.send(200, "text/plain", new byte[0]);
			return true;
		}
		Object[] upload = uploads.get(uploadId);
		if (upload == null || !call.method.equals("PUT"))
		{
			call.error(404, "No such upload");
			return true;
		}
		ByteArrayOutputStream received = (ByteArrayOutputStream)upload[2];
		received.write(call.body);
		Matcher range = Pattern.compile("bytes [0-9*-]+/(\\d+)").matcher(String.valueOf(call.headers.getFirst("Content-Range")));
		if (!range.find() || Long.parseLong(range.group(1)) > received.size())
		{
			call.exchange.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
			call.send(308, "text/plain", new byte[0]);
			return true;
		}
		uploads.remove(uploadId);
		File metadata = (File)upload[0];
		String type = metadata.getMimeType() != null ? metadata.getMimeType() : typeOf(metadata.getTitle());
		// Only text types are converted here; Drive also converts other formats, such as office
		// documents, when convert is true.
		if ((Boolean)upload[1] && type.startsWith("text/"))
		{
			// convertible files become Google documents, which have no binary content
			type = type.equals("text/csv") ? "application/vnd.google-apps.spreadsheet" : "application/vnd.google-apps.document";
		}
		call.json(200, create(metadata.setMimeType(type), received.toByteArray()));
		return true;
	}

	private static String typeOf(String title)
	{
		String name = String.valueOf(title).toLowerCase();
		if (name.endsWith(".txt")) return "text/plain";
		if (name.endsWith(".csv")) return "text/csv";
		if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html";
		if (name.endsWith(".pdf")) return "application/pdf";
		if (name.endsWith(".png")) return "image/png";
		return "application/octet-stream";
	}

	/**
	 * The files (of a folder) that match a query of terms "field = 'value'" or "!=" joined by
	 * and, on title, mimeType and trashed.
	 */
	private List<File> find(String folderId, String q)
	{
		List<String[]> terms = new ArrayList<String[]>();
		if (q != null && !q.trim().isEmpty())
		{
			Matcher matcher = TERM.matcher(q);
			int end = 0;
			// Only title, mimeType and trashed compared with = or != are understood; Drive's
			// contains, in parents and other operators throw IllegalArgumentException here, where
			// Drive answers 400.
			while (matcher.find() && matcher.start() == end)
			{
				terms.add(new String[] { matcher.group(1), matcher.group(2), matcher.group(3).replaceAll("\\\\(.)", "$1") });
				end = matcher.end();
			}
			if (end != q.length()) throw new IllegalArgumentException("Invalid query: " + q);
		}
		List<File> found = new ArrayList<File>();
		for (File file : files.values())
		{
			if (file.getId().equals(rootId)) continue;
			if (folderId != null && file.getParents().stream().noneMatch(parent -> parent.getId().equals(folderId))) continue;
			boolean matches = true;
			for (String[] term : terms)
			{
				// trashed is always false because nothing can be trashed in this stub, so "trashed
				// = true" matches no file.
				String value = term[0].equals("title") ? file.getTitle() : term[0].equals("mimeType") ? file.getMimeType() : term[0].equals("trashed") ? "false" : null;
				if (value == null) throw new IllegalArgumentException("Invalid query field: " + term[0]);
				matches &= value.equals(term[2]) == term[1].equals("=");
			}
			if (matches) found.add(file);
		}
		return found;
	}

	private boolean permissions(GoogleServer.Call call, String fileId, String permissionId, String body) throws IOException
	{
		List<Permission> filePermissions = permissions.get(fileId);
		if (permissionId == null && call.method.equals("GET"))
		{
			call.json(200, new PermissionList().setKind("drive#permissionList").setItems(filePermissions));
		}
		else if (permissionId == null && call.method.equals("POST"))
		{
			Permission request = GoogleServer.JSON.fromString(body, Permission.class);
			String type = String.valueOf(request.getType());
			if (!Arrays.asList("user", "group", "domain", "anyone").contains(type) || !Arrays.asList("owner", "writer", "reader", "commenter").contains(request.getRole()) ||
				(request.getValue() == null) != type.equals("anyone"))
			{
				call.error(400, "Invalid permission");
				return true;
			}
			// a user, group or domain has one permission on a file, with a stable id
			String id = type.equals("anyone") ? (Boolean.TRUE.equals(request.getWithLink()) ? "anyoneWithLink" : "anyone") : Integer.toHexString((type + ":" + request.getValue().toLowerCase()).hashCode());
			filePermissions.removeIf(permission -> permission.getId().equals(id));
			Permission permission = new Permission().setKind("drive#permission").setId(id).setType(type).setRole(request.getRole()).setWithLink(request.getWithLink());
			if (type.equals("domain")) permission.setDomain(request.getValue()).setName(request.getValue());
			else if (!type.equals("anyone")) permission.setEmailAddress(request.getValue()).setName(request.getValue());
			filePermissions.add(permission);
			call.json(200, permission);
		}
		else if (permissionId != null && call.method.equals("DELETE"))
		{
			if (!filePermissions.removeIf(permission -> permission.getId().equals(permissionId))) call.error(404, "Permission not found: " + permissionId);
			else call.send(204, "text/plain", new byte[0]);
		}
		else return false;
		return true;
	}
}
