package de.velnetro.plugin.google2;

import com.google.gdata.data.extensions.City;
import com.google.gdata.data.extensions.Country;
import com.google.gdata.data.extensions.FormattedAddress;
import com.google.gdata.data.extensions.Neighborhood;
import com.google.gdata.data.extensions.PoBox;
import com.google.gdata.data.extensions.PostCode;
import com.google.gdata.data.extensions.Region;
import com.google.gdata.data.extensions.Street;
import com.google.gdata.data.extensions.StructuredPostalAddress;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

@ServoyDocumented(scriptingName = "PostalAddress")
public class PostalAddress implements IScriptable, IJavaScriptType {

	/**
	 * This may be null when the wrapping constructor was given null, and then every accessor
	 * throws.
	 */
	private StructuredPostalAddress postalAddress;

	/**
	 * Constructs a new PostalAddress with no values.
	 * The default type will be set to "work".
	 */
	public PostalAddress() {
		this(null, null, null);
	}

	/**
	 * Constructs a new PostalAddress with the specified StructuredPostalAddress.
	 * @param address
	 */
	public PostalAddress(StructuredPostalAddress address) {
		postalAddress = address;
	}

	/**
	 * Constructs a new PostalAddress with the specified formatted address.
	 * The default type will be set to "work".
	 * @param formattedAddress
	 */
	public PostalAddress(String formattedAddress) {
		StructuredPostalAddress address = new StructuredPostalAddress();
		address.setRel("http://schemas.google.com/g/2005#work");
		// The string is wrapped even when it is null; no other fields are filled in.
		address.setFormattedAddress(new FormattedAddress(formattedAddress));
		postalAddress = address;
	}

	/**
	 * Constructs a new PostalAddress with the specified street and city.
	 * The default type will be set to "work".
	 * @param street
	 * @param city
	 */
	public PostalAddress(String street, String city) {
		this(street, city, null);
	}

	/**
	 * Constructs a new PostalAddress with the specified street, city, and postcode.
	 * The default type will be set to "work".
	 * @param street
	 * @param city
	 * @param postalCode
	 */
	public PostalAddress(String street, String city, String postalCode) {
		StructuredPostalAddress address = new StructuredPostalAddress();
		// Every constructor that builds its own address starts with the work rel.
		address.setRel("http://schemas.google.com/g/2005#work");
		if (street != null) address.setStreet(new Street(street));
		if (city != null) address.setCity(new City(city));
		if (postalCode != null) address.setPostcode(new PostCode(postalCode));
		postalAddress = address;
	}
	
	/**
	 * This method returns the city of the PostalAddress.
	 * @return String
	 * @see setCity 
	 */
	public String js_getCity() {
		if( postalAddress.getCity() == null ) {
			return null;
		}

		return postalAddress.getCity().getValue();
	}

	/**
	 * This method returns the country of the PostalAddress.
	 * @return String
	 * @see setCountry 
	 */
	public String js_getCountry() {
		if( postalAddress.getCountry() == null ) {
			return null;
		}

		return postalAddress.getCountry().getValue();
	}

	/**
	 * This method returns the country code of the PostalAddress.
	 * @return String
	 * @see js_setCountry 
	 */
	public String js_getCountryCode() {
		if( postalAddress.getCountry() == null ) {
			return null;
		}

		return postalAddress.getCountry().getCode();
	}
	
	/**
	 * This method returns the formatted address of the PostalAddress.
	 * @return String
	 * @see js_setFormattedAddress 
	 */
	public String js_getFormattedAddress() {
		if( postalAddress.getFormattedAddress() == null ) {
			return null;
		}

		return postalAddress.getFormattedAddress().getValue();
	}

	/**
	 * This method returns whether this PostalAddress is primary or not.
	 * @return boolean
	 * @see js_setIsPrimary
	 */
	public boolean js_getIsPrimary() {
		// A missing primary attribute is reported as false.
		if (!postalAddress.hasPrimary()) return false;
		else return postalAddress.getPrimary();
	}

	/**
	 * This method returns the label assigned to the PostalAddress.
	 * @return String
	 * @see js_setLabel
	 */
	public String js_getLabel() {
		return postalAddress.getLabel();
	}	
	
	/**
	 * This method returns the neighborhood of the PostalAddress.
	 * @return String
	 * @see js_setNeighborhood 
	 */
	public String js_getNeighborhood() {
		if( postalAddress.getNeighborhood() == null ) {
			return null;
		}

		return postalAddress.getNeighborhood().getValue();
	}

	/**
	 * This method returns the PO Box of the PostalAddress.
	 * @return String
	 * @see js_setPoBox 
	 */
	public String js_getPoBox() {
		if( postalAddress.getPobox() == null ) {
			return null;
		}

		return postalAddress.getPobox().getValue();
	}
	
	/**
	 * This method returns the postcode of the PostalAddress.
	 * @return String
	 * @see js_setPostcode 
	 */
	public String js_getPostcode() {
		if( postalAddress.getPostcode() == null ) {
			return null;
		}

		return postalAddress.getPostcode().getValue();
	}

