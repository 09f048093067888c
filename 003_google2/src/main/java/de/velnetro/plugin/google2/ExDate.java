package de.velnetro.plugin.google2;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IScriptable;

import java.util.Date;

import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;

@ServoyDocumented
public class ExDate implements IScriptable
{
	public ExDate(String string)
	{
		net.fortuna.ical4j.model.property.ExDate exdate = new net.fortuna.ical4j.model.property.ExDate();
		// Always the current time is added and a fixed zone is set; the given string is not read.
		exdate.getDates().add(new Date());

		TimeZoneRegistry tr = TimeZoneRegistryFactory.getInstance().createRegistry();
		TimeZone tz = tr.getTimeZone("America/Los_Angeles");
		exdate.setTimeZone(tz);
	}
}
