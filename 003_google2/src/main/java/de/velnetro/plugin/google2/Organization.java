package de.velnetro.plugin.google2;

import com.google.gdata.data.extensions.OrgDepartment;
import com.google.gdata.data.extensions.OrgJobDescription;
import com.google.gdata.data.extensions.OrgName;
import com.google.gdata.data.extensions.OrgSymbol;
import com.google.gdata.data.extensions.OrgTitle;
import com.google.gdata.data.extensions.Where;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

@ServoyDocumented(scriptingName = "Organization")
public class Organization implements IScriptable, IJavaScriptType {
	/**
	 * Every accessor dereferences this wrapped gdata object without a null check, so it must be
	 * set; the wrapping constructor stores whatever it is given, including null.
	 */
	private com.google.gdata.data.extensions.Organization organization;

	/**
	 * This constructor will create a new Organization without specifying any values.
	 */
	public Organization() {
		// Delegates to the three-argument constructor, so even an empty Organization gets the work
		// rel.
		this(null, null, null);
	}

	/**
	 * This is an internally used constructor. You should not use it.
	 * @param org
	 */
	public Organization(com.google.gdata.data.extensions.Organization org) {
		// Wraps the given object without copying it, so changes made here show up on the caller's
		// instance and the other way round.
		organization = org;
	}

	/**
	 * This constructor creates a new Organization setting the org name.
	 * @param orgName
	 */
	public Organization(String orgName) {
		this(orgName, null, null);
	}

	/**
	 * This constructor creates a new Organization setting the org name, and the org department.
	 * @param orgName
	 * @param orgDepartment
	 */
	public Organization(String orgName, String orgDepartment) {
		this(orgName, orgDepartment, null);
	}

	/**
	 * This constructor creates a new Organization setting the org name, the department, and the title.
	 * @param orgName
	 * @param orgDepartment
	 * @param orgTitle
	 */
	public Organization(String orgName, String orgDepartment, String orgTitle) {
		com.google.gdata.data.extensions.Organization organization = new com.google.gdata.data.extensions.Organization();
		// A new organization always starts with the work rel, which js_getType reports as "work".
		organization.setRel("http://schemas.google.com/g/2005#work");
		// Null arguments are skipped, which leaves those elements absent, so the matching getters
		// return null.
		if (orgName != null) {
			organization.setOrgName(new OrgName(orgName));
		}
		if (orgDepartment != null) {
			organization.setOrgDepartment(new OrgDepartment(orgDepartment));
		}
		if (orgTitle != null) {
			organization.setOrgTitle(new OrgTitle(orgTitle));
		}
		this.organization = organization;
	}

	/**
	 * This method returns the department the Organization works at.
	 * A department is an element of the Corporate Hierarchy. Examples:
	 * Operations, Sales, etc.
	 * @sample var organizationDepartment = organization.getDepartment();
	 * @return the name of the department
	 */
	public String js_getDepartment() {
		if (!organization.hasOrgDepartment()) return null;
		
		return organization.getOrgDepartment().getValue();
	}
	
	/**
	 * This method evaluates whether the organization is the primary organization of the contact or not.
	 * @sample var bPrimary = organization.getIsPrimary();
	 * @return true if this organization is the primary organization of the contact, false if not.
	 * @see js_setIsPrimary
	 */
	public boolean js_getIsPrimary() {
		// A missing primary attribute is reported as false, so "not set" and "explicitly false"
		// look the same to scripts.
		if (!organization.hasPrimary()) return false;
		
		return organization.getPrimary();
	}

	/**
	 * This method returns the description of the job the Organization did in the organization.
	 * A Job Description is an element of the Corporate Hierarchy. Examples:
	 * Mechanical Engineer, Salesman, Sales Support, etc.
	 * @sample var organizationJobDescription = organization.getJobDescription();
	 * @return the job description
	 */
	public String js_getJobDescription() {
		if (!organization.hasOrgJobDescription()) return null;
		
		return organization.getOrgJobDescription().getValue();
	}

	/**
	 * This method returns the label of the organization element.
	 * @sample var organizationLabel = organization.getLabel();
	 * @return the label of the Organization
	 */
	public String js_getLabel() {
		return organization.getLabel();
	}

	/**
	 * This method returns the location of the office the organization works at.
	 * Examples: Flexible, Remote, but sometimes more specific, e.g. a street address.
	 * @sample var organizationLocation = organization.getLocation();
	 * @return the location of the organization
	 */
	public String js_getLocation() {
		Where w = organization.getWhere();
		
		// Both an absent Where element and a Where without a value string give null.
		if( w == null || w.getValueString() == null ) {
			return null;
		}
		return w.getValueString();
	}
	
	/**
	 * This method returns the name of the Organization.
	 * @sample var organizationName = organization.getName();
	 * @return the name of the Organization
	 * @see js_setName
	 */
	public String js_getName() {
		if( !organization.hasOrgName() ) {
			return null;
		}

		return organization.getOrgName().getValue();
	}

	/**
	 * This method returns the symbol of the company.
	 * Examples: GOOG, MSFT
	 * @sample var organizationName = organization.getSymbol();
	 * @return the symbol of the company, or null if there is none
	 */
	public String js_getSymbol() {
		// Unlike the other getters, this one tests the element for null and does not use a
		// has-method.
		OrgSymbol symbol = organization.getOrgSymbol();

		if( symbol == null ) {
			return null;
		}

		return symbol.getValue();
	}
	
