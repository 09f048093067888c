/*
 * Wraps a Google contacts ContactEntry as a scripting object: getters read fields out of the entry
 * and setters change the entry in memory. The name parts all go through one shared Name object, so
 * every name setter and getter sees the same values. Birthdays are kept as text, either as a full
 * date or as a year-less month and day. Only the photo and group methods talk to the server,
 * through contactService; their errors go to Google2Provider.handleError and the method then
 * returns false or null.
 */
package de.velnetro.plugin.google2;

import com.google.gdata.client.Service;
import com.google.gdata.data.Link;
import com.google.gdata.data.contacts.BillingInformation;
import com.google.gdata.data.contacts.Birthday;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.Gender;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.contacts.Hobby;
import com.google.gdata.data.contacts.Occupation;
import com.google.gdata.data.contacts.UserDefinedField;
import com.google.gdata.data.extensions.AdditionalName;
import com.google.gdata.data.extensions.FamilyName;
import com.google.gdata.data.extensions.FullName;
import com.google.gdata.data.extensions.GivenName;
import com.google.gdata.data.extensions.Name;
import com.google.gdata.data.extensions.NamePrefix;
import com.google.gdata.data.extensions.NameSuffix;
import com.google.gdata.data.extensions.StructuredPostalAddress;
import com.google.gdata.util.ContentType;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;
import com.servoy.extensions.plugins.file.JSFile;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@ServoyDocumented(scriptingName = "Contact")
public class Contact implements IScriptable, IJavaScriptType {
    /**
     * Shared by all instances; writes and reads full birthdays such as "1985-05-17" in the default
     * time zone.
     */
    private static SimpleDateFormat bdayFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Writes year-less birthdays; for example, month 5 and day 17 come out as "--05-17".
     */
    private static SimpleDateFormat bdayFormatNoYear = new SimpleDateFormat("--MM-dd");
    /**
     * The entry every js_ method reads or changes; the no-argument constructor leaves it empty.
     */
    private ContactEntry contact = new ContactEntry();
    /**
     * Holds the name parts; each non-null name setter attaches it to the entry with setName.
     */
    private Name contactName = new Name();
    /**
     * Gives access to the GData service and the groups feed URL; js_getGroups and js_getPhoto
     * return null while it is null.
     */
    private ContactService contactService;

    /**
     * Builds an empty entry with no service, so every getter starts out returning null or an empty
     * array.
     */
    public Contact() {
    }

    /**
     * contactName is the entry's own Name object, so name setters change the entry directly. An
     * entry without a name gets a new one, which the first name setter attaches.
     */
    public Contact(ContactEntry contact, ContactService service) {
        this.contact = contact;
        this.contactService = service;
        this.contactName = contact.hasName() ? contact.getName() : new Name();
    }

    /**
     * Adds a new, empty Email to the entry and returns it so the caller can fill it in; the other
     * overloads add a supplied or prefilled one.
     */
    public Email js_addEmailAddress() {
        Email e = new Email();
        contact.addEmailAddress(e.getEmail());
        return e;
    }

    /**
     * The email must not be null, since its underlying object is read before it is added.
     */
    public Email js_addEmailAddress(Email email) {
        contact.addEmailAddress(email.getEmail());
        return email;
    }

    public Email js_addEmailAddress(String emailAddress) {
        Email e = new Email(emailAddress);
        contact.addEmailAddress(e.getEmail());
        return e;
    }

    public Email js_addEmailAddress(String emailAddress, String name) {
        Email e = new Email(emailAddress, name);
        contact.addEmailAddress(e.getEmail());
        return e;
    }

    /**
     * The property must not be null; the same wrapper object is returned.
     */
    public ExtendedProperty js_addExtendedProperty(ExtendedProperty property) {
        contact.addExtendedProperty(property.getProperty());
        return property;
    }

    /**
     * Appends the underlying property of a fresh ExtendedProperty; the string overloads prefill
     * its name and value.
     */
    public ExtendedProperty js_addExtendedProperty() {
        ExtendedProperty x = new ExtendedProperty();
        if (x != null) {
            contact.addExtendedProperty(x.getProperty());
        }
        return x;
    }

