package de.velnetro.plugin.google2;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

@ServoyDocumented(scriptingName = "PhoneNumber")
public class PhoneNumber implements IScriptable, IJavaScriptType {
	
	/**
	 * The wrapping constructor may store null; every accessor then throws.
	 */
	private com.google.gdata.data.extensions.PhoneNumber phoneNumber;

	/**
	 * Constructs a new Phone Number object with no number,
	 * no type and no primary value set.
	 */
	public PhoneNumber() {
		this(null, null, null);
	}

	/**
	 * This constructor creates a new PhoneNumber object using the specified
	 * PhoneNumber object.
	 * @param number
	 */
	public PhoneNumber(com.google.gdata.data.extensions.PhoneNumber number) {
		phoneNumber = number;
	}

	/**
	 * This constructor creates a new PhoneNumber with the
	 * specified number with type set to "work".
	 * @param number
	 */
	public PhoneNumber(String number) {
		// The type passed here is the full work rel URI, not the short word "work".
		this(number, "http://schemas.google.com/g/2005#work", null);
	}

	/**
	 * This constructor creates a new PhoneNumber with the
	 * specified number and type.
	 * @param number The phone number to set
	 * @param type The type of the phone number
	 */
	public PhoneNumber(String number, String type) {
		this(number, type, null);
	}

	/**
	 * This constructor creates a new PhoneNumber with the
	 * specified number and type, with primary set to the
	 * specified value.
	 * @param number The phone number to set
	 * @param type The type of the phone number
	 * @param isPrimary The primary property
	 */
	public PhoneNumber(String number, String type, Boolean isPrimary) {
		com.google.gdata.data.extensions.PhoneNumber phoneNumber = new com.google.gdata.data.extensions.PhoneNumber();
		if (number != null) phoneNumber.setPhoneNumber(number);
		// The type is stored as the rel without any mapping, so callers must pass a full rel URI.
		if (type != null) phoneNumber.setRel(type);
		if (isPrimary != null) phoneNumber.setPrimary(isPrimary);
		this.phoneNumber = phoneNumber;
	}
	
	/**
	 * This method returns true if this PhoneNumber is marked as primary,
	 * or false if not.
	 * @return boolean
	 * @see setIsPrimary
	 */
	public boolean js_getIsPrimary() {
		// This returns the attribute as the library reports it, with no has-check, unlike
		// Organization and PostalAddress.
		return phoneNumber.getPrimary();
	}
	
	/**
	 * This method returns the label of the PhoneNumber, or null
	 * if it has no label.
	 * @return String
	 * @see setLabel
	 */
	public String js_getLabel() {
		return phoneNumber.getLabel();
	}
	
	/**
	 * This method returns the number of the PhoneNumber.
	 * @return String
	 * @see setNumber
	 */
	public String js_getNumber() {
		return phoneNumber.getPhoneNumber();
	}
	
	/**
	 * This method returns the type of the PhoneNumber, if one is set.
	 * @return String
	 * @see setType
	 */
	public String js_getType() {
		return phoneNumber.getRel();
	}
	
	/**
	 * This method returns the URI of the PhoneNumber.
	 * @return String
	 * @see setURI
	 */
	public String js_getURI() {
		return phoneNumber.getUri();
	}

	/**
	 * This sets the primary property to the specified value.
	 * @param isPrimary
	 * @see getIsPrimary
	 */
	public void js_setIsPrimary(boolean isPrimary) {
		phoneNumber.setPrimary(isPrimary);
	}
	
	/**
	 * This method sets the label value of this PhoneNumber.
	 * @param label
	 * @see getLabel
	 */
	public void js_setLabel(String label) {
		if( label == null ) {
			phoneNumber.setLabel(null);
			return;
		} else {
			// A non-null label clears the rel, the same as in the other contact wrappers.
			phoneNumber.setRel(null);
			phoneNumber.setLabel(label);
		}
	}

	/**
	 * This method sets the phone number.
	 * @param number
	 * @see getNumber
	 */
	public void js_setNumber(String number) {
		if( number == null ) {
			phoneNumber.setPhoneNumber(null);
			return;
		}

		phoneNumber.setPhoneNumber(number);
	}

	/**
	 * This method sets the type of the phone number and removes any label.
	 * @param type The type of the phone number
	 * @see getType
	 */
	public void js_setType(String type) {
		// Null is ignored. Any other value clears the label and is stored as the rel exactly as
		// given.
		if( type == null ) {
			return;
		}

		// unset label
		phoneNumber.setLabel(null);

		phoneNumber.setRel(type);
	}

	/**
	 * This method sets the URI of the PhoneNumber.
	 * @param uri
	 * @see getURI
	 */
	public void js_setURI(String uri) {
		if( uri == null ) {
			phoneNumber.setUri(null);
			return;
		}

		phoneNumber.setUri(uri);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[PhoneNumber: ");
		// Falls back to "no number set" so that toString never prints null for the number.
		sb.append(phoneNumber.getPhoneNumber() != null ? phoneNumber.getPhoneNumber() : "no number set");
		sb.append("]");

		return sb.toString();
	}

	/**
	 * This method returns the internal google phone number representation.
	 * @return the google phone number
	 */
	protected com.google.gdata.data.extensions.PhoneNumber getPhoneNumber() {
		return phoneNumber;
	}
}
