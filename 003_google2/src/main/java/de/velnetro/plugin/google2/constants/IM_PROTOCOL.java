/*
 * Protocol identifiers for a contact's instant messaging address, exposed to scripts under the
 * IM_PROTOCOL prefix. Each value is the shared schema base plus a fragment equal to the constant's
 * uppercase name. IM_TYPE uses lowercase fragments, so values from the two sets never collide.
 */
package de.velnetro.plugin.google2.constants;

import com.servoy.j2db.scripting.IPrefixedConstantsObject;

/**
 * Protocols of a contact's instant messaging address.
 */
public class IM_PROTOCOL implements IPrefixedConstantsObject
{
	public static final String AIM = "http://schemas.google.com/g/2005#AIM";
	public static final String GOOGLE_TALK = "http://schemas.google.com/g/2005#GOOGLE_TALK";
	public static final String ICQ = "http://schemas.google.com/g/2005#ICQ";
	public static final String JABBER = "http://schemas.google.com/g/2005#JABBER";
	public static final String MSN = "http://schemas.google.com/g/2005#MSN";
	public static final String NETMEETING = "http://schemas.google.com/g/2005#NETMEETING";
	public static final String QQ = "http://schemas.google.com/g/2005#QQ";
	public static final String SKYPE = "http://schemas.google.com/g/2005#SKYPE";
	public static final String YAHOO = "http://schemas.google.com/g/2005#YAHOO";

	public String getPrefix()
	{
		return "IM_PROTOCOL";
	}
}