    public ExtendedProperty js_addExtendedProperty(String name) {
        ExtendedProperty x = new ExtendedProperty(name);
        if (x != null) {
            contact.addExtendedProperty(x.getProperty());
        }
        return x;
    }

    public ExtendedProperty js_addExtendedProperty(String name, String value) {
        ExtendedProperty x = new ExtendedProperty(name, value);
        if (x != null) {
            contact.addExtendedProperty(x.getProperty());
        }
        return x;
    }

    /**
     * A null group, or one whose entry has no id, changes nothing. Otherwise a membership pointing
     * at the id is added, with false as its first argument. Adding the same group twice leaves two
     * memberships.
     */
    public void js_addGroup(ContactGroup group) {
        if (group == null) {
            return;
        }
        String groupId = group.getContactGroup().getId();
        if (groupId != null) {
            contact.addGroupMembershipInfo(new GroupMembershipInfo(false, groupId));
        }
    }

    /**
     * Appends a hobby; duplicates are kept, and js_getHobbies returns them in the order they were
     * added.
     */
    public void js_addHobby(String hobby) {
        contact.addHobby(new Hobby(hobby));
    }

    public Im js_addImAddress() {
        Im im = new Im();
        if (im != null) {
            contact.addImAddress(im.getIm());
        }
        return im;
    }

    /**
     * A null argument adds nothing and returns null, so the caller can tell that nothing was
     * added.
     */
    public Im js_addImAddress(Im imAddress) {
        if (imAddress != null) {
            contact.addImAddress(imAddress.getIm());
            return imAddress;
        }
        return null;
    }

    public Im js_addImAddress(String address) {
        Im im = new Im(address);
        if (im != null) {
            contact.addImAddress(im.getIm());
        }
        return im;
    }

    public Im js_addImAddress(String address, String protocol) {
        Im im = new Im(address, protocol);
        if (im != null) {
            contact.addImAddress(im.getIm());
        }
        return im;
    }

    /**
     * The primitive flag is boxed because the Im constructor takes a Boolean.
     */
    public Im js_addImAddress(String address, String protocol, boolean isPrimary) {
        Im im = new Im(address, protocol, Boolean.valueOf(isPrimary));
        if (im != null) {
            contact.addImAddress(im.getIm());
        }
        return im;
    }

    /**
     * A null organization adds nothing and is returned as null.
     */
    public Organization js_addOrganization(Organization org) {
        if (org != null) {
            contact.addOrganization(org.getOrganization());
        }
        return org;
    }

    /**
     * Delegates with null department and title, so only the name is set.
     */
    public Organization js_addOrganization(String name) {
        return js_addOrganization(name, (String) null, (String) null);
    }

    public Organization js_addOrganization(String name, String department) {
        return js_addOrganization(name, department, (String) null);
    }

    /**
     * Every shorter overload ends here; the new Organization is added before it is returned.
     */
    public Organization js_addOrganization(String name, String department, String title) {
        Organization org = new Organization(name, department, title);
        contact.addOrganization(org.getOrganization());
        return org;
    }

    /**
     * The number must not be null; the caller's own wrapper is returned.
     */
    public PhoneNumber js_addPhoneNumber(PhoneNumber number) {
        contact.addPhoneNumber(number.getPhoneNumber());
        return number;
    }

    /**
     * Delegates with a null type and a null primary flag.
     */
    public PhoneNumber js_addPhoneNumber(String number) {
        return js_addPhoneNumber(number, (String) null, (Boolean) null);
    }

    public PhoneNumber js_addPhoneNumber(String number, String type) {
        return js_addPhoneNumber(number, type, (Boolean) null);
    }

    public PhoneNumber js_addPhoneNumber(String number, String type, Boolean isPrimary) {
        PhoneNumber phone = new PhoneNumber(number, type, isPrimary);
        contact.addPhoneNumber(phone.getPhoneNumber());
        return phone;
    }

    /**
     * A null address adds nothing and returns null.
     */
    public PostalAddress js_addPostalAddress(PostalAddress postalAddress) {
        if (postalAddress != null) {
            contact.addStructuredPostalAddress(postalAddress.getStructuredPostalAddress());
        }
        return postalAddress;
    }

