package de.velnetro.plugin.google2;

import com.google.api.client.util.Data;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event.ExtendedProperties;
import com.google.api.services.calendar.model.Event.Organizer;
import com.google.api.services.calendar.model.Event.Reminders;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;
import com.servoy.j2db.util.Debug;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * <b>Event</b> handles events of your google calendars.
 */
@ServoyDocumented(scriptingName = "Event")
public class Event implements IScriptable, IJavaScriptType
{
	/**
	 * Each event's own, as SimpleDateFormat is not thread-safe; used only to format all-day dates
	 * as year-month-day strings.
	 */
	private SimpleDateFormat allDayFormat = new SimpleDateFormat("yyyy-MM-dd");
	{
		// it formats the day held by the UTC calendar below, so it formats in UTC too
		allDayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * The calendar entry that the event belongs to
	 */
	private CalendarListEntry calendar;

	/**
	 * The calendar service the event belongs to
	 */
	private CalendarService calendarService;
	private com.google.api.services.calendar.model.Event event;
	protected String _recurrenceRule;

	/**
	 * Generate a new Event
	 * 
	 * @sample var event = new Event();
	 */
	public Event()
	{
		event = new com.google.api.services.calendar.model.Event();
	}

	public Event(com.google.api.services.calendar.model.Event entry)
	{
		event = entry;
	}

	public Event(com.google.api.services.calendar.model.Event entry, CalendarListEntry calendar, CalendarService service)
	{
		this.event = entry;
		this.calendar = calendar;
		this.calendarService = service;
	}

	public String[] getParameterNames(String method)
	{
		if (method.equals("addReminder"))
		{
			return new String[] { "Reminder reminder / int days / Date absoluteTime", "[int hours]", "[int minutes]" };
		}
		else if (method.equals("addExtendedProperty"))
		{
			return new String[] { "ExtendedProperty extendedProperty / String name", "[String values]" };
		}
		else if (method.equals("addParticipant"))
		{
			return new String[] { "participantToAdd" };
		}
		else if (method.equals("removeParticipant"))
		{
			return new String[] { "participantToRemove" };
		}
		return null;
	}

	public String getSample(String method)
	{
		return null;
	}

	public String getToolTip(String method)
	{
		if (method.equals("allDay"))
		{
			return "Gets / Sets the all day property of this Event.";
		}
		else if (method.equals("description"))
		{
			return "Gets / Sets the description of this Event.";
		}
		else if (method.equals("end"))
		{
			return "Gets / Sets the end date of this Event.";
		}
		else if (method.equals("extendedProperties"))
		{
			return "Gets / Sets the ExtendedProperties[] array of this Event. " +
					"Extended properties are not visible anywhere in the Google UI and can be used to store additional information such as IDs.";
		}
		else if (method.equals("icalUid"))
		{
			return "Gets / Sets the UID property of this Event.";
		}
		else if (method.equals("location"))
		{
			return "Gets / Sets the location of this Event.";
		}
		else if (method.equals("organizer"))
		{
			return "Gets / Sets the organizer of this Event as Participant object.";
		}
		else if (method.equals("participants"))
		{
			return "Gets / Sets the participants of this Event as Particpant[] array.";
		}
		else if (method.equals("recurrenceRule"))
		{
			return "Gets / Sets the recurrence rule of this Event as RecurrenceRule object. When setting the rule, the method also accepts a String.";
		}
		else if (method.equals("reminders"))
		{
			return "Gets / Sets the reminders of this Event as Reminder[] array.";
		}
		else if (method.equals("sendEventNotification"))
		{
			return "Gets / Sets the send event notification property of this Event.";
		}
		else if (method.equals("start"))
		{
			return "Gets / Sets the start date of this Event.";
		}
		else if (method.equals("status"))
		{
			return "Gets / Sets the status of this Event. Possible values are <b>CANCELED</b>, <b>CONFIRMED</b> and <b>TENTATIVE</b>.";
		}
		else if (method.equals("title"))
		{
			return "Gets / Sets the title of this Event.";
		}
		else if (method.equals("addExtendedProperty"))
		{
			return "Adds the given ExtendedProperty or String name/String value pair to this Event.";
		}
		else if (method.equals("addParticipant"))
		{
			return "Adds the given Participant to this Event.";
		}
		else if (method.equals("addReminder"))
		{
			return "Adds the given Reminder to this Event.";
		}
		else if (method.equals("getEditUrl"))
		{
			return "Retrieves the event's access link";
		}
		else if (method.equals("getSelfLink"))
		{
			return "Retrieves the event's edit  link";
		}
		else if (method.equals("getId"))
		{
			return "Returns the unique ID of this Event.";
		}
		else if (method.equals("getLastModified"))
		{
			return "Returns the last modification date of this Event.";
		}
		else if (method.equals("getCreated"))
		{
			return "Returns the creation date of this Event.";
		}
		else if (method.equals("getPublished"))
		{
			return "Returns the creation date of this Event.";
		}
		else if (method.equals("getHtmlLink"))
		{
			return "Returns the HTML link of this Event.";
		}
		else if (method.equals("getAuthors"))
		{
			return "Returns a Person[] array of the authors of this event.";
		}
		else if (method.equals("removeParticipant"))
		{
			return "Removes the given participant.";
		}
		else if (method.equals("update"))
		{
			return "Updates this event and returns the updated Event.";
		}
		else if (method.equals("isFree"))
		{
			return "Gets / Sets the free/busy status of this event. If true, the event is marked as free, busy otherwise.";
		}
		return null;

	}

	public void js_addExtendedProperty(ExtendedProperty property)
	{
		ExtendedProperties props = event.getExtendedProperties();
		if (props == null)
		{
			props = new ExtendedProperties();
			event.setExtendedProperties(props);
		}
		if (props.getPrivate() == null) props.setPrivate(new HashMap<String, String>());
		props.getPrivate().put(property.getName(), property.getValue());
	}

	public void js_addExtendedProperty(String name, String value)
	{
		ExtendedProperties props = event.getExtendedProperties();
		if (props == null)
		{
			props = new ExtendedProperties();
			event.setExtendedProperties(props);
		}
		if (props.getPrivate() == null) props.setPrivate(new HashMap<String, String>());
		props.getPrivate().put(name, value);
	}

	public void js_addParticipant(Participant p)
	{
		addAttendee(p.getAttendee());
	}

	/**
	 * Adds the participant with the given email address
	 * 
	 * @param emailAddress
	 */
	public void js_addParticipant(String emailAddress)
	{
		js_addParticipant(emailAddress, Boolean.valueOf(true), null);
	}

	/**
	 * Adds the participant with given state of being required or optional. By default all participants are required.
	 * 
	 * @param emailAddress
	 * @param isRequired
	 */
	public void js_addParticipant(String emailAddress, Boolean isRequired)
	{
		js_addParticipant(emailAddress, isRequired, null);
	}

	/**
	 * Adds the participant with given state of being required or optional. By default all participants are required. Also the display name can be
	 * given explicitly, instead of using the one found in the address book/directory service
	 * 
	 * @param emailAddress
	 * @param isRequired
	 * @param displayName
	 */
	public void js_addParticipant(String emailAddress, Boolean isRequired, String displayName)
	{
		EventAttendee newParticipant = new EventAttendee();
		newParticipant.setEmail(emailAddress);
		if (!isRequired) newParticipant.setOptional(true);
		if (displayName != null) newParticipant.setDisplayName(displayName);
		addAttendee(newParticipant);
	}


	/**
	 * Gets / Sets the all day property of this Event.
	 * 
	 * @return The all day as boolean.
	 */
	public boolean js_getAllDay()
	{
		// An event counts as all day only when both ends carry a date without a time; a null start
		// or end yields false.
		if (Google2Provider.isDateOnly(event.getStart()) && Google2Provider.isDateOnly(event.getEnd()))
		{
			return true;
		}
		return false;
	}

	private Reminder addReminder(String method, int minutesBefore)
	{
		Reminders reminders = this.event.getReminders();
		if (reminders == null)
		{
			reminders = new Reminders();
		}
		List<EventReminder> overrides = reminders.getOverrides();
		if (overrides == null)
		{
			overrides = new ArrayList<EventReminder>();
		}
		// Adding any explicit reminder turns off the calendar's default reminders, since explicit
		// overrides replace them.
		reminders.setUseDefault(false);
		EventReminder r = new EventReminder();
		r.setMethod(method);
		r.setMinutes(minutesBefore);

		overrides.add(r);
		// The overrides list and the Reminders object are set back on the event because either may
		// have been created new above.
		reminders.setOverrides(overrides);
		this.event.setReminders(reminders);
		return new Reminder(r);
	}

	/**
	 * Adds a new reminder to this Event.
	 * 
	 * @param method
	 * @param minutesBefore
	 * @return the reminder.
	 */
	public Reminder js_addReminder(String method, Number minutesBefore)
	{
		return addReminder(method, minutesBefore.intValue());
	}

	/**
	 * Adds a new reminder to this Event.
	 * 
	 * @deprecated use addReminder(String,Number) instead.
	 * @param days
	 * @param hours
	 * @param minutes
	 * 
	 * @sample event.addReminder(1, 2, 30);
	 * @return the reminder.
	 */
	@Deprecated
	public Reminder js_addReminder(Number days, Number hours, Number minutes)
	{
		int minutesBefore = 0;
		if (days != null)
		{
			// Example: 1 day, 2 hours, 30 minutes gives 1440 + 120 + 30 = 1590 minutes before
			// start; null parts count as zero.
			minutesBefore += days.intValue() * 24 * 60;
		}
		if (hours != null)
		{
			minutesBefore += hours.intValue() * 60;
		}
		if (minutes != null)
		{
			minutesBefore += minutes.intValue();
		}
		return addReminder("popup", minutesBefore);
	}

	/**
	 * Adds a new reminder to this Event.
	 * 
	 * @deprecated use addReminder(String,Number) instead.
	 * @param reminderDate
	 * @sample addReminder(new Date());
	 * @return the reminder or null if reminderDate is in the future.
	 */
	@Deprecated
	public Reminder js_addReminder(Date reminderDate)
	{
		Number minutesBefore = 0;
		if (event.getStart() == null) return null;
		Date start = Google2Provider.createDateFromEventDateTime(event.getStart());

		// A reminder time after the start cannot be expressed as minutes before, so null is
		// returned.
		if (reminderDate.getTime() > start.getTime()) return null;
		// Whole minutes, truncated; for example a reminder 90.5 minutes before the start gives 90.
		minutesBefore = (start.getTime() - reminderDate.getTime()) / 60000;
		return addReminder("popup", minutesBefore.intValue());
	}

	/**
	 * Adds the given reminder to this Event.
	 * 
	 * @param reminder
	 * @return the new reminder
	 * 
	 * @sample addReminder(new Reminder());
	 */
	public Reminder js_addReminder(Reminder reminder)
	{
		// The reminder is resolved against the current start, so it should be added after the
		// start is set.
		EventReminder r = reminder.getReminder(event.getStart());
		return addReminder(r.getMethod(), r.getMinutes());
	}

	/**
	 * Retrieves a Person[] array for the authors of this Event.
	 * 
	 * @deprecated
	 * @return
	 */
	@Deprecated
	public Object js_getAuthors()
	{
		return null;
	}

	/**
	 * Returns the creation date of this Event.
	 * 
	 * @return the creation date.
	 */
	public Date js_getCreated()
	{
		return Google2Provider.createDateFromDateTime(event.getCreated());
	}

	/**
	 * Gets / Sets the description of this Event.
	 * 
	 * @return the description.
	 */
	public String js_getDescription()
	{
		return event.getDescription();
	}

	/**
	 * Gets / Sets the end date of this Event.
	 * 
	 * @return the end date.
	 */
	public Date js_getEnd()
	{
		return Google2Provider.createDateFromEventDateTime(event.getEnd());
	}

	/**
	 * Gets / Sets the ExtendedProperties[] array of this Event. <br>
	 * <br>
	 * Extended properties are not visible anywhere in the Google UI and can be used to store additional information such as IDs.
	 * 
	 * @return the array of extended properties.
	 */
	public ExtendedProperty[] js_getExtendedProperties()
	{
		ExtendedProperties props = event.getExtendedProperties();
		if (props == null) return new ExtendedProperty[0];
		// Calendar keeps them as private (to this calendar) and shared (with the attendees) ones.
		Map<String, String> entrySet = new LinkedHashMap<String, String>();
		if (props.getShared() != null) entrySet.putAll(props.getShared());
		if (props.getPrivate() != null) entrySet.putAll(props.getPrivate());
		ArrayList<ExtendedProperty> result = new ArrayList<ExtendedProperty>();
		for (Map.Entry<String, String> entry : entrySet.entrySet())
		{
			// Each value is turned into a string, so non-string values are flattened when read
			// back.
			ExtendedProperty prop = new ExtendedProperty(entry.getKey(), entry.getValue().toString());
			result.add(prop);
		}
		return result.toArray(new ExtendedProperty[result.size()]);
	}

	public Boolean js_getGuestsCanInviteOthers()
	{
		return event.getGuestsCanInviteOthers();
	}

	public Boolean js_getGuestsCanModify()
	{
		return event.getGuestsCanModify();
	}

	public String js_getCreatorEmail()
	{
		return event.getCreator() != null ? event.getCreator().getEmail() : null;
	}

	public Boolean js_getGuestsCanSeeOtherGuests()
	{
		return event.getGuestsCanSeeOtherGuests();
	}

	/**
	 * Gets the event's JSON source.
	 * 
	 * @return the JSON source.
	 */
	public String js_getJSON()
	{
		try
		{
			return event.toPrettyString();
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Returns the HTML link of this Event.
	 * 
	 * @return the HTML link.
	 */
	public String js_getHtmlLink()
	{
		return event.getHtmlLink();
	}

	/**
	 * Gets / Sets the UID property of this Event.
	 * 
	 * @return the UID.
	 */
	public String js_getIcalUid()
	{
		return event.getICalUID();
	}

	/**
	 * Returns the unique ID of this Event.
	 * 
	 * @return the id.
	 */
	public String js_getId()
	{
		return event.getId();
	}

	/**
	 * Gets / Sets the free/busy status of this event. If true, the event is marked as free, busy otherwise.
	 * 
	 * @return true if event is marked as free. False otherwise
	 */
	public boolean js_getIsFree()
	{
		String transparency = event.getTransparency();
		// A missing transparency is Google's default, opaque: busy.
		if (transparency == null) return false;
		return event.getTransparency().equals("transparent");
	}


	/**
	 * Gets the last modification date of this Event.
	 * 
	 * @return the last modification date.
	 */
	public Date js_getLastModified()
	{
		return Google2Provider.createDateFromDateTime(event.getUpdated());
	}

	/**
	 * Gets / Sets the location of this Event.
	 * 
	 * @return the location.
	 */
	public String js_getLocation()
	{
		return event.getLocation();
	}

	/**
	 * Gets / Sets the organizer of this Event as Participant object.
	 * 
	 * @return the organizer.
	 */
	public Participant js_getOrganizer()
	{
		return new Participant(event.getOrganizer());
	}

	/**
	 * Gets / Sets the participants of this Event as Particpant[] array.
	 * 
	 * @return the participants.
	 */
	public Participant[] js_getParticipants()
	{
		List<EventAttendee> atts = event.getAttendees();
		ArrayList<Participant> result = new ArrayList<Participant>();

		Organizer org = event.getOrganizer();
		boolean organizerFound = false;

		if (atts != null && atts.size() > 0)
		{
			for (EventAttendee eventAttendee : atts)
			{
				Boolean isOrg = eventAttendee.getOrganizer();
				// An attendee counts as organizer when the flag is set to anything other than the
				// client library's null marker.
				if (isOrg != null && isOrg != Data.NULL_BOOLEAN)
				{
					organizerFound = true;
				}
				result.add(new Participant(eventAttendee));
			}
		}
		// If no attendee is flagged as organizer, the organizer is appended as an extra
		// participant, so the array can be longer than the attendee list.
		if (!organizerFound)
		{
			result.add(new Participant(org));
		}
		return result.toArray(new Participant[result.size()]);
	}

	/**
	 * Returns the creation date of this Event.
	 * 
	 * @deprecated use js_getCreated
	 * @return
	 */
	@Deprecated
	public Date js_getPublished()
	{
		return Google2Provider.createDateFromDateTime(event.getCreated());
	}

	private Recurrence getRecurrence()
	{
		List<String> recur = event.getRecurrence();
		if (recur == null) return null;
		RecurrenceRule rrule = null;
		ExRule exrule = null;
		RDate rdate = null;
		ExDate exdate = null;
		for (String string : recur)
		{
			// Prefixes are matched case-insensitively, but only the upper-case "RRULE:" is removed
			// from the text handed to RecurrenceRule.
			if (string.toLowerCase().startsWith("rrule:"))
			{
				rrule = new RecurrenceRule(string.replaceAll("RRULE:", "").trim());
			}
			else if (string.toLowerCase().startsWith("exrule:"))
			{
				exrule = new ExRule(string.trim());
			}
			else if (string.toLowerCase().startsWith("rdate:"))
			{
				rdate = new RDate(string.trim());
			}
			else if (string.toLowerCase().startsWith("exdate:"))
			{
				exdate = new ExDate(string.trim());
			}
		}
		// If several lines share a prefix, only the last of each kind is kept.
		return new Recurrence(rrule, exrule, rdate, exdate);
	}

	/**
	 * Gets / Sets the recurrence rule of this Event as RecurrenceRule object. When setting the rule, the method also accepts a String.
	 * 
	 * @return the rule.
	 */
	public RecurrenceRule js_getRecurrenceRule()
	{
		Recurrence r = getRecurrence();
		if (r == null) return null;
		return r.js_getRrule();
	}

	/**
	 * Returns the recurrence id, or null if this is not a recurring event.
	 * @return the recurrencing id.
	 */
	public String js_getRecurringEventId()
	{
		return event.getRecurringEventId();
	}
	
	/**
	 * Returns the original time of a modified event, or null if this is not the original event of a modified recurring event.
	 * @return the original time.
	 */
	public Date js_getOriginalStartTime()
	{
		return Google2Provider.createDateFromEventDateTime(event.getOriginalStartTime());
	}
	/**
	 * Gets / Sets the reminders of this Event as Reminder[] array.
	 * 
	 * @return the reminder array.
	 */
	public Reminder[] js_getReminders()
	{
		ArrayList<Reminder> result = new ArrayList<Reminder>();
		Reminders r = event.getReminders();
		if (r != null)
		{
			List<EventReminder> reminders = r.getOverrides();
			if (reminders != null)
			{
				for (EventReminder eventReminder : reminders)
				{
					result.add(new Reminder(eventReminder));
				}
			}
		}
		return result.toArray(new Reminder[result.size()]);
	}

	/**
	 * Gets / Sets the send event notification property of this Event.
	 * 
	 * @return
	 * @deprecated
	 */
	public boolean js_getSendEventNotifications()
	{
		return false;
	}

	public Number js_getSequence()
	{
		return event.getSequence();
	}


	/**
	 * Gets / Sets the start date of this Event.
	 * 
	 * @return the start date.
	 */
	public Date js_getStart()
	{
		return Google2Provider.createDateFromEventDateTime(event.getStart());
	}

	/**
	 * Gets / Sets the status of this Event. Possible values are:
	 * <ul>
	 * <li> CANCELED
	 * <li> CONFIRMED
	 * <li> TENTATIVE
	 * </ul>
	 * 
	 * @return the status.
	 */
	public String js_getStatus()
	{
		return event.getStatus();
	}

	/**
	 * Gets / Sets the title of this Event.
	 * 
	 * @return the title.
	 */
	public String js_getTitle()
	{
		return event.getSummary();
	}

	public String js_getVisibility()
	{
		return event.getVisibility();
	}


	/**
	 * Removes the given participant.
	 * 
	 * @param p
	 */
	public void js_removeParticipant(Participant p)
	{
		List<EventAttendee> participants = event.getAttendees();
		for (EventAttendee eventWho : participants)
		{
			// Emails are compared case-insensitively and only the first match is removed; the loop
			// breaks at once because removing while iterating would otherwise fail.
			if (eventWho.getEmail().equalsIgnoreCase(p.js_getEmail()))
			{
				participants.remove(eventWho);
				break;
			}
		}
	}

	public void js_setAllDay(boolean allDay)
	{
		if (allDay)
		{
			String timezone = null;
			if (calendar != null)
			{
				timezone = calendar.getTimeZone();
			}

			java.util.Calendar c = java.util.Calendar.getInstance();
			if (event.getStart() != null && event.getStart().getDateTime() != null)
			{
				// The event's UTC calendar is cleared before reuse so no fields from an earlier call
				// leak into this date.
				gmtCalendar.clear();
				c.clear();
				Date start = Google2Provider.createDateFromEventDateTime(event.getStart());
				if (timezone == null)
				{
					// Without a calendar time zone, the default zone's ID is stored; this runs only
					// when the start still has a date-time part.
					timezone = TimeZone.getDefault().getID();
				}
				c.setTimeInMillis(start.getTime());
				// Only year, month and day are copied from the local calendar into the UTC one, so
				// the formatted date is the local calendar day with the time dropped.
				gmtCalendar.set(java.util.Calendar.YEAR, c.get(java.util.Calendar.YEAR));
				gmtCalendar.set(java.util.Calendar.MONTH, c.get(java.util.Calendar.MONTH));
				gmtCalendar.set(java.util.Calendar.DAY_OF_MONTH, c.get(java.util.Calendar.DAY_OF_MONTH));

				String startDateString = allDayFormat.format(gmtCalendar.getTime());

				Debug.debug("startDateString is " + startDateString);

				EventDateTime startDt = new EventDateTime().setDate(new DateTime(startDateString)).setTimeZone(timezone);

				Debug.debug("startDt is " + startDt);


				event.setStart(startDt);
			}
			// The end is converted on its own and only when it still has a date-time part, so a
			// start and end already date-only are left unchanged.
			if (event.getEnd() != null && event.getEnd().getDateTime() != null)
			{
				gmtCalendar.clear();
				c.clear();
				Date end = Google2Provider.createDateFromEventDateTime(event.getEnd());
				if (timezone == null)
				{
					timezone = TimeZone.getDefault().getID();
				}
				c.setTimeInMillis(end.getTime());
				gmtCalendar.set(java.util.Calendar.YEAR, c.get(java.util.Calendar.YEAR));
				gmtCalendar.set(java.util.Calendar.MONTH, c.get(java.util.Calendar.MONTH));
				gmtCalendar.set(java.util.Calendar.DAY_OF_MONTH, c.get(java.util.Calendar.DAY_OF_MONTH));
				String endDateString = allDayFormat.format(gmtCalendar.getTime());
				EventDateTime endDt = new EventDateTime().setDate(new DateTime(endDateString)).setTimeZone(timezone);

				event.setEnd(endDt);
			}
		}
	}

	/**
	 * Each event's own, as Calendar is not thread-safe, and kept in UTC so that formatting the
	 * copied year, month and day gives the same date string whatever the JVM default zone is.
	 */
	private java.util.Calendar gmtCalendar = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	/**
	 * Gets / Sets the description of this Event.
	 * 
	 * @param description
	 */
	public void js_setDescription(String description)
	{
		event.setDescription(description);
	}

	/**
	 * Gets / Sets the end date of this Event.
	 * 
	 * @param end
	 * 
	 * @sample event.setEnd(new Date());
	 */
	public void js_setEnd(Date end)
	{
		String timezone;
		if (calendar != null)
		{
			timezone = calendar.getTimeZone();
		}
		else
		{
			timezone = TimeZone.getDefault().getID();
		}

		DateTime startDt;
		// A time of exactly midnight is stored without the calendar zone, any other time with it;
		// the zone string is still attached in both cases.
		if (end.getHours() == 0 && end.getMinutes() == 0 && end.getSeconds() == 0)
		{
			startDt = new DateTime(end);
		}
		else
		{
			startDt = new DateTime(end, TimeZone.getTimeZone(timezone));
		}

		event.setEnd(new EventDateTime().setDateTime(startDt).setTimeZone(timezone));
	}

	/**
	 * Sets the etag of this Event.
	 * 
	 * @param value
	 */
	public void js_setEtag(String value)
	{
		event.setEtag(value);
	}

	/**
	 * Gets / Sets the ExtendedProperty[] array of this Event. Extended properties are not visible anywhere in the Google UI and can be used to store
	 * additional information such as IDs.
	 * 
	 * @param properties
	 */
	public void js_setExtendedProperties(ExtendedProperty[] properties)
	{
		ExtendedProperties props = new ExtendedProperties().setPrivate(new HashMap<String, String>());
		for (int i = 0; i < properties.length; i++)
		{
			props.getPrivate().put(properties[i].getName(), properties[i].getValue());
		}
		event.setExtendedProperties(props);
	}

	public void js_setGuestsCanInviteOthers(Boolean guestsCanInviteOthers)
	{
		event.setGuestsCanInviteOthers(guestsCanInviteOthers);
	}

	public void js_setGuestsCanModify(Boolean guestsCanModify)
	{
		event.setGuestsCanModify(guestsCanModify);
	}

	public void js_setGuestsCanSeeOtherGuests(Boolean guestsCanSeeOtherGuests)
	{
		event.setGuestsCanSeeOtherGuests(guestsCanSeeOtherGuests);
	}

	/**
	 * Gets / Sets the UID property of this Event.
	 * 
	 * @param uid
	 */
	public void js_setIcalUid(String uid)
	{
		event.setICalUID(uid);
	}


	/**
	 * mark the event as free (no busy period). Busy otherwise.
	 * 
	 * @param isFree
	 */
	public void js_setIsFree(boolean isFree)
	{
		if (isFree)
			event.setTransparency("transparent");
		else
			event.setTransparency("opaque");
	}

	/**
	 * Gets / Sets the location of this Event.
	 * 
	 * @param location
	 */
	public void js_setLocation(String location)
	{
		event.setLocation(location);
	}

	/**
	 * Gets / Sets the organizer of this Event as Participant object.
	 * 
	 * @param organizer
	 */
	public void js_setOrganizer(Participant organizer)
	{
		event.setOrganizer(organizer.getOrganizer());
	}

	/**
	 * Gets / Sets the participants of this Event as Particpant[] array.
	 * 
	 * @param participants
	 */
	public void js_setParticipants(Participant[] participants)
	{
		// Existing attendees are cleared first, so passing null leaves the event with no
		// participants.
		if (event.getAttendees() != null)
		{
			event.getAttendees().clear();
		}
		if (participants == null) return;

		List<EventAttendee> atts = event.getAttendees();
		if (atts == null)
		{
			atts = new ArrayList<EventAttendee>();
			event.setAttendees(atts);
		}
		for (int i = 0; i < participants.length; i++)
		{
			atts.add(participants[i].getAttendee());
		}
	}

	/**
	 * Sets the recurrence rule of this Event as RecurrenceRule object. When setting the rule, the method also accepts a String.
	 * 
	 * @param rule
	 */
	public void js_setRecurrenceRule(RecurrenceRule rule)
	{
		setRecurrenceRule(rule);
	}

	/**
	 * Replaces an existing RRULE line with the given rule; null clears the whole recurrence.
	 */
	private void setRecurrenceRule(RecurrenceRule rule)
	{
		if (rule == null)
		{
			event.setRecurrence(null);
			return;
		}
		List<String> recur = event.getRecurrence();
		if (recur == null)
		{
			recur = new ArrayList<String>();
		}
		for (String string : recur)
		{
			if (string.toLowerCase().startsWith("rrule:"))
			{
				// Only the first RRULE line is replaced and the loop stops right after removal to
				// avoid a concurrent-modification failure; other recurrence lines stay.
				recur.remove(string);
				break;
			}
		}
		recur.add(rule.getRule().toString().trim());
		event.setRecurrence(recur);
	}

	public RecurrenceRule js_setRecurrence(String frequency, Date until)
	{
		RecurrenceRule rrule = new RecurrenceRule(frequency, until);
		setRecurrenceRule(rrule);
		return rrule;
	}

	public RecurrenceRule js_setRecurrence(String frequency, Number count)
	{
		RecurrenceRule rrule = new RecurrenceRule(frequency, count.intValue());
		setRecurrenceRule(rrule);
		return rrule;
	}

	public RecurrenceRule js_setRecurrence(String rule)
	{
		RecurrenceRule rrule = new RecurrenceRule(rule);
		setRecurrenceRule(rrule);
		return rrule;
	}

	public void js_setSequence(Number sequence)
	{
		if (sequence == null) return;
		event.setSequence(sequence.intValue());
	}

	/**
	 * Gets / Sets the reminders of this Event as Reminder[] array.
	 * 
	 * @param reminders
	 * @sample object.setReminders([new Reminder(1, 2, 0), new Reminder(), new Reminder(new Date())]);
	 */
	public void js_setReminders(Reminder[] reminders)
	{
		// Passing null sends a Reminders object with no overrides and no use-default setting.
		Reminders r = new Reminders();
		if (reminders != null)
		{
			List<EventReminder> overrides = new ArrayList<EventReminder>();
			r.setUseDefault(false);

			for (int i = 0; i < reminders.length; i++)
			{
				// Each reminder is resolved against the current start, so set the start before the
				// reminders.
				overrides.add(reminders[i].getReminder(event.getStart()));
			}
			r.setOverrides(overrides);
		}
		event.setReminders(r);
	}

	/**
	 * Gets / Sets the send event notification property of this Event.
	 * 
	 * @param sendEventNotifications
	 */
	@Deprecated
	public void js_setSendEventNotifications(boolean sendEventNotifications)
	{
		// ignore.
	}

	/**
	 * Gets / Sets the start date of this Event.
	 * 
	 * @param start
	 * 
	 * @sample event.setStart(new Date());
	 */
	public void js_setStart(Date start)
	{
		String timezone;
		if (calendar != null)
		{
			timezone = calendar.getTimeZone();
		}
		else
		{
			timezone = TimeZone.getDefault().getID();
		}

		DateTime startDt;
		// Midnight is treated like in js_setEnd: the DateTime is built without the calendar zone.
		if (start.getHours() == 0 && start.getMinutes() == 0 && start.getSeconds() == 0)
		{
			startDt = new DateTime(start);
		}
		else
		{
			startDt = new DateTime(start, TimeZone.getTimeZone(timezone));
		}

		event.setStart(new EventDateTime().setDateTime(startDt).setTimeZone(timezone));
	}

	/**
	 * Gets / Sets the status of this Event. Possible values are <b>CANCELED</b>, <b>CONFIRMED</b> and <b>TENTATIVE</b>.
	 * 
	 * @param status
	 */
	public void js_setStatus(String status)
	{
		// Status is sent in lower case, so CONFIRMED becomes confirmed.
		event.setStatus(status.toLowerCase());
	}

	/**
	 * Gets / Sets the title of this Event.
	 * 
	 * @param title
	 */
	public void js_setTitle(String title)
	{
		event.setSummary(title);
	}

	public void js_setVisibility(String visibility)
	{
		event.setVisibility(visibility);
	}

	/**
	 * Updates the properties of this Event. This method returns this Event instance with the updated properties.
	 * 
	 * @return an up to date instance of this Event.
	 */
	public Event js_update()
	{
		try
		{
			// Requires a calendar and service, set by the three-argument constructor or the
			// setters; the local event is replaced by the server's copy.
			com.google.api.services.calendar.model.Event result = calendarService.getClient().events().update(calendar.getId(), event.getId(), event).setOauthToken(
				calendarService.getOAuthToken()).execute();
			this.event = result;
			return this;
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
			// On I/O failure the error is handed to the provider and null returned while the local
			// event stays unchanged.
			return null;
		}
	}


	/**
	 * The title or summary of the Event.
	 */
	@Override
	public String toString()
	{
		return "[Event: " + event.getSummary() + "]";
	}

	/**
	 * Adds given Attendee to the event. If an Attendee with the same email exists, it will be overwritten.
	 */
	private void addAttendee(EventAttendee attendeeToAdd)
	{
		List<EventAttendee> participants = event.getAttendees();
		if (participants != null)
		{
			for (EventAttendee eventWho : participants)
			{
				// Matching is by email, case-insensitive; an existing attendee with the same
				// address is replaced, so the list never holds two entries for one address added
				// here.
				if (eventWho.getEmail().equalsIgnoreCase(attendeeToAdd.getEmail()))
				{
					participants.remove(eventWho);
					break;
				}
			}
			participants.add(attendeeToAdd);
		}
		else
		{
			participants = new ArrayList<EventAttendee>();
			participants.add(attendeeToAdd);
			event.setAttendees(participants);
		}
	}

	protected com.google.api.services.calendar.model.Event getEvent()
	{
		return event;
	}

	protected void setCalendar(CalendarListEntry _calendar)
	{
		this.calendar = _calendar;
	}

	protected void setEvent(com.google.api.services.calendar.model.Event ev)
	{
		this.event = ev;
	}

	protected void setService(CalendarService _service)
	{
		this.calendarService = _service;
	}
}
