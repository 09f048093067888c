package de.velnetro.plugin.dateutils;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;
import com.servoy.j2db.util.Debug;

import java.util.Calendar;
import java.util.Date;

/**
 * The Zone Info class represents a Java Timezone
 */
@ServoyDocumented
public class TimeZone implements IScriptable, IJavaScriptType {
	/**
	 * This is null after the no-argument constructor; only js_getAvailableTimeZones and
	 * js_getDefault work then.
	 */
	private java.util.TimeZone tz;
	
	/*
	 * This Constructor is intended for internal use only!
	 */
	public TimeZone() {}
	
	/*
	 * This Constructor is intended for internal use only!
	 */
	public TimeZone(Calendar calendar) {
		tz = calendar.getTimeZone();
	}
	
	/*
	 * This Constructor is intended for internal use only!
	 */
	public TimeZone(Date date) {
		// The default calendar carries the host's default zone, so the date's instant does not
		// choose the zone.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date.getTime());
		tz = c.getTimeZone();
	}

	/*
	 * This Constructor is intended for internal use only!
	 */
	public TimeZone(java.util.TimeZone timeZone) {
		tz = timeZone;
	}
	
	/*
	 * This Constructor is intended for internal use only!
	 */
	public TimeZone(String timeZoneId) throws UnknownTimeZoneException {
		// java.util.TimeZone.getTimeZone falls back to GMT for an unknown ID instead of failing,
		// so that fallback is reported as UnknownTimeZoneException.
		java.util.TimeZone z = java.util.TimeZone.getTimeZone(timeZoneId);
		if (z.getID().equals("GMT") && !timeZoneId.equals("GMT")) throw new UnknownTimeZoneException(timeZoneId);
		this.tz = z;
	}

	/**
	 * Returns the TimeZone offset for a given date.
	 */
	public int getOffset(Date date) {
		// The offset is in milliseconds and includes daylight saving in effect at that instant;
		// js_getRawOffset leaves daylight saving out.
		return tz.getOffset(date.getTime());
	}
	
	/**
	 * Returns the TimeZone offset for a given DateTime.
	 */
	public int getOffset(DateTime date) {
		return tz.getOffset(date.js_getDate().getTime());
	}

	/**
	 * Returns the internal wrapped Java TimeZone object.
	 * 
	 * @return the Java TimeZone object 
	 */
	protected java.util.TimeZone getTimeZone() {
		return tz;
	}
	
	/**
	 * Time zones are represented by the TimeZone class. This returns an array of all timezones known to the system.
	 * 
	 * @sample var timeZones = new dateUtils.TimeZone().getAvailableTimeZones();
	 */
	@Deprecated
	public TimeZone[] js_getAvailableTimeZones()
	{
		String[] z = java.util.TimeZone.getAvailableIDs();
		TimeZone[] result = new TimeZone[z.length];
		for(int i=0; i<z.length; i++)
		{
			try {
				// Each id comes from getAvailableIDs, so the constructor finds it and every slot is filled.
				result[i] = new TimeZone(z[i]);
			} catch (UnknownTimeZoneException e) {
				Debug.error(e);
			}
		}
		return result;
	}
	
	/**
	 * Gets the default TimeZone for this host.
	 * 
	 * @sample var defaultTimeZone = new dateUtils.TimeZone().getDefault();
	 */
	@Deprecated
	public TimeZone js_getDefault() {
		java.util.TimeZone z = java.util.TimeZone.getDefault();
		return new TimeZone(z);
	}
	
	/**
	 * Returns a name of this time zone suitable for presentation to the user in the default locale. 
	 * 
	 * @sample var myName = timeZone.getDisplayName();
	 */
	public String js_getDisplayName() {
		return tz.getDisplayName();
	}
	
	/**
	 * Queries this TimeZone for Daylight Savings support.
	 * 
	 * @sample var dst = timeZone.DSTSavings;
	 */
	@Deprecated
	public boolean js_getDSTSavings() {
		// This is true when the zone defines a daylight-saving amount, whether or not it is in
		// effect now.
		if( tz.getDSTSavings() == 0) return false;
		else return true;
	}