    /**
     * Takes the whole address as one formatted string, unlike the street, city and postal-code
     * overloads below.
     */
    public PostalAddress js_addPostalAddress(String formattedAddress) {
        PostalAddress postalAddress = new PostalAddress(formattedAddress);
        contact.addStructuredPostalAddress(postalAddress.getStructuredPostalAddress());
        return postalAddress;
    }

    public PostalAddress js_addPostalAddress(String street, String city) {
        return js_addPostalAddress(street, city, (String) null);
    }

    /**
     * Builds a structured address from its parts; a null postal code leaves that part unset.
     */
    public PostalAddress js_addPostalAddress(String street, String city, String postalCode) {
        PostalAddress postalAddress = new PostalAddress(street, city, postalCode);
        contact.addStructuredPostalAddress(postalAddress.getStructuredPostalAddress());
        return postalAddress;
    }

    /**
     * A null key adds nothing; a null value is accepted. Repeated keys are kept side by side, not
     * merged.
     */
    public void js_addUserDefinedField(String key, String value) {
        if (key != null) {
            UserDefinedField userDefinedField = new UserDefinedField(key, value);
            contact.addUserDefinedField(userDefinedField);
        }
    }

    /**
     * The website must not be null.
     */
    public Website js_addWebsite(Website website) {
        contact.addWebsite(website.getWebsite());
        return website;
    }

    public Website js_addWebsite(String url) {
        return js_addWebsite(url, (String) null, (Boolean) null);
    }

    public Website js_addWebsite(String url, String type) {
        return js_addWebsite(url, type, (Boolean) null);
    }

    /**
     * Every shorter overload ends here, with null for any type or primary flag it was not given.
     */
    public Website js_addWebsite(String url, String type, Boolean isPrimary) {
        Website w = new Website(url, type, isPrimary);
        contact.addWebsite(w.getWebsite());
        return w;
    }

    /**
     * Empties the entry's list in place; nothing is sent to the server here.
     */
    public void js_clearEmailAddresses() {
        contact.getEmailAddresses().clear();
    }

    public void js_clearGroups() {
        contact.getGroupMembershipInfos().clear();
    }

    public void js_clearImAddresses() {
        contact.getImAddresses().clear();
    }

    public void js_clearOrganizations() {
        contact.getOrganizations().clear();
    }

    public void js_clearPhoneNumbers() {
        contact.getPhoneNumbers().clear();
    }

    /**
     * Sends a DELETE to the photo link's href, with the link's etag. It returns true only when the
     * delete completes without an exception; a bad URL or a service or IO failure is reported and
     * gives false.
     */
    public boolean js_clearPhoto() {
        Link photoLink = contact.getContactPhotoLink();
        // A contact that was never saved has no photo link and no photo.
        if (photoLink == null) return false;
        try {
            URL photoUrl = new URL(photoLink.getHref());
            this.contactService.getService().delete(photoUrl, photoLink.getEtag());
            return true;
        } catch (MalformedURLException e) {
            Google2Provider.handleError(e);
        } catch (IOException e) {
            Google2Provider.handleError(e);
        } catch (ServiceException e) {
            Google2Provider.handleError(e);
        }
        return false;
    }

    public void js_clearPostalAddresses() {
        contact.getStructuredPostalAddresses().clear();
    }

    public void js_clearUserDefinedFields() {
        contact.getUserDefinedFields().clear();
    }

    public void js_clearWebsites() {
        contact.getWebsites().clear();
    }

    /**
     * Returns null when the name part is absent; the other name getters follow the same pattern.
     */
    public String js_getAdditionalName() {
        if (this.contactName != null && this.contactName.getAdditionalName() != null) {
            return this.contactName.getAdditionalName().getValue();
        }
        return null;
    }

    public String js_getBillingInformation() {
        if (contact.getBillingInformation() == null) {
            return null;
        }
        return contact.getBillingInformation().getValue();
    }

