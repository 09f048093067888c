/*
 * Holds the four participant response values in camel case, needsAction, declined, tentative and
 * accepted, grouped for scripts under the prefix getPrefix returns.
 */
package de.velnetro.plugin.google2.constants;

import com.servoy.j2db.scripting.IPrefixedConstantsObject;

/**
 * Response status of an event participant.
 */
public class RESPONSE_STATUS implements IPrefixedConstantsObject
{
	public static final String NEEDS_ACTION = "needsAction";
	public static final String DECLINED = "declined";
	public static final String TENTATIVE = "tentative";
	public static final String ACCEPTED = "accepted";

	public String getPrefix()
	{
		return "RESPONSE_STATUS";
	}
}
