package de.velnetro.plugin.google2;

import com.google.api.services.calendar.model.Event.Organizer;
import com.google.api.services.calendar.model.EventAttendee;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.IOException;

/**
 * This represents a google participant. It can be a resource, attendee or organizer.
 */
@ServoyDocumented(scriptingName = "Participant")
public class Participant implements IScriptable, IJavaScriptType {
	/**
	 * Exactly one of these two fields is set by the constructors (the no-argument one makes an
	 * attendee); the getters check organizer first.
	 */
	private EventAttendee attendee;
	private Organizer organizer;

	/**
	 * This constructor will create a new Participant without specifying any values.
	 */
	public Participant() {
		this.attendee = new EventAttendee();
	}

	/**
	 * This is an internally used constructor. You should not use it.
	 * @param att
	 */
	public Participant(EventAttendee att) {
		this.attendee = att;
	}
	
	/**
	 * This is an internally used constructor. You should not use it.
	 * @param org
	 */
	public Participant(Organizer org) {
		this.organizer = org;
	}

	/**
	 * This constructor will create a new Participant with the given e-mail address.
	 */
	public Participant(String emailAddress) {
		this(emailAddress, null);
	}
	
	/**
	 * This constructor will create a new Participant with the given e-mail address and response status.
	 */
	public Participant(String emailAddress, String status) {
		this(emailAddress, status, false);
	}
	
	/**
	 * This constructor will create a new Participant with the given e-mail address, response status and optional flag.
	 */
	public Participant(String emailAddress, String status, Boolean optional) {
		this.attendee = new EventAttendee();
		this.attendee.setEmail(emailAddress);
		if (status != null) this.attendee.setResponseStatus(status);
		// The Boolean is unboxed here, so passing null for optional throws a NullPointerException.
		if (optional) this.attendee.setOptional(true);
	}
	
	/**
	 * This constructor will create a new Participant with the given e-mail address, response status and type ("optional" marks it optional).
	 */
	public Participant(String emailAddress, String status, String type) {
		this.attendee = new EventAttendee();
		this.attendee.setEmail(emailAddress);
		if (status != null) this.attendee.setResponseStatus(status);
		// Optional is set only when type equals "optional", ignoring case; any other type leaves
		// optional unset.
		if (type != null && type.equalsIgnoreCase("optional")) this.attendee.setOptional(true);
	}
	
	/**
	 * @deprecated: Use getResponseStatus
	 */
	@Deprecated
	public String js_getAttendeeStatus() {
		return this.js_getResponseStatus();
	}	
	
	/**
	 * @deprecated: Use getIsOptional
	 */
	@Deprecated
	public String js_getAttendeeType() {
		// Both a missing attendee and an unset or false optional flag count as "REQUIRED".
		if (this.attendee != null && this.attendee.isOptional()) return "OPTIONAL";
		return "REQUIRED";
	}
	public String js_getDisplayName() {
		if (this.organizer != null) return this.organizer.getDisplayName();
		if (this.attendee != null) return this.attendee.getDisplayName();
		return null;
	}
	public String js_getEmail() {
		if (this.organizer != null) return this.organizer.getEmail();
		if (this.attendee != null) return this.attendee.getEmail();
		return null;
	}
	public Boolean js_getIsOptional() {
		// An organizer is never optional.
		if (this.organizer != null) return false;
		// This returns the attendee's Boolean as it is, which can be null when the flag was never
		// set.
		if (this.attendee != null) return this.attendee.isOptional();
		return false;
	}
	public Boolean js_getIsResource() {
		if (this.attendee != null) return this.attendee.isResource();
		return false;
	}
	
	public String js_getResponseStatus() {
		if (this.attendee != null) return this.attendee.getResponseStatus();
		// An organizer has no response status of its own, so it is reported as "accepted".
		if (this.organizer != null) return "accepted";
		return null;
	}
	
	/**
	 * @deprecated: ORGANIZER and ATTENDEE are not distinguished anymore.
	 */
	@Deprecated
	public String js_getType() {
		if (this.organizer != null || (this.attendee != null && Boolean.TRUE.equals(this.attendee.getOrganizer()))) return "ORGANIZER";
		if (this.attendee != null && this.attendee.isResource()) return "RESOURCE";
		return "ATTENDEE";
	}
	
	/**
	 * @deprecated: Use getResponseStatus
	 */
	@Deprecated
	public void js_setAttendeeStatus(String status) {
	}
	
	/**
	 * @deprecated: Use setIsOptional
	 */
	@Deprecated
	public void js_setAttendeeType(String type) {
		if (this.attendee != null) {
			// This dereferences type, so a null type throws whenever an attendee is present.
			if (type.equalsIgnoreCase("optional")) {
				this.attendee.setOptional(true);
			} else {
				this.attendee.setOptional(false);
			}
		}
	}
	public void js_setDisplayName(String name) {
		if (this.organizer != null) this.organizer.setDisplayName(name);
		else if (this.attendee != null)  this.attendee.setDisplayName(name);
	}
	public void js_setEmail(String email) {
		if (this.organizer != null) this.organizer.setEmail(email);
		else if (this.attendee != null)  this.attendee.setEmail(email);
	}
	public void js_setIsOptional(Boolean optional) {
		// This has no effect on an organizer or on an empty Participant.
		if (this.attendee != null) this.attendee.setOptional(optional);
	}
	public void js_setIsResource(Boolean b) {
		// not supported
	}
	
	public void js_setType(String type) {
		// not supported
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("[Participant: ");

		String name = js_getDisplayName();
		String email = js_getEmail();

		if( name != null && email != null ) {
			sb.append(name + " <" + email + ">");
		} else if( email != null ) {
			sb.append(email);
		} else if( name != null ) {
			sb.append(name);
		}

		// Status and type come from the deprecated getters, so type is always printed, as REQUIRED
		// or OPTIONAL.
		String status = js_getAttendeeStatus();
		String type = js_getAttendeeType();

		if( status != null ) sb.append("; status=" + status);
		if( type != null ) sb.append("; type=" + type);

		sb.append("]");

		return sb.toString();
	}

	public String js_getJSON() {
		try {
			// When an attendee is present it wins over the organizer. IO errors are passed to
			// Google2Provider.handleError and give null.
			if (attendee != null) return attendee.toPrettyString();
			if (organizer == null) return null;
			return organizer.toPrettyString();
		} catch (IOException e) {
			Google2Provider.handleError(e);
			return null;
		}
	}

	/**
	 * This method returns the google calendar attendee representation.
	 * @return the google calendar attendee
	 */
	protected EventAttendee getAttendee() {
		return this.attendee;
	}
	
	/**
	 * This method returns the google calendar organizer representation.
	 * @return the google calendar organizer
	 */
	protected Organizer getOrganizer() {
		return this.organizer;
	}
}
