package de.velnetro.plugin.dateutils;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IScriptable;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * This class represents a duration between two points in time.<br>
 * Internally the duration is stored in number of weeks, or number of days, hours, minutes and seconds.<br><br>
 * <i><b>Note:</i></b> <i>it is not possible to directly enter a duration in months or years because
 * they cannot be calculated without a start point unambiguously.</i>
 */
@ServoyDocumented
public class Duration implements IScriptable 
{
	private static final int HOURS_PER_DAY =24;
	private static final int DAYS_PER_WEEK = 7;
	/**
	 * A fixed 365 is used when skipping whole years; if a leap year leaves the calendar short of
	 * the target year, the loop in fillFieldsFromDates simply runs again.
	 */
	private static final int DAYS_PER_YEAR = 365;
	private static final int MINUTES_PER_HOUR =60;
	private static final int SECONDS_PER_MINUTE = 60;
	
	private static final String dayString = "days";
	private static final String hourString = "hours";
	private static final String minuteString = "minutes";
	private static final String secondString = "seconds";
	/**
	 * weeks
	 */
	private int weeks;
	/**
	 * days
	 */
	private int	days;
	/**
	 * hours
	 */
	private int	hours;
	/**
	 * minutes
	 */
	private int minutes;
	/**
	 * seconds
	 */
	private int seconds;
	/**
	 * whether the duration is negative
	 */
	private boolean negative = false;
	
	/**
	 * Only resolveText uses this, for "i18n:" texts; the no-argument constructor leaves it null.
	 */
	private DateUtilsProvider provider;
	
	/**
	 * create a default (empty) duration
	 */
	public Duration() 
	{
		//provide default mechanism to create a duration instance
	}
	
	/**
	 * create a Duration from a period (startDate and endDate)
	 * 
	 * @param provider the data provider this feature belongs to
	 * @param startDate the period start date in time
	 * @param endDate the period end date in time
	 */
	public Duration(DateUtilsProvider provider, Date startDate, Date endDate)
	{
		this.provider = provider;
		
		fillFieldsFromDates(startDate, endDate, java.util.TimeZone.getDefault());
	}
	
	/**
	 * create a Duration based on an absolute number of weeks
	 * 
	 * @param provider the data provider this feature belongs to
	 * @param weeks the number of weeks that this duration should cover
	 */
	public Duration(DateUtilsProvider provider, int weeks)
	{
		this.provider = provider;
		
		//only allow non-negative values, the sign is kept separately
		this.weeks = Math.abs(weeks);
		
		//unset other fields
		days = 0;
		hours = 0;
		minutes = 0;
		seconds = 0;
		
		//if weeks originally was negative, mark this duration as being negative
		negative = weeks < 0;
	}
	
	/**
	 * create a Duration based in days, hours, minutes and seconds
	 * @param provider the data provider this feature belongs to
	 * 
	 * @param days the number of days that this duration should cover
	 * @param hours the number of hours that this duration should cover
	 * @param minutes the number of minutes that this duration should cover
	 * @param seconds the number of seconds that this duration should cover
	 */
	public Duration(DateUtilsProvider provider, int days, int hours, int minutes, int seconds)
	{
		this.provider = provider;
		
		// Each part is stored as its magnitude, and one negative argument makes the whole duration
		// negative, e.g. (1, -2, 0, 0) means minus 1 day 2 hours.
		this.days = Math.abs(days);
		this.hours = Math.abs(hours);
		this.minutes = Math.abs(minutes);
		this.seconds = Math.abs(seconds);
		
		//if values originally were negative, mark this duration as being negative
		if(days < 0 || hours < 0 || minutes < 0 || seconds < 0)
		{
			negative = true;
		}
	}
	
