package de.velnetro.plugin.dateutils;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.scripting.IReturnedTypesProvider;
import com.servoy.j2db.scripting.IScriptable;

import java.util.Date;

/**
 * The script object of the dateUtils plugin.
 */
@ServoyDocumented(publicName = "dateUtils", scriptingName = "plugins.dateUtils")
public class DateUtilsProvider implements IScriptable, IReturnedTypesProvider
{
	/**
	 * The client, which resolves "i18n:" texts.
	 */
	protected IClientPluginAccess app;

	public DateUtilsProvider(IClientPluginAccess app)
	{
		this.app = app;
	}

	/**
	 * Lists the classes scripts can receive so that their members are exposed. A new returned type
	 * must be added here.
	 */
	public Class< ? >[] getAllReturnedTypes()
	{
		return new Class< ? >[] { Duration.class, Period.class, TimeZone.class, DateTime.class };
	}

	/**
	 * Creates an empty duration.
	 *
	 * @sample var d = dateUtils.createDuration();
	 */
	public Duration js_createDuration()
	{
		// Zero milliseconds, so every field starts at zero.
		return new Duration(this, 0L);
	}

	/**
	 * The duration between two dates.
	 *
	 * @sample var myDuration2 = dateUtils.dateDiff(start, end);
	 */
	public Duration js_dateDiff(Date startDate, Date endDate)
	{
		// An end before the start gives a negative duration. For example, 16 Jan to 1 Jan gives
		// -P15D.
		return new Duration(this, startDate, endDate);
	}

	/**
	 * Creates a period from an ISO8601 string such as "20000103T000000Z/20000104T235959Z" or
	 * "20000103T000000Z/P1DT2H".
	 *
	 * @sample var p = dateUtils.createPeriod("20000103T000000Z/20000104T235959Z");
	 */
	public Period js_createPeriod(String iso) throws Exception
	{
		// A string without the slash part, such as a bare start time, throws an Exception saying
		// the format is not met.
		return new Period(this, iso);
	}
}
