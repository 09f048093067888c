/*
 * Script-visible RDate type with no fields; its constructor takes a string value and keeps no
 * state.
 */
package de.velnetro.plugin.google2;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IScriptable;

@ServoyDocumented
public class RDate implements IScriptable {

	public RDate(String value) {
		 new net.fortuna.ical4j.model.property.RDate();
	}
}