    /**
     * Returns a Date only for a full birthday. "1985-05-17" parses to midnight of that day in the
     * default time zone, while a year-less "--05-17" gives null. A value the format cannot parse
     * also gives null, since the ParseException is swallowed.
     */
    public Date js_getBirthday() {
        Birthday bday = contact.getBirthday();
        if (bday == null) {
            return null;
        }
        String bdayValue = bday.getValue();
        if (bdayValue.startsWith("--")) {
            return null;
        }
        try {
            return bdayFormat.parse(bdayValue);
        } catch (ParseException e) {

        }
        return null;
    }

    /**
     * Splitting on "-" tells the two forms apart. "--05-17" splits into "", "", "05", "17" (four
     * parts, so the day is at index 3), and "1985-05-17" into three parts (day at index 2). Any
     * other count gives null. A part that is not a number throws NumberFormatException.
     */
    public Number js_getBirthdayDay() {
        Birthday b = contact.getBirthday();
        if (b == null) {
            return null;
        }
        String bdayValue = b.getValue();
        String bdayValues[] = bdayValue.split("-");
        if (bdayValues != null && bdayValues.length == 4) { // --MM-DD
            return new Integer(bdayValues[3]);
        } else if (bdayValues != null && bdayValues.length == 3) { // YYYY-MM-DD
            return new Integer(bdayValues[2]);
        }
        return null;
    }

    /**
     * Uses the same split as js_getBirthdayDay. The month is at index 2 for "--05-17" and at index
     * 1 for "1985-05-17".
     */
    public Number js_getBirthdayMonth() {
        Birthday b = contact.getBirthday();
        if (b == null) {
            return null;
        }
        String bdayValue = b.getValue();
        System.out.println(bdayValue);
        String bdayValues[] = bdayValue.split("-");
        if (bdayValues != null && bdayValues.length == 4) { // --MM-DD
            return new Integer(bdayValues[2]);
        } else if (bdayValues != null && bdayValues.length == 3) { // YYYY-MM-DD
            return new Integer(bdayValues[1]);
        }
        return null;
    }

    /**
     * Reports whether the entry carries the deleted marker; only the server sets this.
     */
    public boolean js_getDeleted() {
        return contact.hasDeleted();
    }

    /**
     * Builds one Email wrapper per address, in entry order; an entry without addresses gives an
     * empty array, never null.
     */
    public Email[] js_getEmailAddresses() {
        List<com.google.gdata.data.extensions.Email> emailList = contact.getEmailAddresses();
        ArrayList<Email> result = new ArrayList<Email>();
        Iterator<com.google.gdata.data.extensions.Email> iterator = emailList.iterator();
        while (iterator.hasNext()) {
            com.google.gdata.data.extensions.Email email = iterator.next();
            result.add(new Email(email));
        }

        return result.toArray(new Email[result.size()]);
    }

    /**
     * Each result is built from the property's name and value; no properties gives an empty array.
     */
    public ExtendedProperty[] js_getExtendedProperties() {
        ArrayList<ExtendedProperty> result = new ArrayList<ExtendedProperty>();
        for (com.google.gdata.data.extensions.ExtendedProperty xProperty : contact.getExtendedProperties()) {
            result.add(new ExtendedProperty(xProperty.getName(), xProperty.getValue()));
        }
        return result.toArray(new ExtendedProperty[result.size()]);
    }

    public String js_getFamilyName() {
        if (this.contactName != null && this.contactName.getFamilyName() != null) {
            return this.contactName.getFamilyName().getValue();
        }
        return null;
    }

    public String js_getFullName() {
        if (this.contactName != null && this.contactName.getFullName() != null) {
            return this.contactName.getFullName().getValue();
        }
        return null;
    }

    /**
     * Maps the enum to lower-case text; an absent gender or any other value gives null.
     */
    public String js_getGender() {
        if (contact.getGender() == null) {
            return null;
        }
        if (contact.getGender().getValue() == Gender.Value.FEMALE) {
            return "female";
        } else if (contact.getGender().getValue() == Gender.Value.MALE) {
            return "male";
        }
        return null;
    }

    public String js_getGivenName() {
        if (this.contactName != null && this.contactName.getGivenName() != null) {
            return this.contactName.getGivenName().getValue();
        }
        return null;
    }

