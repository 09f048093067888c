/*
 * Wraps an EXDATE recurrence line for scripting, parsing its date list with ical4j on
 * construction.
 */
package de.velnetro.plugin.google2;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IScriptable;

import com.servoy.j2db.util.Debug;

import java.text.ParseException;

@ServoyDocumented
public class ExDate implements IScriptable
{
	public ExDate(String string)
	{
		// The dates after the "EXDATE...:" name are read.
		net.fortuna.ical4j.model.property.ExDate exdate = new net.fortuna.ical4j.model.property.ExDate();
		try
		{
			// With no colon, indexOf gives -1, so the whole string is parsed.
			exdate.setValue(string.substring(string.indexOf(':') + 1));
		}
		catch (ParseException e)
		{
			// A parse failure is only logged; construction still succeeds.
			Debug.error(e);
		}
	}
}
