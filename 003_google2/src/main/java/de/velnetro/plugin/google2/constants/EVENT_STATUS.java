/*
 * Status strings of a calendar event, exposed to scripts under the EVENT_STATUS prefix; all values
 * are lowercase words.
 */
package de.velnetro.plugin.google2.constants;

import com.servoy.j2db.scripting.IPrefixedConstantsObject;

/**
 * Status of a calendar event.
 */
public class EVENT_STATUS implements IPrefixedConstantsObject
{
	public static final String CONFIRMED = "confirmed";
	public static final String TENTATIVE = "tentative";
	public static final String CANCELED = "cancelled";

	public String getPrefix()
	{
		return "EVENT_STATUS";
	}
}
