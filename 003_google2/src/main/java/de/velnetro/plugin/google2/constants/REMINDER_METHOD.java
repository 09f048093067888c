/*
 * Gives the lowercase reminder method names email, popup and sms, grouped under the prefix
 * getPrefix returns.
 */
package de.velnetro.plugin.google2.constants;

import com.servoy.j2db.scripting.IPrefixedConstantsObject;

/**
 * Methods of an event reminder.
 */
public class REMINDER_METHOD implements IPrefixedConstantsObject
{
	public static final String EMAIL = "email";
	public static final String POPUP = "popup";
	public static final String SMS = "sms";

	public String getPrefix()
	{
		return "REMINDER_METHOD";
	}
}
