package de.velnetro.plugin.google2;

import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.util.Date;

/**
 * Reminder object for alerting for events.
 *
 */
@ServoyDocumented(scriptingName = "Reminder")
public class Reminder implements IScriptable, IJavaScriptType
{
	/**
	 * Set only through the Date constructor or the setter; when present, getReminder recomputes
	 * the minutes from it.
	 */
	private Date absoluteTime;
	/**
	 * Made by every constructor but the EventReminder one, which wraps the given reminder.
	 */
	private EventReminder reminder;

	// Members to store values for the old reminder day/hour/minute sets
	int days, hours, minutes, minutesBefore;

	public Reminder()
	{
		reminder = new EventReminder().setMinutes(0);
		days = 0;
		hours = 0;
		minutes = 0;
		minutesBefore = 0;
	}
	
	/**
	 * Create new Reminder where reminder should be activated at the specified absolute time.
	 * Method must be 'popup' then. 
	 * 
	 * @param absoluteTime The absolute time the reminder shall occur.
	 */
	public Reminder(final Date absoluteTime)
	{
		this.reminder = new EventReminder();
		// The minutes are 0 until getReminder works them out from the event start.
		this.reminder.setMinutes(0);
		this.reminder.setMethod("popup");
		this.absoluteTime = absoluteTime;
	}
	
	public Reminder(final EventReminder reminder)
	{
		this.reminder = reminder;
	}

	public Reminder(final int minutesBefore)
	{
		// Goes through the (method, minutes) constructor, so a negative value is made positive.
		this("popup", minutesBefore);
	}

	/**
	 * Create Reminder for days, hours and minutes before the event.
	 * This is the deprecated version! Use Reminder('method', minutesBefore) instead!
	 * 
	 * @param days Number of days the reminder shall occur before a given event.
	 * @param hours Number of hours the reminder shall occur before a given event.
	 * @param minutes Number of minutes the reminder shall occur before a given event.
	 */
	public Reminder(final int days, final int hours, final int minutes)
	{
		// Example: 1 day, 2 hours, 30 minutes gives 30 + 120 + 1440 = 1590 minutes.
		this("popup", minutes + (hours * 60) + (days * 24 * 60));

		// Set after delegating so later calls to setDays, setHours or setMinutes keep the other
		// two parts.
		this.days = days;
		this.hours = hours;
		this.minutes = minutes;
	}

	/**
	 * Create new Reminder where reminder should be activated in the specified number of minutes.
	 * Given method must be 'email', 'sms' or 'popup'. 
	 * 
	 * @param method The method to be used (either 'email', 'sms' or 'popup').
	 * @param minutesBefore Idicates the time when the alarm shall be activated before the event occurs.
	 *
	 * @see Valid values for method are defined in com.google.api.services.calendar.model.EventReminder.
	 */
	public Reminder(final String method, final int minutesBefore)
	{
		// If a negative value will be set here, we ensure it is a positive one.
		this.minutesBefore = minutesBefore;
		// Example: -15 is stored as 15 minutes before the event.
		if (this.minutesBefore < 0)
			this.minutesBefore *= -1;
		
		this.reminder = new EventReminder();
		this.reminder.setMinutes(this.minutesBefore);
		this.reminder.setMethod(method);		
	}

	/**
	 * Method to return the absolute time of the reminder occurrence.<br>
	 * This method is deprecated.
	 * 
	 * @sampleas getAbsoluteTime
	 * @return Date The absolute time when the reminder occurs.
	 * @deprecated
	 */
	@Deprecated
	public Date js_getAbsoluteTime()
	{
		return this.absoluteTime;
	}

	/**
	 * Number of days before an event occurs the reminder shall occur.<br>
	 * This method is deprecated as Google Calendar uses minute values for this property.<br>
	 * Returns the days for this Reminder, calculated from the minutes set for this reminder.
	 * 
	 * @sampleas getDays
	 * @return Number Number of days.
	 * @deprecated Replaced by reminder.getMinutesBefore().
	 */
	@Deprecated
	public Number js_getDays()
	{
		// Whole days only; 1590 minutes gives 1.
		return this.reminder.getMinutes() / 1440;
	}

	/**
	 * Number of hours before an event occurs the reminder shall be activated.<br>
	 * This method is deprecated as Google Calendar uses minute values for this property.<br>
	 * Returns the hours for this Reminder, calculated from the minutes set for this reminder.
	 * 
	 * @sampleas getHours
	 * @return Number Number of hours.
	 * @deprecated Replaced by reminder.getMinutesBefore().
	 */
	@Deprecated
	public Number js_getHours()
	{
		// Hours left after whole days; 1590 minutes gives 150 / 60 = 2.
		return (this.reminder.getMinutes() % 1440) / 60;
	}

	/**
	 * The method to be used for reminder execution.<br>
	 * Returned values are 'EMAIL', 'SMS' or 'ALERT'.
	 * 
	 * @sampleas getMethod
	 * @return String The method to be used for reminder execution.
	 */
	public String js_getMethod()
	{
		// Null from the wrapped reminder throws here; an unknown method gives null.
		String m = this.reminder.getMethod();
		if (m.equals("email")) return "EMAIL";
		if (m.equals("sms")) return "SMS";
		// "popup" is reported as ALERT, to match what js_setMethod accepts.
		if (m.equals("popup")) return "ALERT";
		return null;
	}

	/**
	 * Number of minutes before an event occurs the reminder shall be activated.<br>
	 * This method is deprecated as Google Calendar distinguishes more precisely between minutes, hours and days.<br>
	 * Returns the minutes for this Reminder, calculated from the minutes set for this reminder.
	 * 
	 * @sampleas getMinutes
	 * @return Number Number of minutes.
	 * @deprecated Replaced by reminder.getMinutesBefore().
	 */
	@Deprecated
	public Number js_getMinutes()
	{
		// All minutes, modulo all full days, modulo all hours = all minutes that have been left.
		int minutes = ((this.reminder.getMinutes() % 1440) % 60);
		// 1590 minutes gives 150 % 60 = 30.
		return minutes;
	}
	
