/*
 * Scope identifiers for Google sign-in and authorization, exposed to scripts under the prefix that
 * getPrefix returns; each value is the scope address passed to the service.
 */
package de.velnetro.plugin.google2.constants;

import com.servoy.j2db.scripting.IPrefixedConstantsObject;

/**
 * Google authentication scopes for the authorization URL and the sign-in.
 */
public class AUTHENTICATION_SCOPE implements IPrefixedConstantsObject
{
	public static final String CALENDAR = "https://www.googleapis.com/auth/calendar";
	public static final String DRIVE = "https://www.googleapis.com/auth/drive";
	public static final String GMAIL_READONLY = "https://www.googleapis.com/auth/gmail.readonly";
	public static final String CONTACTS = "https://www.google.com/m8/feeds";
	public static final String MAIL = "https://mail.google.com/";

	/**
	 * Scripts reach a constant as AUTHENTICATION_SCOPE followed by its name.
	 */
	public String getPrefix()
	{
		return "AUTHENTICATION_SCOPE";
	}
}
