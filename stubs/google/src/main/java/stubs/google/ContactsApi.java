/* Stand-in for Google's Contacts API (GData, Atom under www.google.com/m8/feeds), version 3: the
 * signed-in user's contacts, groups and contact photos, kept in memory and read and written with the
 * gdata library. */
package stubs.google;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.Link;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.SystemGroup;
import com.google.gdata.data.extensions.Deleted;
import com.google.gdata.util.VersionRegistry;
import com.google.gdata.util.common.xml.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ContactsApi implements GoogleServer.Api
{
	private static final String FEEDS = "https://www.google.com/m8/feeds/";
	private static final String PHOTO = "http://schemas.google.com/contacts/2008/rel#photo";
	private final ExtensionProfile profile = new ContactsService("stand-in").getExtensionProfile();
	private final String user = URLEncoder.encode(GoogleServer.USER, StandardCharsets.UTF_8);
	private final Map<String, ContactEntry> contacts = new LinkedHashMap<String, ContactEntry>();
	private final Map<String, ContactGroupEntry> groups = new LinkedHashMap<String, ContactGroupEntry>();
	/** A photo's type and bytes, and its etag. */
	private final Map<String, Object[]> photos = new LinkedHashMap<String, Object[]>();

	public ContactsApi()
	{
		for (String[] system : new String[][] { { "6", "Contacts", "System Group: My Contacts" }, { "d", "Friends", "System Group: Friends" },
			{ "e", "Family", "System Group: Family" }, { "f", "Coworkers", "System Group: Coworkers" } })
		{
			ContactGroupEntry group = new ContactGroupEntry();
			group.setTitle(new PlainTextConstruct(system[2]));
			group.setSystemGroup(new SystemGroup(system[1]));
			store(groups, "groups", system[0], group);
		}
	}

	private void store(Map<String, ? extends BaseEntry< ? >> entries, String kind, String id, BaseEntry< ? > entry)
	{
		entry.setId("http://www.google.com/m8/feeds/" + kind + "/" + user + "/base/" + id);
		entry.getLinks().removeIf(link -> link.getRel().equals(Link.Rel.SELF) || link.getRel().equals(Link.Rel.ENTRY_EDIT) || link.getRel().equals(PHOTO));
		entry.addLink(Link.Rel.SELF, "application/atom+xml", FEEDS + kind + "/" + user + "/full/" + id);
		entry.addLink(Link.Rel.ENTRY_EDIT, "application/atom+xml", FEEDS + kind + "/" + user + "/full/" + id);
		if (kind.equals("contacts"))
		{
			Link photo = entry.addLink(PHOTO, "image/*", FEEDS + "photos/media/" + user + "/" + id);
			if (photos.containsKey(id)) photo.setEtag((String)photos.get(id)[2]);
		}
		DateTime now = DateTime.now();
		entry.setUpdated(now);
		entry.setEdited(now);
		entry.setEtag("\"" + UUID.randomUUID().toString().replace("-", "") + "\"");
		@SuppressWarnings("unchecked")
		Map<String, BaseEntry< ? >> map = (Map<String, BaseEntry< ? >>)entries;
		map.put(id, entry);
	}

	public synchronized boolean handle(GoogleServer.Call call) throws IOException
	{
		if (!call.host.equals("www.google.com") || !call.path.startsWith("/m8/feeds/")) return false;
		String[] path = call.path.substring("/m8/feeds/".length()).split("/");
		if (path.length < 3 || !(path[path[0].equals("photos") ? 2 : 1].equals("default") || path[path[0].equals("photos") ? 2 : 1].equals(GoogleServer.USER)))
		{
			call.error(403, "Forbidden");
			return true;
		}
		VersionRegistry.get().setThreadVersion(ContactsService.DEFAULT_VERSION);
		try
		{
			if (path[0].equals("photos") && path.length == 4) return photo(call, path[3]);
			boolean isContacts = path[0].equals("contacts");
			if (!isContacts && !path[0].equals("groups")) return false;
			Map<String, ? extends BaseEntry< ? >> entries = isContacts ? contacts : groups;
			if (path.length == 3 && call.method.equals("GET")) feed(call, isContacts);
			else if (path.length == 3 && call.method.equals("POST"))
			{
				BaseEntry< ? > entry = isContacts ? new ContactEntry() : new ContactGroupEntry();
				entry.parseAtom(profile, new ByteArrayInputStream(call.body));
				store(entries, path[0], Long.toHexString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE), entry);
				atom(call, 201, entry);
			}
			else if (path.length == 4 && entries.get(path[3]) == null) call.error(404, "Contact not found.");
			else if (path.length == 4)
			{
				BaseEntry< ? > stored = entries.get(path[3]);
				String ifMatch = call.headers.getFirst("If-Match");
				if (call.method.equals("GET"))
				{
					atom(call, 200, stored);
					return true;
				}
				if (stored instanceof ContactGroupEntry && ((ContactGroupEntry)stored).hasSystemGroup())
				{
					call.error(403, "Cannot modify a system group.");
				}
				else if (ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(stored.getEtag()))
				{
					call.error(412, "Etags mismatch");
				}
				else if (call.method.equals("PUT") && !isDeleted(stored))
				{
					BaseEntry< ? > entry = isContacts ? new ContactEntry() : new ContactGroupEntry();
					entry.parseAtom(profile, new ByteArrayInputStream(call.body));
					store(entries, path[0], path[3], entry);
					atom(call, 200, entry);
				}
				else if (call.method.equals("DELETE") && !isDeleted(stored))
				{
					// a deleted entry stays, with only its id, for showdeleted
					BaseEntry< ? > deleted = isContacts ? new ContactEntry() : new ContactGroupEntry();
					if (deleted instanceof ContactEntry) ((ContactEntry)deleted).setDeleted(new Deleted());
					else ((ContactGroupEntry)deleted).setDeleted(new Deleted());
					photos.remove(path[3]);
					store(entries, path[0], path[3], deleted);
					call.send(200, "text/plain", new byte[0]);
				}
				else call.error(404, "Contact not found.");
			}
			else return false;
			return true;
		}
		catch (com.google.gdata.util.ParseException e)
		{
			call.error(400, "Invalid entry: " + e.getMessage());
			return true;
		}
		finally
		{
			VersionRegistry.get().resetThreadVersion();
		}
	}

	private static boolean isDeleted(BaseEntry< ? > entry)
	{
		return entry instanceof ContactEntry ? ((ContactEntry)entry).hasDeleted() : ((ContactGroupEntry)entry).hasDeleted();
	}

	/**
	 * The feed with updated-min, showdeleted, group, orderby=lastmodified with sortorder and
	 * max-results.
	 */
	private void feed(GoogleServer.Call call, boolean isContacts) throws IOException
	{
		DateTime updatedMin = call.query.containsKey("updated-min") ? DateTime.parseDateTime(call.query.get("updated-min")) : null;
		String group = call.query.get("group");
		List<BaseEntry< ? >> found = new ArrayList<BaseEntry< ? >>();
		for (BaseEntry< ? > entry : (isContacts ? contacts : groups).values())
		{
			if (isDeleted(entry) && !"true".equals(call.query.get("showdeleted"))) continue;
			if (updatedMin != null && entry.getUpdated().compareTo(updatedMin) < 0) continue;
			if (group != null && (isDeleted(entry) ||
				((ContactEntry)entry).getGroupMembershipInfos().stream().noneMatch(membership -> group.equals(membership.getHref())))) continue;
			found.add(entry);
		}
		if ("lastmodified".equals(call.query.get("orderby")))
		{
			found.sort(Comparator.comparing(entry -> entry.getUpdated().getValue()));
			if ("descending".equals(call.query.get("sortorder"))) java.util.Collections.reverse(found);
		}
		// start-index is ignored: the feed always starts at 1 and holds only the first max-results
		// entries, with no next link. Real GData feeds page with start-index. The q full-text
		// parameter is also not applied.
		int max = Integer.parseInt(call.query.getOrDefault("max-results", "25"));
		BaseFeed< ?, ? > feed = isContacts ? new ContactFeed() : new ContactGroupFeed();
		feed.setId("http://www.google.com/m8/feeds/" + (isContacts ? "contacts" : "groups") + "/" + user + "/base");
		feed.setTitle(new PlainTextConstruct(GoogleServer.USER + "'s " + (isContacts ? "Contacts" : "Contact Groups")));
		feed.setUpdated(DateTime.now());
		feed.setTotalResults(found.size());
		feed.setStartIndex(1);
		feed.setItemsPerPage(max);
		@SuppressWarnings("unchecked")
		List<BaseEntry< ? >> entries = (List<BaseEntry< ? >>)feed.getEntries();
		entries.addAll(found.subList(0, Math.min(max, found.size())));
		StringWriter out = new StringWriter();
		XmlWriter writer = new XmlWriter(out);
		feed.generateAtom(writer, profile);
		writer.flush();
		call.exchange.getResponseHeaders().set("GData-Version", ContactsService.DEFAULT_VERSION.getVersionString());
		call.send(200, "application/atom+xml", out.toString());
	}

	private void atom(GoogleServer.Call call, int status, BaseEntry< ? > entry) throws IOException
	{
		StringWriter out = new StringWriter();
		XmlWriter writer = new XmlWriter(out);
		entry.generateAtom(writer, profile);
		writer.flush();
		call.exchange.getResponseHeaders().set("GData-Version", ContactsService.DEFAULT_VERSION.getVersionString());
		call.exchange.getResponseHeaders().set("ETag", entry.getEtag());
		call.send(status, "application/atom+xml", out.toString());
	}

	/**
	 * A contact's photo: GET it, PUT an image in its place, DELETE it; a change needs its etag.
	 */
	private boolean photo(GoogleServer.Call call, String id) throws IOException
	{
		ContactEntry contact = contacts.get(id);
		Object[] photo = photos.get(id);
		String ifMatch = call.headers.getFirst("If-Match");
		if (contact == null || contact.hasDeleted()) call.error(404, "Contact not found.");
		else if (call.method.equals("GET") && photo == null) call.error(404, "Photo not found.");
		else if (call.method.equals("GET")) call.send(200, (String)photo[0], (byte[])photo[1]);
		else if (photo != null && ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(photo[2])) call.error(412, "Etags mismatch");
		else if (call.method.equals("PUT") && String.valueOf(call.headers.getFirst("Content-Type")).startsWith("image/"))
		{
			photos.put(id, new Object[] { call.headers.getFirst("Content-Type"), call.body, "\"" + UUID.randomUUID().toString().replace("-", "") + "\"" });
			store(contacts, "contacts", id, contact);
			call.send(200, "text/plain", new byte[0]);
		}
		else if (call.method.equals("DELETE") && photo != null)
		{
			photos.remove(id);
			store(contacts, "contacts", id, contact);
			call.send(200, "text/plain", new byte[0]);
		}
		else call.error(400, "Bad request");
		return true;
	}
}