	/**
	 * create a Duration based in milliseconds
	 * @param provider the data provider this feature belongs to
	 * 
	 * @param duration the number of milliseconds this Duration should cover
	 */
	public Duration(DateUtilsProvider provider, long duration)
	{
		this.provider = provider;
		
		//reconstruct start and end dates from duration and fill accordingly
		Date startDate = new Date();
		// The span starts now and is split through calendar fields in UTC, so a daylight-saving
		// change inside it does not shift the hours.
		Date endDate = new Date(startDate.getTime()+duration);
		fillFieldsFromDates(startDate, endDate, java.util.TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * create a Duration based on an ISO8601 duration string
	 * @param provider the data provider this feature belongs to
	 * 
	 * @param isoDuration ISO8601 duration string
	 */
	public Duration(DateUtilsProvider provider, String isoDuration)
	{
		this.provider = provider;
		
		//parse String
		negative = false;
		weeks = 0;
		days = 0;
		hours = 0;
		minutes = 0;
		seconds = 0;
		
		String token = null;
		String prevToken = null;
		// Delimiters come back as tokens, so every unit letter follows its number, e.g. "-P1DT2H"
		// gives -, P, 1, D, T, 2, H, which means negative, 1 day, 2 hours. A later sign overrides
		// an earlier one.
		StringTokenizer t = new StringTokenizer(isoDuration, "+-PWDTHMS", true);
		while(t.hasMoreTokens())
		{
			prevToken = token;
			token = t.nextToken();
			if("+".equals(token))
			{
				negative = false;
			}
			else if("-".equals(token))
			{
				negative = true;
			}
			else if("W".equals(token))
			{
				// The number is the token just before the letter. If that is a delimiter (as in
				// "PW"), a fraction, or null because the letter comes first, parseInt throws
				// NumberFormatException.
				weeks = Integer.parseInt(prevToken);
			}
			else if("D".equals(token))
			{
				days = Integer.parseInt(prevToken);
			}
			else if("H".equals(token))
			{
				hours = Integer.parseInt(prevToken);
			}
			else if("M".equals(token))
			{
				// M is always read as minutes, before or after T, so "P1M" yields one minute.
				minutes = Integer.parseInt(prevToken);
			}
			else if("S".equals(token))
			{
				seconds = Integer.parseInt(prevToken);
			}
		}
	}
	
	/** 
	 * adds the duration to a calendar
	 * 
	 * @param c the calendar to be influenced
	 * @return a calendar object of the same time as the argument but increased by the time period...
	 */
	public Calendar addToCalendar(Calendar c)
	{
		if(negative)
		{
			// The passed calendar itself is changed and returned. No copy is made.
			c.add(Calendar.DAY_OF_WEEK, -days);
			c.add(Calendar.HOUR_OF_DAY, -hours);
			c.add(Calendar.MINUTE, -minutes);
			c.add(Calendar.SECOND, -seconds);
			c.add(Calendar.WEEK_OF_YEAR, -weeks);
		}
		else
		{
			c.add(Calendar.DAY_OF_WEEK, days);
			c.add(Calendar.HOUR_OF_DAY, hours);
			c.add(Calendar.MINUTE, minutes);
			c.add(Calendar.SECOND, seconds);
			c.add(Calendar.WEEK_OF_YEAR, weeks);
		}	
		return c;
	}	
	
	
	/**
	 * converts a period of two dates to days, hours, minutes and seconds.
	 * 
	 * The method fills the object's fields accordingly.
	 * 
	 * 
	 * @param startDate
	 * @param endDate
	 * @param zone the time zone whose calendar fields are compared
	 */
	private void fillFieldsFromDates(Date startDate, Date endDate, java.util.TimeZone zone)
	{
		//switch dates if necessary and keep sign
		negative = startDate.compareTo(endDate) > 0;
		if(negative)
		{
			Date tmp = startDate;
			startDate = endDate;
			endDate = tmp;
		}
		
		// Field differences are read in the given time zone; in the default zone they follow
		// wall-clock time.
		Calendar startCal = Calendar.getInstance(zone);
		startCal.setTime(startDate);
		Calendar endCal = Calendar.getInstance(zone);
		endCal.setTime(endDate);
		// dur becomes the total seconds as an int, so it is exact only up to 2,147,483,647 seconds
		// (about 68 years).
		int dur = 0;

		//count whole years as days (this class never returns a duration in months or years)
		int numOfYears = endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR);
		// Whole years are counted as 365-day steps until both calendars are in the same year.
		// Months are never produced.
		while(numOfYears > 0)
		{
			startCal.add(Calendar.DATE, DAYS_PER_YEAR * numOfYears);
			dur += DAYS_PER_YEAR * numOfYears;
			numOfYears = endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR);
		}
		
		// Day-of-year, hour, minute and second differences may be negative. Each is folded into
		// one running total before splitting, so borrowing happens by itself.
		dur += endCal.get(Calendar.DAY_OF_YEAR) - startCal.get(Calendar.DAY_OF_YEAR);
		// Example: 1 day, 2 h, 3 min, 4 s gives 1, then 26 hours, then 1563 minutes, then 93784
		// seconds.
		dur *= HOURS_PER_DAY;
		dur += endCal.get(Calendar.HOUR_OF_DAY) - startCal.get(Calendar.HOUR_OF_DAY);
		dur *= MINUTES_PER_HOUR;
		dur += endCal.get(Calendar.MINUTE) - startCal.get(Calendar.MINUTE);
		dur *= SECONDS_PER_MINUTE;
		dur += endCal.get(Calendar.SECOND) - startCal.get(Calendar.SECOND);
		//now fill in seconds, minutes and hours, remainder is days
		seconds = dur % SECONDS_PER_MINUTE;
		dur /= SECONDS_PER_MINUTE;
		minutes = dur % MINUTES_PER_HOUR;
		dur /= MINUTES_PER_HOUR;
		hours = dur % HOURS_PER_DAY;
		dur /= HOURS_PER_DAY;
		days = dur;
		//weeks are only used if the duration is a whole number of weeks
		weeks = 0;
		//check if a perfect number of weeks was calculated
		if(seconds == 0 && minutes == 0 && hours == 0 && days % DAYS_PER_WEEK == 0)
		{
			// Days divisible by 7 with no time part become weeks, e.g. 14 days becomes 2 weeks and
			// 0 days, while 15 days stays 15 days.
			weeks = days / DAYS_PER_WEEK;
			days = 0;
		}
	}
	