	/**
	 *  Gets the ID of this time zone.
	 * 
	 * @sample var myId = timeZone.ID;
	 */
	public String js_getID() {
		return tz.getID();
	}

	/**
	 * Returns the TimeZone offset for a given DateTime.
	 * 
	 * @param date a given DateTime
	 */
	public Number js_getOffset(DateTime date) {
		return tz.getOffset(date.getDate().getTime());
	}
	
	/**
	 * Returns the TimeZone offset for a given Date.
	 * 
	 * @param date a given Date
	 */
	public Number js_getOffset(Date date) {
		return tz.getOffset(date.getTime());
	}

	/**
	 * Returns the raw offset of this TimeZone.
	 */
	public int js_getRawOffset() {
		return tz.getRawOffset();
	}

	/**
	 * Returns the short name of this time zone, suitable for presentation to the user in the default locale. 
	 * 
	 * @sample var shortName = timeZone.shortDisplayName;
	 */
	public String js_getShortDisplayName() {
		// The daylight name is chosen when daylight time is in effect now.
		boolean dst = tz.inDaylightTime(new Date());
		return tz.getDisplayName(dst, java.util.TimeZone.SHORT);
	}
	
	/**
	 * Queries if this TimeZone uses Daylight Savings Time.
	 * 
	 * @sample var usesDaylightTime = timeZone.usesDaylightTime;
	 */
	public boolean js_getUsesDaylightTime() {
		return tz.useDaylightTime();
	}
	
	/**
	 * Returns true if this zone has the same rule and offset as another zone. That is, if this zone differs only in ID , if at all.
	 *  
	 * @param otherTimeZone A TimeZone object with which to be compared
	 */
	public boolean js_hasSameRules(TimeZone otherTimeZone) {
		// Only rules and offsets are compared; the IDs may differ.
		return tz.hasSameRules(otherTimeZone.tz);
	}
	
	/**
	 * Queries if the given date is in Daylight Savings Time according to this timezone.
	 * 
	 * @param date A DateTime object which is checked for DST
	 */
	public boolean js_inDaylightTime(DateTime date) {
		return tz.inDaylightTime(date.getDate());
	}
	
	/**
	 * Queries if the given date is in Daylight Savings Time according to this timezone.
	 * 
	 * @param date A Date object which is checked for DST
	 */
	public boolean js_inDaylightTime(Date date) {
		return tz.inDaylightTime(date);
	}
	
	/**
	 * Sets the human-readable name of this time zone for the default locale. 
	 * 
	 * @param displayName	A new name
	 */
	public void js_setDisplayName(String displayName) {
		//NOP
	}
	
	/**
	 * Sets the value of the field DSTSavings. 
	 * 
	 * @param DSTSavings	True or false?
	 */
	@Deprecated
	public void js_setDSTSavings(boolean DSTSavings) {
		//NOP
	}
	
	/**
	 * Sets the identifier of this time zone. 
	 * 
	 * @param ID	A new ID
	 */
	public void js_setID(String ID) {
		//NOP
	}
	
	/**
	 * Sets the TimeZone's raw GMT offset (i.e., the number of milliseconds to add to GMT to get local time, before taking daylight
	 * savings time into account).
	 * Last parameter is an offset in MILLISECONDS
	 */
	public void js_setRawOffset(int offset) {
		//NOP	
	}
	
	/**
	 * Sets the short human-readable name for the default locale. 
	 * 
	 * @param shortDisplayName	A new short name
	 */
	public void js_setShortDisplayName(String shortDisplayName) {
		//NOP
	}
	
	/**
	 * Sets the usesDaylightTime flag. 
	 * 
	 * @param usesDaylightTime	True or false?
	 */
	public void js_setUsesDaylightTime(boolean usesDaylightTime) {
		//NOP
	}
	
	@Override
	public String toString() {
		return "[TimeZone: "+js_getID()+"]";
	}
	
	/**
	 * This is a non-static inner class, so an instance needs an enclosing TimeZone.
	 */
	public class UnknownTimeZoneException extends Exception {
		private static final long serialVersionUID = 309245291364742896L;
		public UnknownTimeZoneException() { super(); }
		public UnknownTimeZoneException(String message) { super(message); }
	}
}