	/**
	 * Method to return the time before the event occurs the reminder shall be activated.
	 * 
	 * @return Number The time before the event occurs the reminder shall be activated.
	 */
	public Number js_getMinutesBefore()
	{
		// Reads the wrapped reminder, which can differ from the minutesBefore field after
		// js_setMinutesBefore.
		return this.reminder.getMinutes();
	}

	/**
	 * Sets the absolute time when the reminder shall be executed.<br>
	 * If an absolute time is set, the reminder value is calculated by the plugin's code itself
	 * from the event start. This means that when reading back the event, the
	 * explicitly set absolute time won't be returned, but a calculated value.
	 * 
	 * @sampleas setAbsoluteTime(Date)
	 * @param time The time when the reminder shall be executed.
	 */
	@Deprecated
	public void js_setAbsoluteTime(final Date time)
	{
		this.absoluteTime = time;
	}

	/**
	 * Sets the number of days before event occurrence the reminder shall be activated.<br>
	 * Deprecated function as we now use relative 'minutesBefore' values for reminder scheduling.
	 * Sets the minutesBefore value for this Reminder.
	 * 
	 * @sampleas setDays(Number)
	 * 
	 * @param days The number of the days before event occurrence the reminder shall be activated.
	 * @deprecated Replaced by reminder.setMinutesBefore().
	 */
	@Deprecated
	public void js_setDays(final Number days)
	{
		this.days = days.intValue();
		// Unlike the constructor, a negative total is not made positive here.
		minutesBefore = (this.hours * 60) + (this.days * 60 * 24) + this.minutes;
		this.reminder.setMinutes(minutesBefore);
	}

	/**
	 * Sets the number of hours before event occurrence the reminder shall be activated.<br>
	 * Deprecated function as we now use relative 'minutesBefore' values for reminder scheduling.
	 * Sets the minutesBefore value for this Reminder.
	 * 
	 * @sampleas setHours(Number)
	 * 
	 * @param hours The number of the hours before event occurrence the reminder shall be activated.
	 * @deprecated Replaced by reminder.setMinutesBefore().
	 */
	@Deprecated
	public void js_setHours(final Number hours)
	{
		this.hours = hours.intValue();
		this.minutesBefore = (this.hours * 60) + (this.days * 60 * 24) + this.minutes;
		this.reminder.setMinutes(minutesBefore);
	}

	/**
	 * Sets the method for the reminder.<br>
	 * Valid values are 'email', 'sms', 'alert' or 'popup' (case insensitive). Other values are ignored.
	 * 
	 * @sampleas setMethod(String)
	 * @param method  The method to be used for this reminder.
	 */
	public void js_setMethod(final String method)
	{
		// "alert" is stored as "popup"; any other value leaves the method unchanged.
		if (method.equalsIgnoreCase("email")) this.reminder.setMethod("email");
		else if (method.equalsIgnoreCase("sms")) this.reminder.setMethod("sms");
		else if (method.equalsIgnoreCase("alert") || method.equalsIgnoreCase("popup")) this.reminder.setMethod("popup");
		else return;
	}

	/**
	 * Sets the number of minutes before event occurrence the reminder shall be activated.<br>
	 * Deprecated function as we now use relative 'minutesBefore' values for reminder scheduling.
	 * Sets the minutesBefore value for this Reminder.
	 * 
	 * @sampleas setMinutes(Number)
	 * 
	 * @param minutes The number of the minutes before event occurrence the reminder shall be activated.
	 * @deprecated Replaced by reminder.setMinutesBefore().
	 */
	@Deprecated
	public void js_setMinutes(final Number minutes)
	{
		this.minutes = minutes.intValue();
		this.minutesBefore = (this.hours * 60) + (this.days * 60 * 24) + this.minutes;
		this.reminder.setMinutes(minutesBefore);
	}
	
	/**
	 * Sets the number of minutes before event occurrence the reminder shall be activated.
	 * Sets the minutesBefore value for this Reminder.
	 * 
	 * @sampleas setMinutesBefore(Number)
	 * 
	 * @param minutes The number of the minutesBefore before event occurrence the reminder shall be activated.
	 */
	public void js_setMinutesBefore(final Number minutes)
	{
		// Does not update days, hours or minutes, so a later deprecated setter replaces this
		// value.
		this.reminder.setMinutes(minutes.intValue());
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[Reminder: " + js_getMethod());
		// All minutes before the event are shown, so 90 minutes shows as 90.
		sb.append(" " + js_getMinutesBefore() + " minutes before");
		sb.append("]");
		return sb.toString();
	}

	protected EventReminder getReminder(final EventDateTime eventStart)
	{
		// Check if an absolute time has been set. If that is the case, we (the plugin)
		// need to set the reminder ourselves by calculating the reminder value in the
		// reminder, based on the appointment start time.
		if (this.absoluteTime != null)
		{
			// Absolute time takes precedence over any minutes set before.
			Date start = Google2Provider.createDateFromEventDateTime(eventStart);
			if (start == null) return null;		// error getting event date value, do not set any reminder.
			
			// Example: a start at 10:00 and an absolute time of 9:15 give 45 minutes. An absolute
			// time after the start gives a negative value.
			Number mins = (start.getTime() - absoluteTime.getTime())/(1000*60);
			minutesBefore = mins.intValue();
			this.reminder.setMinutes(minutesBefore);
		}
		
		return this.reminder;
	}
}
