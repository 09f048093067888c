package de.velnetro.plugin.google2;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

@ServoyDocumented(scriptingName = "Email")
public class Email implements IScriptable, IJavaScriptType
{
	private com.google.gdata.data.extensions.Email email;


	/**
	 * Creates a new Email object.
	 */
	public Email()
	{
		email = new com.google.gdata.data.extensions.Email();
	}


	public Email(com.google.gdata.data.extensions.Email email)
	{
		this.email = email;
	}

	public Email(String address) {
		this.email = new com.google.gdata.data.extensions.Email();
		email.setAddress(address);
		// New emails built from an address default to the work type.
		email.setRel("http://schemas.google.com/g/2005#work");
	}

	public Email(String address, String displayName) {
		this.email = new com.google.gdata.data.extensions.Email();
		email.setAddress(address);
		email.setDisplayName(displayName);
		email.setRel("http://schemas.google.com/g/2005#work");
	}

	/**
	 * Returning null supplies no parameter names for any scripted method.
	 */
	public String[] getParameterNames(String methodName)
	{
		return null;
	}

	/**
	 * Returns the address for this email as a String.
	 * 
	 * @return the address for this email as a String.
	 */
	public String js_getAddress()
	{
		return email.getAddress();
	}

	/**
	 * Returns the display name for this email as a String.
	 * 
	 * @return the display name for this email as a String.
	 */
	public String js_getDisplayName()
	{
		return email.getDisplayName();
	}

	/**
	 * Returns true if this is the primary email address.
	 * 
	 * @return true if this is the primary email address, false otherwise.
	 */
	public boolean js_getIsPrimary()
	{
		// This unboxes the stored primary flag, so an email whose flag was never set may fail
		// here.
		return email.getPrimary();
	}

	/**
	 * Returns the label for this email as a String.
	 * 
	 * @return the custom type label assigned to the email address.
	 */
	public String js_getLabel()
	{
		return email.getLabel();
	}

	/**
	 * Returns the type for this email as a String.
	 * 
	 * @return the type for this email as a String.
	 */
	public String js_getType()
	{
		return email.getRel();
	}

	/**
	 * Sets the address for this email.
	 * 
	 * @param address
	 *            the address for this email.
	 */
	public void js_setAddress(String address)
	{
		if (address == null)
		{
			email.setAddress(null);
			return;
		}
		email.setAddress(address);
	}

	/**
	 * Sets the display name for this email.
	 * 
	 * @param displayName
	 *            the display name for this email.
	 */
	public void js_setDisplayName(String displayName)
	{
		if (displayName == null)
		{
			email.setDisplayName(null);
			return;
		}
		email.setDisplayName(displayName);
	}

	/**
	 * Sets whether the email is the primary email.
	 * 
	 * @param isPrimary
	 *            Marks the email as the primary email address.
	 */
	public void js_setIsPrimary(boolean isPrimary)
	{
		email.setPrimary(isPrimary);
	}

	/**
	 * Sets the custom label for the email.
	 * 
	 * @param label
	 *            the new custom label.
	 */
	public void js_setLabel(String label)
	{
		// Clearing the label leaves the type as it is, so the email may end up with neither set.
		if (label == null)
		{
			email.setLabel(null);
			return;
		}
		// A custom label and a type are kept mutually exclusive: setting a label clears the type,
		// and setJs_setType clears the label in turn.
		email.setRel(null);
		email.setLabel(label);
	}

	/**
	 * Sets the email type.
	 * 
	 * @param type
	 *            the email type.
	 */
	public void js_setType(String type)
	{
		// A null type is ignored entirely, so the current type and label are both kept.
		if (type == null)
		{
			return;
		}
		// The label is cleared first so that only the new type stands.
		email.setLabel(null);
		email.setRel(type);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[Email: ");
		sb.append(email.getAddress() != null ? email.getAddress() : "no address set");
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Gives the wrapped gdata object itself, so changes made through it show up in this Email.
	 */
	protected com.google.gdata.data.extensions.Email getEmail()
	{
		return email;
	}
}