	public int js_getDays() 
	{
		return days;
	}
	
	/**
	 * The time span between the start and end point.
	 * 
	 * @sample
	 * var start = new Date();
	 * var d = dateUtils.createDuration();
	 * d.weeks = 2;
	 * d.days = 2;
	 * d.hours = 2;
	 * d.seconds = 2;
	 * var end = d.getEndOfDuration(start);
	 * var myDuration1 = d.duration;
	 * var myDuration2 = dateUtils.dateDiff(start, end);
	 * application.output(myDuration1 + " can also be calculated like this: " + myDuration2);
	 */
	public Number js_getDuration()
	{
		long duration = 0;
		
		// weeks is widened to long first so that product is computed in long. The sign flag is
		// applied at the end, so a negative duration gives a negative number.
		duration = (long) weeks * DAYS_PER_WEEK * HOURS_PER_DAY * MINUTES_PER_HOUR * SECONDS_PER_MINUTE * 1000L;
			
		duration += days*HOURS_PER_DAY*MINUTES_PER_HOUR*SECONDS_PER_MINUTE*1000L;
		duration += hours*MINUTES_PER_HOUR*SECONDS_PER_MINUTE*1000L;
		duration += minutes*SECONDS_PER_MINUTE*1000L;
		duration += seconds*1000L;
		
		return negative ? -duration : duration;
	}
	
	/**
	 * Converts the duration to a string using the (default) string values 'days', 'hours', 'minutes' and 'seconds'
	 * 
	 * @sample var myString = duration.getDurationString('Tage', 'Stunden', 'Minuten', 'Sekunden');
	 */
	public String js_getDurationString()
	{
		return js_getDurationString(null);
	}
	
