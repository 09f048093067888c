package de.velnetro.plugin.dateutils;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IScriptable;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This object represents a time period.
 * <p>
 * Internally the time period is kept as a set of years, months, weeks, days, hours, minutes, seconds and milliseconds.
 * <p>
 * The setters and getters can be used to access these values. A period can be converted to an ISO8601 String representation.
 */
@ServoyDocumented
public class Period implements IScriptable 
{
	/**
	 * These fields feed only the string and array getters and addToCalendar. The getters for days,
	 * hours, minutes, seconds and weeks read start/end or duration instead.
	 */
	private int years = 0;
	private int months = 0;
	private int weeks = 0;
	private int days = 0;
	private int hours = 0;
	private int minutes = 0;
	private int seconds = 0;
	private int milliseconds = 0;

	/**
	 * Either end or duration is set. When duration is present, it wins in js_getISO and the
	 * getters.
	 */
	private Date start;
	private Date end;
	private Duration duration;
	
	private DateUtilsProvider provider;
	
	public Period()
	{		
	}
	
	/**
	 * Create a period from ISO8601 encoding string.
	 * 
	 * @param provider the data provider this feature belongs to
	 * @param iso the ISO8601 string to create the period
	 * @throws Exception
	 */
	public Period(DateUtilsProvider provider, String iso) throws Exception 
	{
		this.provider = provider;
		
		// Given example, 20000103T000000Z/20000104T235959Z
		if(iso == null || iso.indexOf("/") == -1)
			throw new Exception("The String provided does no comply to the required format");
				
		// 'T' and 'Z' are literals, so the text is parsed in the default zone, not as UTC.
		String datePattern = "yyyyMMdd'T'HHmmss'Z'";
		SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
		String startDateString = iso.substring(0, iso.indexOf('/'));
		String endString = iso.substring(iso.indexOf('/')+1);
		
		// A start that does not match the pattern throws ParseException to the caller.
		start = dateFormat.parse(startDateString);
		
		// check if end is a Date or a Duration
		try 
		{
			// When the end does not parse as a date, the Duration parser takes it and throws
			// NumberFormatException on malformed text.
			end = dateFormat.parse(endString);
		} 
		catch (ParseException e) 
		{
			// end is not a date, so treat it as a duration
			duration = new Duration(provider, endString);
		}
	}
	

	
	/**
	 * Creates a new period from the provided start date and the duration that should be added to it.
	 * 
	 * @param provider the data provider this feature belongs to
	 * @param startDate the starting point of the period
	 * @param duration the duration to add to the committed start date
	 */
	public Period(DateUtilsProvider provider, Date startDate, Duration duration)
	{
		this.provider = provider;
		
		this.start = startDate;
		this.duration = duration;
	}
	
	public Period(DateUtilsProvider provider, Date startDate, Date endDate)
	{
		this.provider = provider;
		
		this.start = startDate;
		this.end = endDate;
	}
	
	/**
	 * Weeks stays 0, and start, end and duration stay null, so js_getISO and the derived getters
	 * need one of the other constructors.
	 */
	public Period(DateUtilsProvider provider, int years, int months, int days, int hours, int minutes, int seconds, int milliseconds)
	{
		this.provider = provider;
		
		this.years = years;
		this.months = months;
		this.days = days;
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
		this.milliseconds = milliseconds;
	}
		
	public String js_getISO()
	{
		String datePattern = "yyyyMMdd'T'HHmmss'Z'";
		SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
		
		StringBuffer result = new StringBuffer(dateFormat.format(start));
		result.append("/");
		if(duration == null)
		{
			result.append(dateFormat.format(end));
		}
		else
		{
			result.append(duration.getIso());
		}
		return result.toString();
	}
	
	/**
	 * Generates a short ISO8601 representation without leading zeros
	 * @return the short ISO representation
	 */
	public String js_getShortISO() {
		// Only the own fields are read. Milliseconds and non-positive values are not written, and
		// all zero gives "P". The first M is months; the one after T is minutes.
		String result="P";
		if(years > 0) result+=years+"Y";
		if(months > 0) result+=months+"M";
		if(weeks > 0) result+=weeks+"W";
		if(days > 0) result+=days+"D";
		if(hours > 0 || minutes > 0 || seconds > 0) result+="T";
		if(hours > 0) result+=hours+"H";
		if(minutes > 0) result+=minutes+"M";
		if(seconds > 0) result+=seconds+"S";
		
		return result;
	}
	
