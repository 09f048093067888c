/*
 * Type strings of a document permission, exposed to scripts under the PERMISSION_TYPE prefix; each
 * value is its constant's name in lowercase.
 */
package de.velnetro.plugin.google2.constants;

import com.servoy.j2db.scripting.IPrefixedConstantsObject;

/**
 * Types of a document permission.
 */
public class PERMISSION_TYPE implements IPrefixedConstantsObject
{
	public static final String USER = "user";
	public static final String GROUP = "group";
	public static final String DOMAIN = "domain";
	public static final String ANYONE = "anyone";

	public String getPrefix()
	{
		return "PERMISSION_TYPE";
	}
}
