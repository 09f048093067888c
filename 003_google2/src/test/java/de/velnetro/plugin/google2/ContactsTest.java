/*
 * Tests the contacts service against a signed-in account. A contact with every kind of field is
 * saved and read back, groups gain and lose members, and photos are set from bytes and from a URL
 * served locally. The field helper objects are checked without any service. All tests share one
 * service, created once in signIn with the CONTACTS scope and "default" as the second argument.
 * Saved contacts are reread by the last segment of their id, which is the form passed to
 * js_getContactById.
 */
package de.velnetro.plugin.google2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.velnetro.plugin.google2.constants.AUTHENTICATION_SCOPE;
import de.velnetro.plugin.google2.constants.EMAIL_TYPE;
import de.velnetro.plugin.google2.constants.IM_PROTOCOL;
import de.velnetro.plugin.google2.constants.PHONE_NUMBER_TYPE;
import de.velnetro.plugin.google2.constants.WEBSITE_TYPE;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContactsTest extends GoogleTestBase
{
	private static ContactService contacts;

	@BeforeClass
	public static void signIn() throws Exception
	{
		Google2Provider provider = new Google2Provider();
		contacts = provider.js_getContactService(signIn(provider, AUTHENTICATION_SCOPE.CONTACTS), "default");
	}

	/**
	 * Keeps the text after the last slash; with no slash, lastIndexOf gives -1 and the whole id is
	 * returned.
	 */
	private static String shortId(String id)
	{
		return id.substring(id.lastIndexOf('/') + 1);
	}

	@Test
	public void contactsAreStoredWithEveryField() throws Exception
	{
		// Taken before the save, so js_getContactsModifiedAfter must find at least this contact.
		Date start = new Date();
		Contact contact = contacts.js_createContact();
		contact.js_setGivenName("Ann");
		contact.js_setFamilyName("Smith");
		contact.js_addEmailAddress("ann@example.com", "Ann Smith").js_setType(EMAIL_TYPE.WORK);
		contact.js_addPhoneNumber("+49 30 1234", PHONE_NUMBER_TYPE.MOBILE, true);
		contact.js_addPostalAddress("Main Street 1", "Berlin", "10115");
		contact.js_addOrganization(contacts.js_createOrganization("Acme", "Sales"));
		// An empty organization is kept and later shows up as a null entry in the organization
		// names.
		contact.js_addOrganization(contacts.js_createOrganization());
		contact.js_addImAddress("ann@jabber.example.com", IM_PROTOCOL.JABBER);
		// The lowercase type blog comes back as BLOG, and true marks this website as primary.
		contact.js_addWebsite("https://ann.example.com", "blog", true);
		contact.js_addWebsite(contacts.js_createWebsite("https://acme.example.com", WEBSITE_TYPE.WORK));
		contact.js_addExtendedProperty(contacts.js_createExtendedProperty("crmId", "42"));
		// Adding a property by name alone returns the new property, so its value can be set after
		// it is added.
		contact.js_addExtendedProperty("shoe").js_setValue("41");
		contact.js_addHobby("chess");
		// Month comes first: 5, 17 is 17 May, checked below as month 5 and day 17.
		contact.js_setBirthdayFromValues(5, 17, 1985);
		contact.js_setOccupation("Engineer");
		// js_addContact returns the stored contact, and its id is cut to the last segment for the
		// reread.
		Contact saved = contacts.js_getContactById(shortId(contacts.js_addContact(contact).js_getId()));

		assertEquals("Ann Smith", saved.js_getGivenName() + " " + saved.js_getFamilyName());
		assertEquals(EMAIL_TYPE.WORK, saved.js_getEmailAddresses()[0].js_getType());
		assertEquals(PHONE_NUMBER_TYPE.MOBILE, saved.js_getPhoneNumbers()[0].js_getType());
		assertEquals("Berlin", saved.js_getPostalAddresses()[0].js_getCity());
		assertArrayEquals(new String[] { "Acme", null }, saved.js_getOrganizationNames());
		assertEquals("Sales", saved.js_getOrganizations()[0].js_getDepartment());
		assertEquals(IM_PROTOCOL.JABBER, saved.js_getImAddresses()[0].js_getProtocol());
		// Websites keep the order they were added in, and only the first is marked primary.
		assertEquals("BLOG:true,WORK:false",
			Arrays.stream(saved.js_getWebsites()).map(w -> w.js_getType() + ":" + w.js_getIsPrimary()).collect(Collectors.joining(",")));
		assertEquals("crmId=42,shoe=41",
			Arrays.stream(saved.js_getExtendedProperties()).map(p -> p.js_getName() + "=" + p.js_getValue()).collect(Collectors.joining(",")));
		assertArrayEquals(new String[] { "chess" }, saved.js_getHobbies());
		assertEquals(Arrays.asList(5, 17), Arrays.asList(saved.js_getBirthdayMonth(), saved.js_getBirthdayDay()));
		assertEquals("Engineer", saved.js_getOccupation());
		assertTrue(contacts.js_getContactsModifiedAfter(start).length > 0);

		Contact nameless = contacts.js_createContact();
		nameless.js_addEmailAddress("bob@example.com");
		nameless = contacts.js_getContactById(shortId(contacts.js_addContact(nameless).js_getId()));
		nameless.js_setGivenName("Bob");
		// The update returns the stored contact, and the given name is checked on that returned
		// contact.
		nameless = contacts.js_updateContact(nameless);
		assertEquals("Bob", nameless.js_getGivenName());
		int before = contacts.js_getContacts().length;
		assertTrue(contacts.js_deleteContact(nameless));
		// The plain listing leaves out deleted contacts, while js_getContacts(true) includes them,
		// flagged by js_getDeleted.
		assertEquals(before - 1, contacts.js_getContacts().length);
		assertTrue(Arrays.stream(contacts.js_getContacts(true)).anyMatch(Contact::js_getDeleted));
	}

	@Test
	public void groupsHoldTheirContacts() throws Exception
	{
		ContactGroup group = contacts.js_createContactGroup("VIP");
		Contact contact = contacts.js_createContact();
		contact.js_setGivenName("Carl");
		// The group is attached before the contact is first saved.
		contact.js_addGroup(group);
		contact = contacts.js_addContact(contact);
		assertEquals("VIP", contacts.js_getContactGroupByName("VIP").js_getTitle());
		assertEquals("Carl", contacts.js_getContactsInGroup(group)[0].js_getGivenName());
		assertEquals(1, group.js_getContacts().length);
		group.js_setTitle("Very important");
		assertEquals("Very important", contacts.js_updateContactGroup(group).js_getTitle());
		// A system group cannot be renamed: its update returns null instead of a group.
		ContactGroup system = Arrays.stream(contacts.js_getContactGroups()).filter(ContactGroup::js_getIsSystemGroup).findFirst().get();
		system.js_setTitle("Changed");
		assertNull(contacts.js_updateContactGroup(system));
		contact.js_removeGroup(group);
		// The removal is saved before the group is queried again.
		contacts.js_updateContact(contact);
		assertEquals(0, contacts.js_getContactsInGroup(group).length);
		assertTrue(contacts.js_deleteContactGroup(group));
		assertNull(contacts.js_getContactGroupByName("Very important"));
	}

	@Test
	public void photosFromBytesAndFromAUrlWithoutLength() throws Exception
	{
		// Arbitrary bytes labelled with a content type; they are only compared, never read as an
		// image.
		byte[] image = { (byte)0x89, 'P', 'N', 'G', 1, 2, 3 };
		Contact contact = contacts.js_addContact(contacts.js_createContact());
		// Setting a photo works here because the contact was saved first; the unsaved contact at
		// the end is refused.
		assertTrue(contact.js_setPhoto(image, "image/png"));
		assertArrayEquals(image, contact.js_getPhoto());
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/photo.png", exchange -> {
			// A response length of 0 makes HttpServer send a chunked body of unknown length, so
			// the photo download must read to the end of the stream.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[] { 9, 8, 7 });
			exchange.close();
		});
		server.start();
		try
		{
			assertTrue(contact.js_setPhoto("http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png", "image/png"));
		}
		finally
		{
			// Stopped in finally so that a failed download leaves no server running.
			server.stop(0);
		}
		// Reread by id so the check sees the photo as stored for the contact.
		assertArrayEquals(new byte[] { 9, 8, 7 }, contacts.js_getContactById(shortId(contact.js_getId())).js_getPhoto());
		assertTrue(contact.js_clearPhoto());
		// After clearing, a fresh read returns null, not an empty array.
		assertNull(contacts.js_getContactById(shortId(contact.js_getId())).js_getPhoto());
		Contact unsaved = new Contact();
		assertFalse(unsaved.js_setPhoto(image));
		assertFalse(unsaved.js_clearPhoto());
	}

	@Test
	public void fieldObjectsTypesLabelsAndBirthdays()
	{
		// The type is upper-cased, and a website is not primary by default.
		Website website = new Website("https://example.com", "home");
		assertEquals("HOME", website.js_getType());
		assertFalse(website.js_getIsPrimary());
		// A custom label replaces the type, so js_getType becomes null.
		website.js_setLabel("portfolio");
		assertNull(website.js_getType());
		assertEquals("portfolio", website.js_getLabel());
		assertEquals("Sales", new Google2Provider().js_Organization("Acme", "Sales").js_getDepartment());

		Contact contact = new Contact();
		contact.js_setBirthdayFromValues(5, 17);
		assertEquals(Arrays.asList(5, 17), Arrays.asList(contact.js_getBirthdayMonth(), contact.js_getBirthdayDay()));
		// With no year given, no full birthday date is built, so js_getBirthday returns null while
		// month and day remain.
		assertNull(contact.js_getBirthday());
	}
}