	/**
	 * Generates a String representation with leading zeros $years:$months:$days:$hours:$minutes:$seconds
	 * @return the short string
	 */
	public String js_getString()
	{
		// Weeks and milliseconds are not included, e.g. 1 year, 2 days, 3 seconds gives
		// "01:00:02:00:00:03".
		NumberFormat format = new DecimalFormat("00");
		String result = "";
		result += format.format(years) + ":";
		result += format.format(months) + ":";
		result += format.format(days) + ":";
		result += format.format(hours) + ":";
		result += format.format(minutes) + ":";
		result += format.format(seconds);
		return result;
	}
	
	/**
	 * Generates a String in the format $years:$months:$days:$hours:$minutes:$seconds with leading zeros,
	 * starting with the first non-zero field
	 * @return the short string
	 */
	public String js_getShortString()
	{
		// A field appears once it or any larger field is positive, e.g. days 2, hours 3, minutes
		// 4, seconds 5 gives "02:03:04:05". All zero gives an empty string.
		NumberFormat format = new DecimalFormat("00");
		String result = "";
		if(years > 0) result += format.format(years) + ":";
		if(years > 0 || months > 0) result += format.format(months) + ":";
		if(years > 0 || months > 0 || days > 0) result += format.format(days) + ":";
		if(years > 0 || months > 0 || days > 0 || hours > 0) result += format.format(hours) + ":";
		if(years > 0 || months > 0 || days > 0 || hours > 0 || minutes > 0) result += format.format(minutes) + ":";
		if(years > 0 || months > 0 || days > 0 || hours > 0 || minutes > 0 || seconds > 0) result += format.format(seconds);
		return result;
	}

	public int js_getDays()
	{
		if(duration == null)
		{
			// A new Duration is built on each call, and it turns whole weeks into weeks, so a
			// 14-day span reports days 0 and weeks 2.
			Duration d = new Duration(provider, start, end);
			return d.js_getDays();
		}
		return duration.js_getDays();
	}

	public int js_getHours() {
		if(duration == null)
		{
			Duration d = new Duration(provider, start, end);
			return d.js_getHours();
		}
		return duration.js_getHours();
	}

	public int js_getMilliseconds() {
		return 0;
	}

	public int js_getMinutes() {
		if(duration == null)
		{
			Duration d = new Duration(provider, start, end);
			return d.js_getMinutes();
		}
		return duration.js_getMinutes();
	}

	public int js_getMonths() {
		return 0;
	}

	public int js_getSeconds() {
		if(duration == null)
		{
			Duration d = new Duration(provider, start, end);
			return d.js_getSeconds();
		}
		return duration.js_getSeconds();
	}

	public int js_getWeeks() {
		if(duration == null)
		{
			Duration d = new Duration(provider, start, end);
			return d.js_getWeeks();
		}
		return duration.js_getWeeks();
	}

	public int js_getYears() {
		return 0;
	}

	public void js_setDays(int days) {
		this.days = days;
	}

	public void js_setHours(int hours) {
		this.hours = hours;
	}

	public void js_setMilliseconds(int milliseconds) {
		this.milliseconds = milliseconds;
	}

	public void js_setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public void js_setMonths(int months) {
		this.months = months;
	}

	public void js_setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public void js_setWeeks(int weeks) {
		this.weeks = weeks;
	}

	public void js_setYears(int years) {
		this.years = years;
	}
	
	/**
	 * Returns the period field array. 0 = years, 1 = Months, 2 = weeks, 3 = days, 4 = hours, 5 = minutes, 6 = seconds, 7 = milliseconds
	 * @return array with the period fields
	 */
	public int[] js_getFieldsAsArray()
	{
		return new int[] {years,months,weeks,days,hours,minutes,seconds,milliseconds};
	}

	@Override
	public String toString()
	{
		return "[Period: "+js_getShortISO()+"]";
	}

	public Calendar addToCalendar(Calendar c)
	{
		// The passed calendar is changed and returned. Months are added before days, so a day-31
		// start is clamped to a shorter month's last day first. HOUR adds whole hours just like
		// HOUR_OF_DAY.
		c.add(Calendar.YEAR, years);
		c.add(Calendar.MONTH, months);
		c.add(Calendar.WEEK_OF_YEAR, weeks);
		c.add(Calendar.DATE, days);
		c.add(Calendar.HOUR, hours);
		c.add(Calendar.MINUTE, minutes);
		c.add(Calendar.SECOND, seconds);
		c.add(Calendar.MILLISECOND, milliseconds);
		
		
		return c;
	}


	
}