	/**
	 * This method returns the title of the Organization in the current organization.
	 * Examples: CEO, HR Director, Coordinator, Product Manager
	 * @sample var organizationTitle = organization.getTitle();
	 * @return the title of the Organization in the current organization
	 * @see setTitle
	 */
	public String js_getTitle() {
		if( !organization.hasOrgTitle() ) {
			return null;
		}

		return organization.getOrgTitle().getValue();
	}

	/**
	 * This method returns the type of the Organization.
	 * Types of organizations are work and other.
	 * @return one of "work" or "other", or null if no known type is set
	 */
	public String js_getType() {
		// Only the work and other rel URIs are recognised; a rel from any other scheme, or a rel
		// cleared by setLabel, gives null.
		String rel = organization.getRel();

		if(rel == null) {
			return null;
		}
		if(rel.equals("http://schemas.google.com/g/2005#work")) {
			return "work";
		}
		if(rel.equals("http://schemas.google.com/g/2005#other")) {
			return "other";
		}
		return null;
	}

	/**
	 * This method sets an organization department.
	 * Examples: Operations, Sales
	 * @sample organization.setDepartment(/"Operations"/);
	 * @param department The organization department
	 * @see getDepartment
	 */
	public void js_setDepartment(String department) {
		// Passing null removes the element; it does not store an empty value.
		if( department == null ) {
			organization.setOrgDepartment(null);
			return;
		}

		organization.setOrgDepartment(new OrgDepartment(department));
	}

	/**
	 * This method sets whether the organization is the primary organization of the contact or not.
	 * @sample organization.setIsPrimary(true);
	 * @param isPrimary
	 * @see getIsPrimary 
	 */
	public void js_setIsPrimary(boolean isPrimary) {
		// This always writes the attribute, so even false is then present on the object.
		organization.setPrimary(isPrimary);
	}

	/**
	 * This method sets an organization job description.
	 * Examples: Mechanical Engineer, Salesman
	 * @sample organization.setJobDescription(/"Salesman"/);
	 * @param jobDescription The organization job description
	 * @see getJobDescription
	 */
	public void js_setJobDescription(String jobDescription) {
		if( jobDescription == null ) {
			organization.setOrgJobDescription(null);
			return;
		}

		organization.setOrgJobDescription(new OrgJobDescription(jobDescription));
	}

	/**
	 * This method sets the label of the organization element.
	 * @sample organization.setLabel("your additional label here")
	 * @param label This label of the Organization
	 * @see getLabel
	 */
	public void js_setLabel(String label) {
		// Null clears only the label and leaves the rel as it is. A non-null label clears the rel,
		// so that label and rel are never both set through this method.
		if( label == null ) {
			organization.setLabel(null);
			return;
		} else {
			organization.setRel(null);
			organization.setLabel(label);
		}
	}

	/**
	 * This method sets the location of the organization.
	 * @sample organization.setLocation("your location here");
	 * @param location This location of the Organization
	 * @see getLocation
	 */
	public void js_setLocation(String location) {
		if( location == null ) {
			organization.setWhere(null);
			return;
		}

		Where loc = new Where();
		loc.setValueString(location);
		organization.setWhere(loc);
	}

	/**
	 * This method sets the name of the organization.
	 * @sample organization.setName(/"Example Corp")
	 * @param name Name of the organization
	 * @see getName
	 */
	public void js_setName(String name) {
		if( name == null ) {
			organization.setOrgName(null);
			return;
		}

		organization.setOrgName(new OrgName(name));
	}

	/**
	 * This method sets the symbol of the organization.
	 * The symbol of a organization, usually used for stocks,
	 * Examples are MSFT, GOOG.
	 * @sample organization.setSymbol(/"MSFT");
	 * @param symbol Symbol of the organization
	 * @see getSymbol
	 */
	public void js_setSymbol(String symbol) {
		if( symbol == null ) {
			organization.setOrgSymbol(null);
			return;
		}

		organization.setOrgSymbol(new OrgSymbol(symbol));
	}

	/**
	 * This method sets the title of the organization.
	 * @sample organization.setTitle(/"Product Manager");
	 * @param title Title of the organization
	 * @see getTitle
	 */
	public void js_setTitle(String title) {
		if( title == null ) {
			organization.setOrgTitle(null);
			return;
		}

		organization.setOrgTitle(new OrgTitle(title));
	}

	/**
	 * This method sets the type of the organization and removes any label.
	 * "work" sets the work type, any other value sets the other type.
	 * @param type
	 * @see getType
	 */
	public void js_setType(String type) {
		// Null is ignored, so the existing rel and label stay unchanged.
		if( type == null ) {
			return;
		}

		// unset label
		organization.setLabel(null);

		// The match ignores case, and every value other than "work", including misspellings,
		// becomes the other rel.
		if(type.equalsIgnoreCase("work")) {
			organization.setRel("http://schemas.google.com/g/2005#work");
		} else {
			organization.setRel("http://schemas.google.com/g/2005#other");
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[Organization: ");

		// Falls back to "no name" so that toString never throws when the name element is absent.
		if( organization.getOrgName() != null ) {
			sb.append(organization.getOrgName().getValue());
		} else {
			sb.append("no name");
		}

		sb.append("]");

		return sb.toString();
	}

	/**
	 * This method returns the internal organization representation.
	 * @return the google organization
	 */
	protected com.google.gdata.data.extensions.Organization getOrganization() {
		return organization;
	}
}
