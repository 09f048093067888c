package de.velnetro.plugin.google2;

import com.google.gdata.client.contacts.ContactQuery;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.util.ServiceException;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.plugins.PluginException;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Script-facing wrapper around a GData contacts service for one user. Every call that reaches the
 * server reports failures through Google2Provider.handleError and then returns null or false, so
 * callers must check the result.
 */
@ServoyDocumented(scriptingName = "ContactService")
public class ContactService implements IScriptable, IJavaScriptType
{
	private static final String baseUrl = "https://www.google.com/m8/feeds/contacts/";
	private static final String groupsFullUrl = "https://www.google.com/m8/feeds/groups/default/full/";
	private static final String groupsUrlStart = "https://www.google.com/m8/feeds/groups/";
	private static final String groupsUrlEnd = "/base/";
	private ContactsService service;
	private String userName;
	protected String groupsUrl;


	public ContactService()
	{

	}

	/**
	 * The user name is used raw in the contact feed URLs but URL-encoded in groupsUrl. If encoding
	 * fails, groupsUrl stays null and the group lookups by id or name, and the group listing, fail
	 * when they build their URL.
	 */
	public ContactService(ContactsService service, String userName)
	{
		this.service = service;
		this.userName = userName;
		try
		{
			groupsUrl = groupsUrlStart + URLEncoder.encode(this.userName, "UTF-8") + groupsUrlEnd;
		}
		catch (UnsupportedEncodingException e)
		{
			Google2Provider.handleError(e);
		}
	}


	/**
	 * A DateTime with no time zone shift is read as local wall time, so the default zone's offset
	 * at that instant is subtracted. For example, in a zone at +2h a value of 12:00 becomes 10:00
	 * UTC.
	 */
	protected static Date createDateFromDateTime(DateTime dateTime)
	{
		boolean hasTimeZone = dateTime.getTzShift() != null;
		long ms = dateTime.getValue();
		Date result = new Date(ms);
		if (!hasTimeZone)
		{
			// The offset is taken at the instant itself, so daylight saving time in the default
			// zone is respected.
			int tzOffset = TimeZone.getDefault().getOffset(result.getTime());
			result = new Date(result.getTime() - tzOffset);
		}
		return result;
	}

