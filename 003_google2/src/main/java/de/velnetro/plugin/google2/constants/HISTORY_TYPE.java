/*
 * Labels for kinds of mailbox history change, exposed to scripts under the HISTORY_TYPE prefix;
 * unlike the other constant sets, these are readable phrases with spaces.
 */
package de.velnetro.plugin.google2.constants;

import com.servoy.j2db.scripting.IPrefixedConstantsObject;

/**
 * Kinds of a mailbox history change.
 */
public class HISTORY_TYPE implements IPrefixedConstantsObject
{
	public static final String MESSAGE_ADDED = "Message added";
	public static final String MESSAGE_DELETED = "Message deleted";
	public static final String LABEL_ADDED = "Label added";
	public static final String LABEL_REMOVED = "Label removed";

	public String getPrefix()
	{
		return "HISTORY_TYPE";
	}
}
