/*
 * Lists the seven frequency keywords a recurrence rule accepts, from SECONDLY to YEARLY; each
 * value equals its constant name, as in the FREQ=DAILY part of a rule string.
 */
package de.velnetro.plugin.google2.constants;

import com.servoy.j2db.scripting.IPrefixedConstantsObject;

/**
 * Frequencies of a recurrence rule.
 */
public class RECURRENCE_FREQUENCY implements IPrefixedConstantsObject
{
	public static final String SECONDLY = "SECONDLY";
	public static final String MINUTELY = "MINUTELY";
	public static final String HOURLY = "HOURLY";
	public static final String DAILY = "DAILY";
	public static final String WEEKLY = "WEEKLY";
	public static final String MONTHLY = "MONTHLY";
	public static final String YEARLY = "YEARLY";

	public String getPrefix()
	{
		return "RECURRENCE_FREQUENCY";
	}
}
