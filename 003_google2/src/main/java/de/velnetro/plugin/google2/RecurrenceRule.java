package de.velnetro.plugin.google2;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;
import com.servoy.j2db.util.Debug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.NumberList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.WeekDayList;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.RRule;

/**
 * RecurrenceRule.<br>
 * This object represents a Google Calendar appointment rule.
 * A rule describes how often or how seldom an event is repeated.
 * Use a RecurrenceRule when inserting or updating an event.
 * 
 * <h3 class="fieldTable">Common usages:</h3>
 * <table class="fieldTable"><tr><th>Method</th><th>Description</th></tr>
 *                               <tr><td class="linkInside" onclick="plugins.google.RecurrenceRule('DAILY', 1)">RecurrenceRule('DAILY', 1)</td><td class="fieldTableDescription"><b>Description:</b><br/>RecurrenceRule(frequency, count).<br/><b>Details:</b><br/>Create a RecurrenceRule with frequency and count.<br/><b>Returns:</b><br/>RecurrenceRule:A RecurrenceRule with the given values.</td></tr>
 * <tr><td class="linkInside" onclick="getAsString">getAsString</td><td class="fieldTableDescription"><b>Description:</b><br/>Returns the rule as String.<br/><b>Details:</b><br/>Returns the stored rule as string.<br/><b>Returns:</b><br/>String:The rule as String.</td></tr>
 * <tr><td class="linkInside" onclick="getCount">getCount</td><td class="fieldTableDescription"><b>Description:</b><br/>Return the count for this rule.<br/><b>Details:</b><br/>Returns the count for this rule.<br/><b>Returns:</b><br/>Number:Returns the count for this rule.</td></tr>
 * <tr><td class="linkInside" onclick="getDates">getDates</td><td class="fieldTableDescription"><b>Description:</b><br/>Get all occurrence dates<br/><b>Details:</b><br/>Get all the occurrence dates up to the specified period end date.<br/><b>Returns:</b><br/>Date[]:All the occurrence dates.<br/><br/>Parse all dates up to the specified end date and returns the occurrence.<br/>dates as Date objects.<br/>Note that this only works for "COUNT" or "UNTIL" rules.</td></tr>
 * <tr><td class="linkInside" onclick="getFrequency">getFrequency</td><td class="fieldTableDescription"><b>Description:</b><br/>Returns the frequency for this rule.<br/><b>Details:</b><br/>Returns the frequency for this rule.<br/><b>Returns:</b><br/>String:Returns the frequency for this rule.</td></tr>
 * <tr><td class="linkInside" onclick="getInterval">getInterval</td><td class="fieldTableDescription"><b>Description:</b><br/>Returns the interval for this rule.<br/><b>Details:</b><br/>Returns the interval for this rule.<br/><b>Returns:</b><br/>int:Returns the interval for this rule.</td></tr>
 * <tr><td class="linkInside" onclick="setCount">setCount</td><td class="fieldTableDescription"><b>Description:</b><br/>Set the (maximum) count for this rule<br/><b>Details:</b><br/>Set the (maximum) count for this rule<br/><b>Parameters:</b><br/>Number count The count for this rule.<br/></td></tr>
 * <tr><td class="linkInside" onclick="setFrequency">setFrequency</td><td class="fieldTableDescription"><b>Description:</b><br/>Set the frequency for this rule<br/><b>Details:</b><br/>Set the frequency for this rule.<br/><b>Parameters:</b><br/>String frequency The frequency for this rule.<br/><br/>Use one of: SECONDLY, MINUTELY, HOURLY, DAILY, WEEKLY, MONTHLY, YEARLY.</td></tr>
 * <tr><td class="linkInside" onclick="setInterval">setInterval</td><td class="fieldTableDescription"><b>Description:</b><br/>Set the interval for this rule<br/><b>Details:</b><br/>Set the interval for this rule.<br/><b>Parameters:</b><br/>int interval The interval for this rule.</td></tr>
 * </table><br/><p style='margin-left:10px;margin-right:20px'>This class represents a Google Calendar recurring event rule. See {@link http://www.ietf.org/rfc/rfc2445.txt} for the exact rule format definition.<br><br>This class is instantiated via <code>plugins.google.recurrenceRule()</code><br><br>Example for a weekly event:<br><pre><code>var rule = plugins.google.recurrenceRule();<br>rule.frequency = 'WEEKLY';<br>rule.interval = 1;<br>evt.recurrenceRule = rule;<br>evt.setEnd(plugins.google.timeFromString('2012-12-21', 'yyyy-MM-dd'))</code></pre></p>
 */
