/*
 * Visibility strings of a calendar event, exposed to scripts under the EVENT_VISIBILITY prefix;
 * each value is its constant's name in lowercase.
 */
package de.velnetro.plugin.google2.constants;

import com.servoy.j2db.scripting.IPrefixedConstantsObject;

/**
 * Visibility of a calendar event.
 */
public class EVENT_VISIBILITY implements IPrefixedConstantsObject
{
	public static final String DEFAULT = "default";
	public static final String PUBLIC = "public";
	public static final String PRIVATE = "private";
	public static final String CONFIDENTIAL = "confidential";

	public String getPrefix()
	{
		return "EVENT_VISIBILITY";
	}
}