	/**
	 * This method returns the region of the PostalAddress.
	 * @return String
	 * @see js_setRegion 
	 */
	public String js_getRegion() {
		if( postalAddress.getRegion() == null ) {
			return null;
		}

		return postalAddress.getRegion().getValue();
	}

	/**
	 * This method returns the street of the PostalAddress.
	 * @return String
	 * @see js_setStreet 
	 */
	public String js_getStreet() {
		if( postalAddress.getStreet() == null ) {
			return null;
		}

		return postalAddress.getStreet().getValue();
	}

	/**
	 * This method returns the type of the PostalAddress.
	 * @return String
	 * @see js_setType 
	 */
	public String js_getType() {
		return postalAddress.getRel();
	}
	
	/**
	 * This method sets the city of the PostalAddress.
	 * @param city
	 * @see js_getCity
	 */
	public void js_setCity(String city) {
		if( city == null ) {
			postalAddress.setCity(null);
			return;
		}

		postalAddress.setCity(new City(city));
	}

	/**
	 * This method sets the country of the PostalAddress.
	 * @param country
	 * @see js_getCountry
	 */
	public void js_setCountry(String country) {
		if( country == null ) {
			postalAddress.setCountry(null);
			return;
		}

		// Only the value is set, so js_getCountryCode returns whatever code Country has by
		// default, not one derived from this name.
		Country c = new Country();
		c.setValue(country);
		postalAddress.setCountry(c);
	}

	/**
	 * This method sets the formatted address of the PostalAddress.
	 * @param address
	 * @see js_getFormattedAddress
	 */
	public void js_setFormattedAddress(String address) {
		if( address == null ) {
			postalAddress.setFormattedAddress(null);
			return;
		}

		postalAddress.setFormattedAddress(new FormattedAddress(address));
	}
	
	/**
	 * This method toggles the primary attribute of the PostalAddress.
	 * @param primary
	 * @see js_getIsPrimary
	 */
	public void js_setIsPrimary(boolean primary) {
		postalAddress.setPrimary(primary);
	}

	/**
	 * This method sets the label of the PostalAddress.
	 * @param label
	 * @see js_getLabel
	 */
	public void js_setLabel(String label) {
		if( label == null ) {
			postalAddress.setLabel(null);
			return;
		} else {
			// A non-null label clears the rel, so js_getType then returns null.
			postalAddress.setRel(null);
			postalAddress.setLabel(label);
		}
	}

	/**
	 * This method sets the neighborhood of the PostalAddress.
	 * @param neighborhood
	 * @see js_getNeighborhood
	 */
	public void js_setNeighborhood(String neighborhood) {
		if( neighborhood == null ) {
			postalAddress.setNeighborhood(null);
			return;
		}

		postalAddress.setNeighborhood(new Neighborhood(neighborhood));
	}

	/**
	 * This method sets the PO Box of the PostalAddress.
	 * @param pobox
	 * @see js_getPoBox
	 */
	public void js_setPoBox(String pobox) {
		if( pobox == null ) {
			postalAddress.setPobox(null);
			return;
		}

		postalAddress.setPobox(new PoBox(pobox));
	}

	/**
	 * This method sets the postcode of the PostalAddress.
	 * @param postcode
	 * @see js_getPostcode
	 */
	public void js_setPostcode(String postcode) {
		if( postcode == null ) {
			postalAddress.setPostcode(null);
			return;
		}

		postalAddress.setPostcode(new PostCode(postcode));
	}
	
	/**
	 * This method sets the region of the PostalAddress.
	 * @param region
	 * @see js_getRegion
	 */
	public void js_setRegion(String region) {
		if( region == null ) {
			postalAddress.setRegion(null);
			return;
		}

		postalAddress.setRegion(new Region(region));
	}

	/**
	 * This method sets the street of the PostalAddress.
	 * @param street
	 * @see js_getStreet
	 */
	public void js_setStreet(String street) {
		if( street == null ) {
			postalAddress.setStreet(null);
			return;
		}

		postalAddress.setStreet(new Street(street));
	}
	
	/**
	 * This method sets the type of the PostalAddress and removes any label.
	 * "home", "work" and "other" are mapped to the matching google types,
	 * any other value is used as the type as it is.
	 * @param type
	 * @see js_getType
	 */
	public void js_setType(String type) {
		if( type == null ) {
			return;
		}

		// unset label
		postalAddress.setLabel(null);

		// Home, work and other are matched ignoring case, so "HOME" and "home" both map to the
		// home rel URI.
		if (type.equalsIgnoreCase("home")) {
			postalAddress.setRel("http://schemas.google.com/g/2005#home");
		} else 
		if (type.equalsIgnoreCase("work")) {
			postalAddress.setRel("http://schemas.google.com/g/2005#work");
		} else
		if (type.equalsIgnoreCase("other")) {
			postalAddress.setRel("http://schemas.google.com/g/2005#other");
		} else {
			// Any other value is stored unchanged, so a caller can pass a full rel URI directly.
			postalAddress.setRel(type);
		}
	}
	

	
	@Override
	public String toString() {
		// Prints only the rel, which may be a full URI or null.
		return ("[PostalAddress: " + js_getType() + "]");
	}
	
	protected StructuredPostalAddress getStructuredPostalAddress() {
		return postalAddress;
	}	
}