	/**
	 * @param days
	 */
	public String js_getDurationString(String days)
	{
		return js_getDurationString(days, null, null, null);
	}
	
	/**
	 * @param days
	 * @param hours
	 */
	public String js_getDurationString(String days, String hours)
	{
		return js_getDurationString(days, hours, null, null);
	}

	/**
	 * @param days
	 * @param hours
	 * @param minutes
	 */
	public String js_getDurationString(String days, String hours, String minutes)
	{
		return js_getDurationString(days, hours, minutes, null);
	}
	
	/**
	 * Converts the duration to a string using the provided strings.
	 * If null is provided or omitted for a certain value the default text is used.
	 * 
	 * @sample var myString = duration.getDurationString('Tage', 'Stunden', 'Minuten', 'Sekunden');
	 */
	public String js_getDurationString(String days, String hours, String minutes,
			String seconds) 
	{
		String d = dayString;
		String h = hourString;
		String m = minuteString;
		String s = secondString;
		
		if(days != null) d = resolveText(days);
		if(hours != null) h = resolveText(hours);
		if(minutes != null) m = resolveText(minutes);
		if(seconds != null) s = resolveText(seconds);
		
		// Weeks are written as 7 days each. Zero parts are left out, and a zero duration yields an
		// empty string after trim.
		String retval = "";
		int allDays = this.weeks * DAYS_PER_WEEK + this.days;
		if(allDays != 0)
		{
			retval = retval + allDays + " " + d + " "; 
		}
		if(this.hours != 0)
		{
			retval = retval + this.hours + " " + h + " "; 
		}
		if(this.minutes != 0)
		{
			retval = retval + this.minutes + " " + m + " "; 
		}
		if(this.seconds != 0)
		{
			retval = retval + this.seconds + " " + s + " "; 
		}
		return retval.trim();
	}
	
	/**
	 * Adds the duration to a start date to calculate an end date.
	 * If this duration is negative (has a '-' sign) the argument will be subtracted from the begin date.
	 * 
	 * @sample var endDate = duration.getEndOfDuration(start);
	 * 
	 * @param startDate a start date which will be altered by the time period...
	 */
	public Date js_getEndOfDuration(Date startDate) 
	{
		// Unlike addToCalendar, this works on a fresh calendar, so the argument is not changed.
		// Weeks are added first here.
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		if(negative)
		{
			cal.add(Calendar.WEEK_OF_YEAR, -this.weeks);
			cal.add(Calendar.DAY_OF_WEEK, -this.days);
			cal.add(Calendar.HOUR_OF_DAY, -this.hours);
			cal.add(Calendar.MINUTE, -this.minutes);
			cal.add(Calendar.SECOND, -this.seconds);
		}
		else
		{
			cal.add(Calendar.WEEK_OF_YEAR, this.weeks);
			cal.add(Calendar.DAY_OF_WEEK, this.days);
			cal.add(Calendar.HOUR_OF_DAY, this.hours);
			cal.add(Calendar.MINUTE, this.minutes);
			cal.add(Calendar.SECOND, this.seconds);
		}
		return cal.getTime();
	}
	

	public int js_getHours() 
	{
		return hours;
	}
	
	/**
	 * Returns whether this duration represents a negative time period...
	 */
	public boolean js_getIsNegative()
	{
		return negative;
	}
	
	/**
	 * Returns the duration as ISO8601 format string.
	 */
	public String js_getISO()
	{
		return getIso();
	}
	