    /**
     * Needs a service and at least one membership, or it returns null rather than an empty array.
     * It fetches the groups feed once, maps each group id to its entry, and keeps only the
     * memberships whose href is one of those ids. A membership to a group not in the fetched feed
     * is silently dropped.
     */
    public ContactGroup[] js_getGroups() {
        if (contactService != null) {
            List<GroupMembershipInfo> groups = contact.getGroupMembershipInfos();
            if (groups.size() > 0) {
                try {
                    URL feedUrl = new URL(this.contactService.groupsUrl);
                    ContactGroupFeed resultFeed = this.contactService.getService().getFeed(feedUrl, ContactGroupFeed.class);
                    // Keyed by group id so that each membership is looked up directly instead of
                    // scanning the feed again.
                    HashMap<String, ContactGroupEntry> allGroups = new HashMap<String, ContactGroupEntry>();
                    for (int i = 0; i < resultFeed.getEntries().size(); i++) {
                        ContactGroupEntry groupEntry = resultFeed.getEntries().get(i);
                        allGroups.put(groupEntry.getId(), groupEntry);
                    }
                    ArrayList<ContactGroup> result = new ArrayList<ContactGroup>();
                    for (GroupMembershipInfo groupMembershipInfo : groups) {
                        if (allGroups.containsKey(groupMembershipInfo.getHref())) {
                            result.add(new ContactGroup(allGroups.get(groupMembershipInfo.getHref()), this.contactService));
                        }
                    }
                    return result.toArray(new ContactGroup[result.size()]);
                } catch (MalformedURLException e) {
                    Google2Provider.handleError(e);
                } catch (IOException e) {
                    Google2Provider.handleError(e);
                } catch (ServiceException e) {
                    Google2Provider.handleError(e);
                }
            }
        }
        return null;
    }

    /**
     * True when a birthday is present in either form, even where js_getBirthday returns null.
     */
    public boolean js_getHasBirthday() {
        return contact.hasBirthday();
    }

