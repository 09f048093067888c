package de.velnetro.plugin.google2;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

/**
 * Wrapper object for a contact's website.
 *
 */
@ServoyDocumented(scriptingName = "Website")
public class Website implements IScriptable, IJavaScriptType
{
	private com.google.gdata.data.contacts.Website website;

	public Website()
	{
		// Goes through the full constructor, so the default type is OTHER with no URL.
		this(null, null, null);
	}

	public Website(final com.google.gdata.data.contacts.Website website)
	{
		// Wraps the given object directly, so changes made here also change it.
		this.website = website;
	}

	public Website(final String url)
	{
		this(url, null, null);
	}

	public Website(final String url, final String type)
	{
		this(url, type, null);
	}

	public Website(final String url, final String type, final Boolean isPrimary)
	{
		com.google.gdata.data.contacts.Website website = new com.google.gdata.data.contacts.Website();
		if (url != null) website.setHref(url);
		// valueOf needs an enum constant name, so a type as "blog" is taken in upper case; other
		// values throw IllegalArgumentException.
		if (type != null) website.setRel(com.google.gdata.data.contacts.Website.Rel.valueOf(type.toUpperCase()));
		else website.setRel(com.google.gdata.data.contacts.Website.Rel.OTHER);
		// A null isPrimary leaves the primary flag unset.
		if (isPrimary != null) website.setPrimary(isPrimary.booleanValue());
		this.website = website;
	}

	public boolean isDeprecated(final String method)
	{
		return false;
	}

	public boolean js_getIsPrimary()
	{
		// An unset primary flag is false.
		return Boolean.TRUE.equals(this.website.getPrimary());
	}

	/**
	 * Returns the label of the website.
	 * 
	 * @sampleas js_getLabel()
	 * @return The label of the website. Or null, if the type of the Website object is a predefined value.
	 *         If that is the case, getType must be called to retrieve the value.
	 */
	public String js_getLabel()
	{
		return this.website.getLabel();
	}

	/**
	 * Returns the type of the website.
	 * 
	 * @sampleas js_getType()
	 * @return The type of the website. The value can be one of the following: blog, FTP, home, home_page, profile, OTHER.
	 */
	public String js_getType()
	{
		// A website with a custom label has no type.
		return this.website.getRel() == null ? null : this.website.getRel().toString();
	}

	/**
	 * Returns the URL of the website.
	 * 
	 * @sampleas js_getURL()
	 * @return The URL of the website.
	 */
	public String js_getURL()
	{
		return this.website.getHref();
	}

	/**
	 * Sets whether the website is the primary one to use.
	 * 
	 * @sampleas js_setIsPrimary(boolean)
	 * 
	 * @param isPrimary indicates if this is the primary website. Should be true if yes.
	 */
	public void js_setIsPrimary(final boolean isPrimary)
	{
		this.website.setPrimary(isPrimary);
	}

	/**
	 * Sets the label of the custom website type.
	 * 
	 * @sampleas js_setLabel(String)
	 * 
	 * @param label the label of the custom website type.
	 */
	public void js_setLabel(final String label)
	{
		// A null label leaves the type unchanged.
		if (label == null)
		{
			this.website.setLabel(null);
			return;
		}

		// A custom label replaces the predefined type, so the two are never set together here.
		this.website.setRel(null);
		this.website.setLabel(label);
	}

	/**
	 * Sets the type of the website object.<br>
	 * Valid predefined values for that are:
	 * <ul>
	 * <li>blog</li>
	 * <li>ftp</li>
	 * <li>home</li>
	 * <li>home_page</li>
	 * <li>profile</li>
	 * </ul>
	 * This parameter can also be set to null if a custom type is used.
	 * In that case, setLabel must be called to set the value of the custom website type.
	 * 
	 * @sampleas js_setType(String)
	 * 
	 * @param type the type of the website object.
	 */
	public void js_setType(final String type)
	{
		if (type == null)
		{
			// no type? label is used.
			this.website.setRel(null);
		}
		else
		{
			// Setting a predefined type clears the custom label; an invalid name throws before the
			// label is cleared.
			this.website.setRel(com.google.gdata.data.contacts.Website.Rel.valueOf(type.toUpperCase()));
			this.website.setLabel(null);
		}
	}

	/**
	 * Sets the URL of the website.
	 * 
	 * @sampleas js_setURL(String)
	 * 
	 * @param uri The URL of the website.
	 */
	public void js_setURL(final String uri)
	{
		if (uri == null)
		{
			this.website.setHref(null);
			return;
		}

		this.website.setHref(uri);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[Website: ");
		sb.append(this.website.getHref() != null ? this.website.getHref() : "no URL set");
		sb.append("]");
		return sb.toString();
	}

	/*
	 * _____________________________________________________________ Methods for internal use only
	 */

	protected com.google.gdata.data.contacts.Website getWebsite()
	{
		return this.website;
	}
}