	/**
	 * Adds the given contact to the service.
	 * @param contact The contact to add.
	 * @returns The new added contact, or null if adding the contact failed.
	 */
	public Contact js_addContact(Contact contact)
	{
		try
		{
			// The user name goes into the path unencoded, unlike in groupsUrl.
			URL postUrl = new URL(baseUrl + userName + "/full");
			ContactEntry entry = service.insert(postUrl, contact.getContact());
			return new Contact(entry, this);
		}
		catch (MalformedURLException e)
		{
			Google2Provider.handleError(e);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		catch (ServiceException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	public Contact js_createContact()
	{
		return new Contact();
	}

	/**
	 * @param name
	 * @return the contact group add to Google.
	 * @see #js_getContactGroups()
	 * @see #js_getContactGroupByName(String)
	 * @see #js_getContactGroupById(String)
	 * @see #js_deleteContactGroup(ContactGroup)
	 * @see #js_updateContactGroup(ContactGroup)
	 */
	public ContactGroup js_createContactGroup(String name) throws PluginException
	{
		// An empty name is rejected just like null. This is the only method here that throws
		// instead of reporting the error and returning null.
		if (name == null || name.length() == 0)
			throw new PluginException("wrong arguments provided for createContactGroup");

		ContactGroupEntry group = new ContactGroupEntry();
		group.setTitle(new PlainTextConstruct(name));

		try
		{
			// Groups are always created under the "default" user, whatever user name this service
			// holds.
			URL postUrl = new URL(groupsFullUrl);
			return new ContactGroup(service.insert(postUrl, group), this);
		}
		catch (MalformedURLException e)
		{
			Google2Provider.handleError(e);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		catch (ServiceException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Deletes the provided contact from the service.
	 * @param entryToDelete The contact to delete.
	 * @return True when deleting was successful, False when deleting failed.
	 */
	public boolean js_deleteContact(Contact entryToDelete)
	{
		// A null wrapper, or a wrapper with no underlying entry, returns false without contacting
		// the server.
		if (entryToDelete == null)
		{
			return false;
		}

		ContactEntry entry = entryToDelete.getContact();
		if (entry == null)
		{
			return false;
		}
		try
		{
			entry.delete();
			return true;
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		catch (ServiceException e)
		{
			Google2Provider.handleError(e);
		}
		return false;
	}

	/**
	 * Scans the full group feed of the default user and deletes the entry whose id matches. It
	 * returns true even when no entry matches, so true does not prove that anything was deleted.
	 */
	public boolean js_deleteContactGroup(ContactGroup group)
	{
		try
		{
			URL feedUrl = new URL(groupsFullUrl);
			ContactGroupFeed resultFeed = service.getFeed(feedUrl, ContactGroupFeed.class);
			for (int i = 0; i < resultFeed.getEntries().size(); i++)
			{
				ContactGroupEntry entry = resultFeed.getEntries().get(i);
				// A null group, or a group with no entry, throws NullPointerException here, and
				// that exception is not caught.
				if (entry.getId().equals(group.getContactGroup().getId()))
				{
					entry.delete();
					return true;
				}
			}
			return true;
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		catch (ServiceException e)
		{
			Google2Provider.handleError(e);
		}
		return false;
	}

	public Email js_createEmail()
	{
		return new Email();
	}

	public Email js_createEmail(String address)
	{
		return new Email(address);
	}

	public Email js_createEmail(String address, String name)
	{
		return new Email(address, name);
	}

	public ExtendedProperty js_createExtendedProperty()
	{
		return new ExtendedProperty();
	}

	public ExtendedProperty js_createExtendedProperty(String name)
	{
		return new ExtendedProperty(name);
	}

	public ExtendedProperty js_createExtendedProperty(String name, String value)
	{
		return new ExtendedProperty(name, value);
	}

	/**
	 * @param Id
	 * @return the contact with the specified ID.
	 */
	public Contact js_getContactById(String Id)
	{
		try
		{
			// The id is appended to the path as given, without encoding.
			URL feedUrl = new URL(baseUrl + userName + "/full/" + Id);
			ContactEntry result = service.getEntry(feedUrl, ContactEntry.class);
			return new Contact(result, this);
		}
		catch (MalformedURLException e)
		{
			Google2Provider.handleError(e);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		catch (ServiceException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * @param id
	 * @return the contact group with the given ID, or null if none is found.
	 * @see #js_getContactGroupByName(String)
	 * @see #js_getContactGroups()
	 */
	public ContactGroup js_getContactGroupById(String id)
	{
		try
		{
			URL feedUrl = new URL(groupsUrl);
			ContactGroupFeed resultFeed = service.getFeed(feedUrl, ContactGroupFeed.class);
			for (int i = 0; i < resultFeed.getEntries().size(); i++)
			{
				ContactGroupEntry entry = resultFeed.getEntries().get(i);
				// Only the last path segment of the entry's full id URL is compared, so the caller
				// passes the short id.
				String entryId = entry.getId().substring(entry.getId().lastIndexOf("/") + 1);
				if (entryId.equals(id))
				{
					return new ContactGroup(entry, this);
				}
			}
		}
		catch (MalformedURLException e)
		{
			Google2Provider.handleError(e);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		catch (ServiceException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * @param name
	 * @return the contact group with the given name, or null if none is found.
	 * @see #js_getContactGroupById(String)
	 * @see #js_getContactGroups()
	 */
	public ContactGroup js_getContactGroupByName(String name)
	{
		try
		{
			URL feedUrl = new URL(groupsUrl);
			ContactGroupFeed resultFeed = service.getFeed(feedUrl, ContactGroupFeed.class);
			for (int i = 0; i < resultFeed.getEntries().size(); i++)
			{
				ContactGroupEntry entry = resultFeed.getEntries().get(i);
				// System groups are matched with their title in the "System Group: " form as well
				// as with the bare name. The first match in feed order wins.
				if (entry.getTitle().getPlainText().equals(name)
					|| entry.getTitle().getPlainText().equals("System Group: " + name))
				{
					return new ContactGroup(entry, this);
				}
			}
		}
		catch (MalformedURLException e)
		{
			Google2Provider.handleError(e);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		catch (ServiceException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * @return an array of all the contact groups that exist on the server.
	 * @see #js_getContactGroupByName(String)
	 * @see #js_getContactGroupById(String)
	 */
	public ContactGroup[] js_getContactGroups()
	{
		try
		{
			URL feedUrl = new URL(groupsUrl);
			ContactGroupFeed resultFeed = service.getFeed(feedUrl, ContactGroupFeed.class);
			ArrayList<ContactGroup> result = new ArrayList<ContactGroup>();
			for (int i = 0; i < resultFeed.getEntries().size(); i++)
			{
				ContactGroupEntry groupEntry = resultFeed.getEntries().get(i);
				result.add(new ContactGroup(groupEntry, this));
			}
			return result.toArray(new ContactGroup[result.size()]);
		}
		catch (MalformedURLException e)
		{
			Google2Provider.handleError(e);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		catch (ServiceException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Gets an array of all the contact entries of the authenticated user.
	 * @return The array of contact entries.
	 */
	public Contact[] js_getContacts()
	{
		// Shown deleted entries are excluded by default.
		return js_getContacts(false);
	}

	/**
	 * Gets an array of all the contact entries of the authenticated user.
	 * @param includeDeleted True when you want to include the deleted elements as well. False otherwise.
	 * @return The array of contact entries.
	 */
	public Contact[] js_getContacts(Boolean includeDeleted)
	{
		try
		{
			URL feedUrl = new URL(baseUrl + userName + "/full");
			ContactQuery q = new ContactQuery(feedUrl);
			q.setOrderBy(ContactQuery.OrderBy.LAST_MODIFIED);
			q.setSortOrder(ContactQuery.SortOrder.DESCENDING);
			q.setShowDeleted(includeDeleted);
			// The large maximum is meant to fetch all entries in one request; this code never
			// pages through further results.
			q.setMaxResults(99999);

			ContactFeed resultFeed = service.getFeed(q, ContactFeed.class);
			return createContactArrayFromFeed(resultFeed);
		}
		catch (MalformedURLException e)
		{
			Google2Provider.handleError(e);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		catch (ServiceException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * @param group
	 * @return an array containing all the contacts in the provided group.
	 */
	public Contact[] js_getContactsInGroup(ContactGroup group)
	{
		return js_getContactsInGroup(group, false);
	}

	/**
	 * @param group
	 * @param includeDeleted
	 * @return an array containing all the contacts in the provided group.
	 */
	public Contact[] js_getContactsInGroup(ContactGroup group, Boolean includeDeleted)
	{
		try
		{
			URL feedUrl = new URL(baseUrl + userName + "/full");
			ContactQuery q = new ContactQuery(feedUrl);
			// The filter takes the group's full id URL, not the short id that getContactGroupById
			// compares.
			q.setStringCustomParameter("group", group.getContactGroup().getId());
			q.setOrderBy(ContactQuery.OrderBy.LAST_MODIFIED);
			q.setSortOrder(ContactQuery.SortOrder.DESCENDING);
			q.setShowDeleted(includeDeleted);
			q.setMaxResults(99999);

			ContactFeed resultFeed = service.query(q, ContactFeed.class);
			return createContactArrayFromFeed(resultFeed);
		}
		catch (MalformedURLException e)
		{
			Google2Provider.handleError(e);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		catch (ServiceException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Gets an array of contact entries with a modification date later than the supplied time constraint (inclusive) from the authenticated user.
	 * @param start The earliest updated time (inclusive).
	 * @return The array of contact entries updated on of after the provided date.
	 */
	public Contact[] js_getContactsModifiedAfter(Date start)
	{
		return js_getContactsModifiedAfter(start, false);
	}

	/**
	 * Gets an array of contact entries with a modification date later than the supplied time constraint (inclusive) from the authenticated user.
	 * @param start The earliest updated time (inclusive).
	 * @param deleted True when you want to include the deleted elements as well. False otherwise.
	 * @return The array of contact entries updated on of after the provided date.
	 */
	public Contact[] js_getContactsModifiedAfter(Date start, Boolean deleted)
	{
		try
		{
			TimeZone tz = TimeZone.getDefault();
			URL feedUrl = new URL(baseUrl + userName + "/full");
			ContactQuery q = new ContactQuery(feedUrl);
			// The start date is sent in the JVM default time zone. The bound is inclusive.
			q.setUpdatedMin(new DateTime(start, tz));
			q.setOrderBy(ContactQuery.OrderBy.LAST_MODIFIED);
			q.setSortOrder(ContactQuery.SortOrder.DESCENDING);
			q.setShowDeleted(deleted);
			q.setMaxResults(99999);

			ContactFeed resultFeed = service.query(q, ContactFeed.class);
			return createContactArrayFromFeed(resultFeed);
		}
		catch (MalformedURLException e)
		{
			Google2Provider.handleError(e);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		catch (ServiceException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	public Im js_createIm()
	{
		return new Im();
	}

	public Im js_createIm(String address)
	{
		return new Im(address);
	}

	public Im js_createIm(String address, String protocol)
	{
		return new Im(address, protocol);
	}

	public Im js_createIm(String address, String protocol, boolean isPrimary)
	{
		return new Im(address, protocol, isPrimary);
	}

	public Organization js_createOrganization()
	{
		return new Organization();
	}

	public Organization js_createOrganization(String name)
	{
		return new Organization(name);
	}

	/**
	 * An organization with its name and department.
	 */
	public Organization js_createOrganization(String name, String department)
	{
		return new Organization(name, department);
	}

	public Organization js_createOrganization(String name, String department, String title)
	{
		return new Organization(name, department, title);
	}

	public PhoneNumber js_createPhoneNumber()
	{
		return new PhoneNumber();
	}

	public PhoneNumber js_createPhoneNumber(String number)
	{
		return new PhoneNumber(number);
	}

	public PhoneNumber js_createPhoneNumber(String number, String type)
	{
		return new PhoneNumber(number, type);
	}

	public PhoneNumber js_createPhoneNumber(String number, String type, Boolean isPrimary)
	{
		return new PhoneNumber(number, type, isPrimary);
	}

	public PostalAddress js_createPostalAddress()
	{
		return new PostalAddress();
	}

	public PostalAddress js_createPostalAddress(String formattedAddress)
	{
		return new PostalAddress(formattedAddress);
	}

	public PostalAddress js_createPostalAddress(String street, String city)
	{
		return new PostalAddress(street, city);
	}

	public PostalAddress js_createPostalAddress(String street, String city, String postalCode)
	{
		return new PostalAddress(street, city, postalCode);
	}

	public Website js_createWebsite()
	{
		return new Website();
	}

	public Website js_createWebsite(String url)
	{
		return new Website(url);
	}

	public Website js_createWebsite(String url, String type)
	{
		return new Website(url, type);
	}

	public Website js_createWebsite(String url, String type, Boolean isPrimary)
	{
		return new Website(url, type, isPrimary);
	}

	/**
	 * Changes an existing contact with the given contact.
	 * @param contact The updated contact.
	 * @returns The new updated Contact, null if the update failed.
	 * @see Contact
	 */
	public Contact js_updateContact(Contact contact)
	{
		try
		{
			// The contact must come from the server, because its edit link gives the update
			// target. A contact built with createContact has no edit link and fails here.
			URL postUrl = new URL(contact.getContact().getEditLink().getHref());
			ContactEntry entry = service.update(postUrl, contact.getContact());
			return new Contact(entry, this);
		}
		catch (MalformedURLException e)
		{
			Google2Provider.handleError(e);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		catch (ServiceException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	public ContactGroup js_updateContactGroup(ContactGroup group)
	{
		try
		{
			// Returns null for a system group without contacting the server, the same value that
			// signals a failure.
			if (group.js_getIsSystemGroup())
				return null; // System groups are not updated.

			// Saves through the entry's own edit link rather than through this service.
			ContactGroupEntry contactGroupEntry = group.getContactGroup().update();

			return new ContactGroup(contactGroupEntry, this);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		catch (ServiceException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[ContactService: ");
		sb.append(userName);
		sb.append("]");
		return sb.toString();
	}

	private Contact[] createContactArrayFromFeed(ContactFeed resultFeed)
	{
		ArrayList<Contact> result = new ArrayList<Contact>();
		for (int i = 0; i < resultFeed.getEntries().size(); i++)
		{
			ContactEntry entry = resultFeed.getEntries().get(i);
			// Null entries in the feed are skipped, so the array may be shorter than the feed.
			if (entry != null)
			{
				Contact contact = new Contact(entry, this);
				result.add(contact);
			}
		}
		return result.toArray(new Contact[result.size()]);
	}

	protected ContactsService getService()
	{
		return service;
	}
}
