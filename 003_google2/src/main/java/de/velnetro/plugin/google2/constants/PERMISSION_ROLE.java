/*
 * Role strings of a document permission, exposed to scripts under the PERMISSION_ROLE prefix; each
 * value is its constant's name in lowercase.
 */
package de.velnetro.plugin.google2.constants;

import com.servoy.j2db.scripting.IPrefixedConstantsObject;

/**
 * Roles of a document permission.
 */
public class PERMISSION_ROLE implements IPrefixedConstantsObject
{
	public static final String OWNER = "owner";
	public static final String WRITER = "writer";
	public static final String READER = "reader";

	public String getPrefix()
	{
		return "PERMISSION_ROLE";
	}
}
