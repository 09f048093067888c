/*
 * Holds the three postal address type values as Google data schema URIs, grouped for scripts under
 * the prefix getPrefix returns, which matches the class name.
 */
package de.velnetro.plugin.google2.constants;

import com.servoy.j2db.scripting.IPrefixedConstantsObject;

/**
 * Types of a contact's postal address.
 */
public class POSTAL_ADDRESS_TYPE implements IPrefixedConstantsObject
{
	public static final String HOME = "http://schemas.google.com/g/2005#home";
	public static final String WORK = "http://schemas.google.com/g/2005#work";
	public static final String OTHER = "http://schemas.google.com/g/2005#other";

	public String getPrefix()
	{
		return "POSTAL_ADDRESS_TYPE";
	}
}