	/**
	 * Returns the duration as ISO8601 format string.
	 * 
	 */
	protected String getIso()
	{
		StringBuffer b = new StringBuffer();
		if(negative)
		{
			b.append('-');
		}
		b.append('P');
		// Weeks alone are written as "P2W"; with other fields they are written as 7 days each, e.g.
		// weeks 2 with hours 3 gives "P14DT3H". A zero duration gives "P".
		int allDays = weeks * DAYS_PER_WEEK + days;
		if(weeks > 0 && days == 0 && hours == 0 && minutes == 0 && seconds == 0)
		{
			b.append(weeks);
			b.append('W');
		}
		else
		{
			if(allDays > 0)
			{
				b.append(allDays);
				b.append('D');
			}
			if(hours > 0 || minutes > 0 || seconds > 0)
			{
				b.append('T');
				if(hours > 0)
				{
					b.append(hours);
					b.append('H');
				}
				if(minutes > 0)
				{
					b.append(minutes);
					b.append('M');
				}
				if(seconds > 0)
				{
					b.append(seconds);
					b.append('S');
				}
			}
		}
		return b.toString();
	}

	public int js_getMinutes() 
	{
		return minutes;
	}

	public int js_getSeconds()
	{
		return seconds;
	}

	public int js_getWeeks()
	{
		return weeks;
	}
	
	/**
	 * converts a negative duration to a positive one and a positive duration to a negative one
	 */
	public void js_negate()
	{
		negative = !negative;
	}
	
	
	/**
	 * Sets the number of days spanned by this duration.
	 */
	public void js_setDays(int days) 
	{
		//only allow positive values (negative ones can be set with setNegative)
		this.days = Math.abs(days);
		//set negative depending on the argument given
		negative = days < 0;		
	}

	/**
	 * Sets the duration to this new value. <br>
	 * <b>NOTE</b><br>
	 * <i>absolute values will be converted to a weekly based value internally though things like "last day of the month" but "30.2." will not be exact durations,
	 * but values set based only on milliseconds or by a days value alone will yield an exact length in milliseconds</i>
	 * @param duration
	 */
	public void js_setDuration(Number duration)
	{
		//reconstruct start and end dates from duration and fill accordingly
		Date startDate = new Date();
		Date endDate = new Date(startDate.getTime()+duration.longValue());
		fillFieldsFromDates(startDate, endDate, java.util.TimeZone.getTimeZone("UTC"));
	}
	

	/**
	 * Each single-field setter replaces the sign with its argument's sign, so a non-negative value
	 * clears an earlier negative flag.
	 */
	public void js_setHours(int hours) 
	{
		//only allow positive values (negative ones can be set with setNegative)
		this.hours = Math.abs(hours);
		//set negative depending on the argument given
		negative = hours < 0;
	}	
	
	/**
	 * sets whether this duration should represent a negative time span
	 * 
	 * @param isNegative
	 */
	public void js_setIsNegative(boolean isNegative)
	{
		if(isNegative && ! negative)
		{
			this.js_negate();
		}
		else if(!isNegative && negative)
		{
			this.js_negate();
		}
	}
	
	public void js_setMinutes(int minutes)
	{
		//only allow positive values (negative ones can be set with setNegative)
		this.minutes = Math.abs(minutes);
		//set negative depending on the argument given
		negative = minutes < 0;
	}

	public void js_setSeconds(int seconds)
	{
		//only allow positive values (negative ones can be set with setNegative)
		this.seconds = Math.abs(seconds);
		//set negative depending on the argument given
		negative = seconds < 0;
	}

	public void js_setWeeks(int weeks)
	{
		//only allow positive values (negative ones can be set with setNegative)
		this.weeks = Math.abs(weeks);
		
		//unset other fields
		this.days = 0;
		this.hours = 0;
		this.minutes = 0;
		this.seconds = 0;
		
		//set negative depending on the argument given
		negative = weeks < 0;
	}
	
	private String resolveText(String txt)
	{
		// Only texts that start with "i18n:" (any case) and are longer than that prefix are looked
		// up. The provider must be set in that case.
		if(txt != null && txt.length() > 5 && txt.substring(0, 5).equalsIgnoreCase("i18n:"))
		{
			return provider.app.getI18NMessage(txt, null);
		}
		return txt;
	}
	
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder("[Duration: ");
		result.append(js_getISO());
		result.append("]");
		
		return result.toString();
	}
}