    /**
     * Returns the hobby texts in entry order; none gives an empty array.
     */
    public String[] js_getHobbies() {
        List<Hobby> h = contact.getHobbies();
        ArrayList<String> result = new ArrayList<String>();
        for (Hobby hobby : h) {
            result.add(hobby.getValue());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns the text after the last "/" of the entry id; for example, "a/b/xyz" gives "xyz". An
     * id without "/" is returned whole, because lastIndexOf gives -1 and the substring starts at
     * 0.
     */
    public String js_getId() {
        if (contact.getId() == null) {
            return null;
        }
        return contact.getId().substring(contact.getId().lastIndexOf("/") + 1);
    }

    /**
     * Wraps each IM address of the entry in order; none gives an empty array.
     */
    public Im[] js_getImAddresses() {
        List<com.google.gdata.data.extensions.Im> ims = contact.getImAddresses();
        ArrayList<Im> result = new ArrayList<Im>();
        for (com.google.gdata.data.extensions.Im im : ims) {
            result.add(new Im(im));
        }
        return result.toArray(new Im[result.size()]);
    }

    /**
     * Converts the entry's updated timestamp with the shared ContactService helper.
     */
    public Date js_getLastModified() {
        return ContactService.createDateFromDateTime(contact.getUpdated());
    }

    public String js_getNamePrefix() {
        if (this.contactName != null && this.contactName.getNamePrefix() != null) {
            return this.contactName.getNamePrefix().getValue();
        }
        return null;
    }

    public String js_getNameSuffix() {
        if (this.contactName != null && this.contactName.getNameSuffix() != null) {
            return this.contactName.getNameSuffix().getValue();
        }
        return null;
    }

    public String js_getOccupation() {
        if (contact.getOccupation() == null) {
            return null;
        }
        return contact.getOccupation().getValue();
    }

    /**
     * The names come in the same order and number as js_getOrganizations, so index i refers to the
     * same organization in both.
     */
    public String[] js_getOrganizationNames() {
        ArrayList<String> result = new ArrayList<String>();
        for (com.google.gdata.data.extensions.Organization organization : contact.getOrganizations()) {
            // An organization without a name keeps its place as null.
            result.add(organization.hasOrgName() ? organization.getOrgName().getValue() : null);
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Wraps each organization of the entry in order; none gives an empty array.
     */
    public Organization[] js_getOrganizations() {
        ArrayList<Organization> result = new ArrayList<Organization>();
        for (com.google.gdata.data.extensions.Organization organization : contact.getOrganizations()) {
            result.add(new Organization(organization));
        }
        return result.toArray(new Organization[result.size()]);
    }

    public PhoneNumber[] js_getPhoneNumbers() {
        ArrayList<PhoneNumber> result = new ArrayList<PhoneNumber>();
        for (com.google.gdata.data.extensions.PhoneNumber phoneNumber : contact.getPhoneNumbers()) {
            result.add(new PhoneNumber(phoneNumber));
        }
        return result.toArray(new PhoneNumber[result.size()]);
    }

    /**
     * Needs a service and a photo link, or it returns null. It issues a query request on the link
     * and copies the response into memory in 4096-byte chunks until read returns -1. It ends the
     * request and returns the bytes. Any failure is reported and gives null.
     */
    public byte[] js_getPhoto() {
        Link photoLink = contact.getContactPhotoLink();
        if (this.contactService != null && photoLink != null) {
            try {
                Service.GDataRequest request = this.contactService.getService().createLinkQueryRequest(photoLink);
                request.execute();
                InputStream in = request.getResponseStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read = 0;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // The request is ended only after the whole body has been copied, since the stream
                // belongs to it.
                request.end();
                return out.toByteArray();
            } catch (IOException e) {
                Google2Provider.handleError(e);
            } catch (ResourceNotFoundException e) {
                Google2Provider.handleError(e);
            } catch (ServiceException e) {
                Google2Provider.handleError(e);
            }
        }
        return null;
    }

    /**
     * Wraps each structured postal address in order; none gives an empty array.
     */
    public PostalAddress[] js_getPostalAddresses() {
        ArrayList<PostalAddress> result = new ArrayList<PostalAddress>();
        for (StructuredPostalAddress structuredPostalAddress : contact.getStructuredPostalAddresses()) {
            result.add(new PostalAddress(structuredPostalAddress));
        }
        return result.toArray(new PostalAddress[result.size()]);
    }

    /**
     * Returns one two-element array per field, key first and value second; the value may be null.
     */
    public String[][] js_getUserDefinedFields() {
        List<UserDefinedField> userDefinedFields = contact.getUserDefinedFields();
        ArrayList<String[]> result = new ArrayList<String[]>();
        for (UserDefinedField userDefinedField : userDefinedFields) {
            result.add(new String[] { userDefinedField.getKey(), userDefinedField.getValue() });
        }
        return result.toArray(new String[result.size()][]);
    }

    /**
     * Wraps each website of the entry in order; none gives an empty array.
     */
    public Website[] js_getWebsites() {
        ArrayList<Website> result = new ArrayList<Website>();
        for (com.google.gdata.data.contacts.Website website : contact.getWebsites()) {
            result.add(new Website(website));
        }
        return result.toArray(new Website[result.size()]);
    }

    /**
     * Removes every membership whose href equals the group's id, duplicates included. Removing
     * through the iterator avoids the ConcurrentModificationException that removing from the list
     * inside the loop would raise. The group must not be null when memberships exist.
     */
    public void js_removeGroup(ContactGroup group) {
        List<GroupMembershipInfo> groups = contact.getGroupMembershipInfos();
        if (groups.size() > 0) {
            Iterator<GroupMembershipInfo> iterator = groups.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getHref().equals(group.getContactGroup().getId())) {
                    iterator.remove();
                }
            }
        } else
            return;
    }

    /**
     * Null clears only this part of the shared Name; any other value sets it and attaches the Name
     * to the entry. The other name setters work the same way.
     */
    public void js_setAdditionalName(String additionalName) {
        if (additionalName == null) {
            this.contactName.setAdditionalName(null);
            return;
        }
        // The second constructor argument is left null; only the text is set.
        this.contactName.setAdditionalName(new AdditionalName(additionalName, null));
        contact.setName(this.contactName);
    }

    /**
     * Null removes billing information; any other text replaces it.
     */
    public void js_setBillingInformation(String billingInformation) {
        if (billingInformation == null) {
            contact.setBillingInformation(null);
            return;
        }
        contact.setBillingInformation(new BillingInformation(billingInformation));
    }

    /**
     * Keeps only the calendar date as "yyyy-MM-dd" in the default time zone and drops the time of
     * day; null removes the birthday.
     */
    public void js_setBirthday(Date birthday) {
        if (birthday == null) {
            contact.setBirthday(null);
            return;
        }
        String bdayText = bdayFormat.format(birthday);
        Birthday bday = new Birthday(bdayText);
        contact.setBirthday(bday);
    }

    /**
     * Without a year the birthday is stored in the year-less form.
     */
    public void js_setBirthdayFromValues(Number month, Number day) {
        js_setBirthdayFromValues(month, day, null);
    }

    /**
     * A missing part stays -1. A missing month or day is still set, and the lenient Calendar moves
     * it into an earlier month rather than failing.
     */
    public void js_setBirthdayFromValues(Number month, Number day, Number year) {
        int y = -1;
        int m = -1;
        int d = -1;
        if (year != null) {
            y = year.intValue();
        }
        if (month != null) {
            m = month.intValue();
        }
        if (day != null) {
            d = day.intValue();
        }

        // The calendar starts at the current moment; only month, day and, if given, year are
        // overwritten before formatting.
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero and the month passed in from one. For example, month 5,
        // day 17 gives "--05-17", or "1985-05-17" when the year is 1985.
        c.set(Calendar.MONTH, m - 1);
        c.set(Calendar.DATE, d);
        String bdayText = null;
        // A year of -1 passed in explicitly is treated the same as no year at all.
        if (y != -1) {
            c.set(Calendar.YEAR, y);
            Date date = new Date(c.getTimeInMillis());
            bdayText = bdayFormat.format(date);
        } else {
            Date date = new Date(c.getTimeInMillis());
            bdayText = bdayFormatNoYear.format(date);
        }
        Birthday bday = new Birthday(bdayText);
        contact.setBirthday(bday);
    }

    @SuppressWarnings("unused")
    public void js_setDeleted(boolean b) {

    }

    public void js_setFamilyName(String familyName) {
        if (familyName == null) {
            this.contactName.setFamilyName(null);
            return;
        }
        this.contactName.setFamilyName(new FamilyName(familyName, null));
        contact.setName(this.contactName);
    }

    public void js_setFullName(String fullName) {
        if (fullName == null) {
            this.contactName.setFullName(null);
            return;
        }
        this.contactName.setFullName(new FullName(fullName, null));
        contact.setName(this.contactName);
    }

    /**
     * Compares without regard to case. Null clears the gender, and any text other than male or
     * female leaves the current value unchanged.
     */
    public void js_setGender(String gender) {
        if (gender == null) {
            contact.setGender(null);
            return;
        }
        if (gender.equalsIgnoreCase("male")) {
            contact.setGender(new Gender(Gender.Value.MALE));
        } else if (gender.equalsIgnoreCase("female")) {
            contact.setGender(new Gender(Gender.Value.FEMALE));
        }
    }

    public void js_setGivenName(String givenName) {
        if (givenName == null) {
            this.contactName.setGivenName(null);
            return;
        }
        this.contactName.setGivenName(new GivenName(givenName, null));
        contact.setName(this.contactName);
    }

    @SuppressWarnings("unused")
    public void js_setHasBirthday(boolean b) {

    }

    /**
     * NamePrefix and NameSuffix take only the text, unlike the other name parts.
     */
    public void js_setNamePrefix(String namePrefix) {
        if (namePrefix == null) {
            this.contactName.setNamePrefix(null);
            return;
        }
        this.contactName.setNamePrefix(new NamePrefix(namePrefix));
        contact.setName(this.contactName);
    }

    public void js_setNameSuffix(String nameSuffix) {
        if (nameSuffix == null) {
            this.contactName.setNameSuffix(null);
            return;
        }
        this.contactName.setNameSuffix(new NameSuffix(nameSuffix));
        contact.setName(this.contactName);
    }

    /**
     * An empty string clears the occupation, just as null does.
     */
    public void js_setOccupation(String occupation) {
        if (occupation == null || occupation.equals("")) {
            contact.setOccupation(null);
            return;
        }
        contact.setOccupation(new Occupation(occupation));
    }

    /**
     * A null content type falls back to jpeg in setPhoto.
     */
    public boolean js_setPhoto(byte[] data) {
        return js_setPhoto(data, null);
    }

    public boolean js_setPhoto(byte[] data, String contentType) {
        return setPhoto(data, contentType);
    }

    public boolean js_setPhoto(JSFile file) {
        return js_setPhoto(file, null);
    }

    /**
     * A null file clears the photo instead. The file is read into an array sized to its length and
     * then uploaded. File errors are swallowed here, not reported, and give false.
     */
    public boolean js_setPhoto(JSFile file, String contentType) {
        if (file == null) {
            return js_clearPhoto();
        }
        File f = file.getFile();
        byte[] data = new byte[(int) f.length()];
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            is.read(data);
            is.close();
            return setPhoto(data, contentType);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    public boolean js_setPhoto(String location) {
        return js_setPhoto(location, null);
    }

    /**
     * A null location clears the photo. Only locations that begin with "http" or "media", in any
     * case, are fetched; "HTTPS" also matches, since it begins with "http". Any other location
     * returns false and sends nothing.
     */
    public boolean js_setPhoto(String location, String contentType) {
        if (location == null) {
            return js_clearPhoto();
        }
        if (location.regionMatches(true, 0, "http", 0, 4) || location.regionMatches(true, 0, "media", 0, 5)) {
            try {
                URL url = new URL(location);
                URLConnection conn = url.openConnection();
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                // The whole stream is read, whether or not a Content-Length header came with it.
                byte[] data = bis.readAllBytes();
                bis.close();
                // The downloaded bytes go through the same upload path as the byte-array and file
                // overloads.
                return setPhoto(data, contentType);
            } catch (MalformedURLException e) {
                Google2Provider.handleError(e);
            } catch (IOException e) {
                Google2Provider.handleError(e);
            }
        }
        return false;
    }

    /**
     * Shows the entry's title, so a title of "Sales" gives "[Contact:  Sales]", with two spaces.
     * contactName is never null in this class, so the title alone picks between that and "noname".
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[Contact: ");

        if (this.contactName != null && contact.getTitle() != null) {
            sb.append(" " + contact.getTitle().getPlainText());
        } else {
            sb.append(" noname");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Null data clears the photo instead. A null type or "jpg" becomes "jpeg" and any other type
     * is lower-cased, so "PNG" is sent as "image/png". An UPDATE request to the photo link carries
     * the link's etag and the raw bytes. It returns true when execute completes, and reports any
     * failure and returns false.
     */
    private boolean setPhoto(byte[] photoData, String contentType) {
        if (photoData == null) {
            return js_clearPhoto();
        }
        if (contentType == null) {
            contentType = "jpeg";
        } else {
            if (contentType.equalsIgnoreCase("jpg")) {
                contentType = "jpeg";
            } else {
                contentType = contentType.toLowerCase();
            }
        }
        Link photoLink = contact.getContactPhotoLink();
        // A contact that was never saved has no photo link to upload to.
        if (photoLink == null) return false;
        try {
            URL photoUrl = new URL(photoLink.getHref());
            Service.GDataRequest request = this.contactService.getService().createRequest(Service.GDataRequest.RequestType.UPDATE,
                photoUrl, new ContentType("image/" + contentType));
            if (contact.getContactPhotoLink() != null) {
                // The etag is taken from the photo link read from this entry.
                request.setEtag(photoLink.getEtag());
            }
            // The body has to be written before execute sends the request.
            OutputStream requestStream = request.getRequestStream();
            requestStream.write(photoData);
            request.execute();
            return true;
        } catch (MalformedURLException e) {
            Google2Provider.handleError(e);
        } catch (IOException e) {
            Google2Provider.handleError(e);
        } catch (ServiceException e) {
            Google2Provider.handleError(e);
        }
        return false;
    }

    /**
     * Returns the wrapped entry itself, not a copy, so changes made through it appear in this
     * object's getters.
     */
    protected ContactEntry getContact() {
        return this.contact;
    }

}
