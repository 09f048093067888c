package de.velnetro.plugin.google2;

import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.util.Date;

/**
 * A contact group.
 * 
 */
@ServoyDocumented(scriptingName = "ContactGroup")
@SuppressWarnings("nls")
public class ContactGroup implements IScriptable, IJavaScriptType
{
	private ContactGroupEntry group;
	private ContactService service;
	
	public ContactGroup()
	{
	}
	
	public ContactGroup(ContactGroupEntry group, ContactService service)
	{
		this.group = group;
		this.service = service;
	}
	
	/**
	 * Returns all contacts, which belong to the group.
	 * 
	 * Is the same as getContacts(false).
	 */
	public Contact[] js_getContacts()
	{
		return service.js_getContactsInGroup(this, Boolean.FALSE);
	}
	
	/**
	 * Returns contacts, which belong to the group.
	 * 
	 * When includeDeleted is true, deleted contacts are also returned.
	 */
	public Contact[] js_getContacts(Boolean includeDeleted)
	{
		return service.js_getContactsInGroup(this, includeDeleted);
	}
	
	/**
	 * Id of this object.
	 */
	public String js_getId()
	{
		// Returns only the text after the last "/", for example ".../groups/abc" gives "abc". An
		// id with no slash is returned whole, because lastIndexOf gives -1 and the substring
		// starts at 0.
		if (group.getId() != null) return group.getId().substring(group.getId().lastIndexOf("/") + 1);
		return null;
	}
	
	/**
	 * This group is a system group.
	 */
	public boolean js_getIsSystemGroup()
	{
		return group.hasSystemGroup();
	}
	
	/**
	 * Last modification date.
	 */
	public Date js_getLastModified()
	{
		if (group.getUpdated() == null) return null;
		// getValue() is milliseconds since the epoch, which is what Date expects.
		return new Date(group.getUpdated().getValue());
	}
	
	/**
	 * Group title.
	 */
	public String js_getTitle()
	{
		if (group.getTitle() == null) return null;
		return group.getTitle().getPlainText();
	}
	
	/**
	 * The setter is a no-op, so the system-group flag can be read from scripts but not changed.
	 */
	public void js_setIsSystemGroup(boolean isSystemGroup)
	{
		// do nothing
	}
	
	public void js_setTitle(String title)
	{
		// Passing null removes the title instead of setting empty text.
		if (title == null) group.setTitle(null);
		else group.setTitle(new PlainTextConstruct(title));
	}
	
	@Override
	public String toString()
	{
		return "[ContactGroup: " + js_getTitle() + "]";
	}

	protected ContactGroupEntry getContactGroup()
	{
		return group;
	}
}