@ServoyDocumented(scriptingName = "RecurrenceRule")
public class RecurrenceRule implements IScriptable, IJavaScriptType
{
	/**
	 * Each rule has its own formatter, as SimpleDateFormat is not thread-safe.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	/**
	 * A rule that does not parse fails the constructor, so this is never null.
	 */
	private Recur rrule;

	public RecurrenceRule()
	{
		rrule = new Recur();
	}

	public RecurrenceRule(final String rule)
	{
		try
		{
			// On a ParseException the error is logged and the constructor fails, as the rule is
			// not usable.
			// The "RRULE:" line prefix is not part of the rule itself.
			rrule = new Recur(rule.replaceFirst("(?i)^RRULE:", ""));
		}
		catch (ParseException e)
		{
			Debug.error(e);
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public RecurrenceRule(final String frequency, final int count)
	{
		rrule = new Recur(frequency, count);
	}

	public RecurrenceRule(final String frequency, final Date until)
	{
		try
		{
			// The until date is cut to yyyyMMdd, so the time of day is dropped and UNTIL becomes a
			// date-only value.
			net.fortuna.ical4j.model.Date u = new net.fortuna.ical4j.model.Date(sdf.format(until));
			rrule = new Recur(frequency, u);
		}
		catch (ParseException e)
		{
		}
	}

	public RRule getRule()
	{
		// A new RRule is built on every call, wrapping the current Recur, so later changes to this
		// rule show up in it.
		return new RRule(rrule);
	}

	/**
	 * Returns the rule as String.<br>
	 * Returns the stored rule as string.
	 * 
	 * @sampleas getAsString
	 * 
	 * @return String:The rule as String.
	 */
	public String js_getAsString()
	{
		// Trimmed so callers get the bare rule text without surrounding whitespace.
		return rrule.toString().trim();
	}

	/**
	 * Return the count for this rule.<br>
	 * Returns the count for this rule.
	 * 
	 * @sampleas getCount
	 * 
	 * @return Number:Returns the count for this rule.
	 */
	public Number js_getCount()
	{
		return rrule.getCount();
	}

	/**
	 * Get all occurrence dates<br>
	 * Get all the occurrence dates up to the specified period end date.
	 * 
	 * @sampleas getDates
	 * 
	 * @param start A Date that marks the starting date.
	 * @param end A Date that marks the last date from which occurrences will be considered.
	 * 
	 * @return Date[]:All the occurrence dates.
	 * 
	 * Parse all dates up to the specified end date and returns the occurrence
	 * dates as Date objects.
	 * Note that this only works for "COUNT" or "UNTIL" rules.
	 */
	public Date[] js_getDates(Date start, Date end)
	{
		// Start and end keep their time, and start serves as the rule's own start.
		DateList dl = rrule.getDates(new DateTime(start), new DateTime(end), Value.DATE_TIME);
		Date[] result = new Date[dl.size()];
		int pos = 0;
		for (Iterator iter = dl.iterator(); iter.hasNext();)
		{
			DateTime element = (DateTime)iter.next();
			// Each ical4j DateTime is copied into a plain java.util.Date holding the same
			// millisecond value.
			result[pos++] = new Date(element.getTime());
		}
		return result;
	}

	/**
	 * Get all occurrence dates
	 * Get all the occurrence dates in the specified time period.
	 * The seed parameter is called 'DTSTART' in RFC 2445 parlance and marks
	 * the starting date of the first occurance.
	 * 
	 * See {@link js_getDates(Date, Date)} for an example.
	 * 
	 * @param seed A Date that marks the first occurrence.
	 * @param start A Date that marks the starting date.
	 * @param end A Date that marks the last date from which occurrences will be considered.
	 * 
	 * @return Date[]:All the occurrence dates.
	 * 	
	 */
	public Date[] js_getDates(final Date seed, final Date start, final Date end)
	{
		// The seed serves as DTSTART, so occurrences are counted from it, and only those between
		// start and end are returned.
		DateList dl = rrule.getDates(new DateTime(seed), new DateTime(start), new DateTime(end), Value.DATE_TIME);
		Date[] result = new Date[dl.size()];
		int pos = 0;
		for (Iterator iter = dl.iterator(); iter.hasNext();)
		{
			DateTime element = (DateTime)iter.next();
			result[pos++] = new Date(element.getTime());
		}
		return result;
	}

	public String[] js_getDayList()
	{
		// Each WeekDay is written with its numeric offset, as "2TU".
		WeekDayList wl = rrule.getDayList();
		String[] result = new String[wl.size()];
		int pos = 0;
		for (Iterator iter = wl.iterator(); iter.hasNext();)
		{
			WeekDay element = (WeekDay)iter.next();
			result[pos++] = element.toString();
		}
		return result;
	}

	/**
	 * Returns the frequency for this rule.<br>
	 * Returns the frequency for this rule.
	 * 
	 * @sampleas getFrequency
	 * 
	 * @return String:Returns the frequency for this rule.
	 */
	public String js_getFrequency()
	{
		return rrule.getFrequency();
	}

	public Number[] js_getHourList()
	{
		return createNumberArrayFromList(rrule.getHourList());
	}

	/**
	 * Returns the interval for this rule.<br>
	 * Returns the interval for this rule.
	 * 
	 * @sampleas getInterval
	 * 
	 * @return int:Returns the interval for this rule.
	 */
	public int js_getInterval()
	{
		return rrule.getInterval();
	}

	public Number[] js_getMinuteList()
	{
		return createNumberArrayFromList(rrule.getMinuteList());
	}

	public Number[] js_getMonthDayList()
	{
		return createNumberArrayFromList(rrule.getMonthDayList());
	}

	public Number[] js_getMonthList()
	{
		return createNumberArrayFromList(rrule.getMonthList());
	}

	public Number[] js_getSecondList()
	{
		return createNumberArrayFromList(rrule.getSecondList());
	}

	public Number[] js_getSetPos()
	{
		return createNumberArrayFromList(rrule.getSetPosList());
	}

	public Date js_getUntil()
	{
		// A rule without UNTIL returns null here instead of throwing.
		// A date and time is its instant; a date-only UNTIL is local midnight of that day.
		if (rrule.getUntil() instanceof DateTime) return new Date(rrule.getUntil().getTime());
		if (rrule.getUntil() != null)
		{
			try
			{
				return sdf.parse(rrule.getUntil().toString());
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	public Number[] js_getWeekNoList()
	{
		return createNumberArrayFromList(rrule.getWeekNoList());
	}

	public String js_getWeekStartDay()
	{
		return rrule.getWeekStartDay();
	}

	public Number[] js_getYearDayList()
	{
		return createNumberArrayFromList(rrule.getYearDayList());
	}

	public void js_setCount(final Number count)
	{
		// A null count leaves the existing count as it is.
		if (count == null) return;
		rrule.setCount(count.intValue());
	}

	/**
	 * Set the days for which this RecurrenceRule is valid.
	 * 
	 * <h3 class="fieldTable">Common values:</h3>
	 * 
	 * <table class="fieldTable">
	 * <tr>
	 * <td class="footerstyle">MO</td>
	 * <td class="fieldTableDescription">Monday</td>
	 * </tr>
	 * <tr>
	 * <td class="footerstyle">TU</td>
	 * <td class="fieldTableDescription">Tuesday</td>
	 * </tr>
	 * <tr>
	 * <td class="footerstyle">WE</td>
	 * <td class="fieldTableDescription">Wednesday</td>
	 * </tr>
	 * <tr>
	 * <td class="footerstyle">TH</td>
	 * <td class="fieldTableDescription">Thursday</td>
	 * </tr>
	 * <tr>
	 * <td class="footerstyle">FR</td>
	 * <td class="fieldTableDescription">Friday</td>
	 * </tr>
	 * <tr>
	 * <td class="footerstyle">SA</td>
	 * <td class="fieldTableDescription">Saturday</td>
	 * </tr>
	 * <tr>
	 * <td class="footerstyle">SU</td>
	 * <td class="fieldTableDescription">Sunday</td>
	 * </tr>
	 * </table>
	 * 
	 * @param days The days this RecurrenceRule is valid. Leave null to clear day list.
	 */
	public void js_setDayList(final String[] days)
	{
		// Edits the rule's own day list in place; it is cleared first, so null or an empty array
		// removes all days.
		WeekDayList wl = rrule.getDayList();
		wl.clear();
		if (days == null) return;
		for (int i = 0; i < days.length; i++)
		{
			// Codes such as "MO" or "TU" are expected; each one becomes a WeekDay.
			WeekDay wd = new WeekDay(days[i]);
			wl.add(wd);
		}
	}

	/**
	 * Set the frequency for this rule.<br>
	 * Set the frequency for this rule.
	 * 
	 * @sampleas setFrequency(String)
	 * 
	 * @param frequency The frequency for this rule.
	 * 
	 * Use one of: SECONDLY, MINUTELY, HOURLY, DAILY, WEEKLY, MONTHLY, YEARLY.
	 */
	public void js_setFrequency(final String frequency)
	{
		rrule.setFrequency(frequency);
	}

	public void js_setHourList(final Number[] hours)
	{
		NumberList nl = rrule.getHourList();
		setNumberListFromArray(nl, hours);
	}

	/**
	 * Set the interval for this rule
	 * 
	 * <h3 class="fieldTable">Common usages:</h3>
	 * 
	 * <table class="fieldTable">
	 * <tr><td class="footerstyle">1</td><td class="fieldTableDescription">Interval with value 1.</td></tr>
	 * <tr><td class="footerstyle">3</td><td class="fieldTableDescription">Interval with value 3.</td></tr>
	 * </table>
	 * 
	 * @param interval The interval for this rule.
	 */
	public void js_setInterval(final int interval)
	{
		rrule.setInterval(interval);
	}

	public void js_setMinuteList(final Number[] minutes)
	{
		setNumberListFromArray(rrule.getMinuteList(), minutes);
	}

	public void js_setMonthDayList(final Number[] monthDays)
	{
		setNumberListFromArray(rrule.getMonthDayList(), monthDays);
	}

	public void js_setMonthList(final Number[] months)
	{
		setNumberListFromArray(rrule.getMonthList(), months);
	}

	public void js_setSecondList(final Number[] seconds)
	{
		setNumberListFromArray(rrule.getSecondList(), seconds);
	}

	public void js_setSetPos(final Number[] setPos)
	{
		setNumberListFromArray(rrule.getSetPosList(), setPos);
	}

	public void js_setUntil(final Date until)
	{
		// Keeps the full date and time given, in UTC, unlike the constructor, which cuts it to
		// yyyyMMdd.
		DateTime param = new DateTime(until);
		param.setUtc(true);
		rrule.setUntil(param);
	}

	public void js_setWeekNoList(final Number[] weekNumbers)
	{
		setNumberListFromArray(rrule.getWeekNoList(), weekNumbers);
	}

	public void js_setWeekStartDay(final String weekStartDay)
	{
		rrule.setWeekStartDay(weekStartDay);
	}

	public void js_setYearDayList(final Number[] yearDays)
	{
		setNumberListFromArray(rrule.getYearDayList(), yearDays);
	}

	@Override
	public String toString()
	{
		// The raw rule text is used here without the trim done in js_getAsString.
		return new StringBuilder().append("[RecurrenceRule: ").append(rrule.toString()).append("]").toString();
	}

	private Number[] createNumberArrayFromList(final NumberList nl)
	{
		// An empty list gives an empty array, never null.
		Number[] result = new Number[nl.size()];
		int pos = 0;
		for (Iterator iter = nl.iterator(); iter.hasNext();)
		{
			Number element = (Number)iter.next();
			result[pos++] = element;
		}
		return result;
	}

	private void setNumberListFromArray(final NumberList numberList, final Number[] numberArray)
	{
		setNumberListFromArray(numberList, numberArray, true);
	}

	private void setNumberListFromArray(final NumberList numberList, final Number[] numberArray, final boolean clearFirst)
	{
		// A null array leaves the list unchanged, so passing null does not clear it.
		if (numberList == null || numberArray == null) return;
		// With clearFirst the new values replace the old ones; without it they are appended.
		if (clearFirst) numberList.clear();
		for (int i = 0; i < numberArray.length; i++)
			numberList.add(numberArray[i].intValue());
	}
}
