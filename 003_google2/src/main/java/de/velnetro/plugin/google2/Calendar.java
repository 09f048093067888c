package de.velnetro.plugin.google2;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * This object represents a calendar.
 * @private
 */
@ServoyDocumented(scriptingName = "Calendar")
public class Calendar implements IScriptable, IJavaScriptType
{

	private CalendarListEntry calendarListEntry;
	private CalendarService service;

	public Calendar()
	{
		super();
	}



	public Calendar(CalendarListEntry entry, CalendarService service)
	{
		this.calendarListEntry = entry;
		this.service = service;
	}



	public String getToolTip(String method)
	{
		if (method.equals("addEvent"))
		{
			return "Adds the given Event to this Calendar.";
		}
		if (method.equals("addLocation"))
		{
			return "Adds a location to this Calendar.";
		}
		if (method.equals("deleteEvent"))
		{
			return "Deletes the given Event from this Calendar.";
		}
		if (method.equals("canEdit"))
		{
			return "Returns true if this Calendar can be edited.";
		}
		if (method.equals("color"))
		{
			return "Gets / Sets the color of this Calendar in the Google UI.";
		}
		if (method.equals("getEvents"))
		{
			return "Returns an Event[] array with all events of this Calendar.";
		}
		if (method.equals("getEventsBetween"))
		{
			return "Returns an Event[] array with all events between the two given dates of this Calendar.";
		}
		if (method.equals("getEventsByQuery"))
		{
			return "Returns an Event[] array with all events of this Calendar that match the given full text query.";
		}
		if (method.equals("getEventsModifiedBetween"))
		{
			return "Returns an Event[] array with all events of this Calendar that have been modified between the two given dates.";
		}
		if (method.equals("hidden"))
		{
			return "Gets / Sets the hidden property of this Calendar in the Google UI.";
		}
		if (method.equals("getId"))
		{
			return "Returns the unique ID of this Calendar.";
		}
		if (method.equals("getLastModified"))
		{
			return "Returns date on which this Calendar has been last modified.";
		}
		if (method.equals("location"))
		{
			return "Gets / Sets the location property of this Calendar.";
		}
		if (method.equals("getPublished"))
		{
			return "Returns the date of which this Calendar was published (created).";
		}
		if (method.equals("selected"))
		{
			return "Gets / Sets the selected property of this Calendar in the Google UI.";
		}
		if (method.equals("summary"))
		{
			return "Gets / Sets the summary of this Calendar.";
		}
		if (method.equals("timeZone"))
		{
			return "Gets / Sets the time zone of this Calendar.";
		}
		if (method.equals("title"))
		{
			return "Gets / Sets the title (name) of this Calendar.";
		}
		if (method.equals("quickAdd"))
		{
			return "Creates an event from the given String (e.g. \"Dinner with Tom tomorrow at 9pm\") and returns that event.";
		}
		if (method.equals("updateEvent"))
		{
			return "Updates the given event in this Calendar and returns the resulting Event.";
		}
		if (method.equals("getEventById"))
		{
			return "Returns the event with the given ID.";
		}
		// Names without a tooltip give null.
		return null;
	}



	public boolean isDeprecated(String method)
	{
		return false;
	}



	/**
	 * Adds the given Event to this Calendar.
	 * @param event The Event to add.
	 */
	public Event js_addEvent(Event event)
	{
		// The event is bound to this calendar and service before the insert. That way the returned
		// Event can later update or delete itself against the same calendar.
		event.setCalendar(calendarListEntry);
		event.setService(service);
		try
		{
			com.google.api.services.calendar.model.Event result = service.getClient().events().insert(calendarListEntry.getId(), event.getEvent())
				.setOauthToken(service.getOAuthToken()).execute();
			// The wrapper now holds the server's copy, which includes the id and other fields the
			// server assigns. The same Event object is returned, not a new one.
			event.setEvent(result);
			return event;
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
			// On failure the error goes to handleError and callers get null, not an exception.
			return null;
		}
	}



	/**
	 * Sets the location of this calendar.
	 * @param location The location of the calendar.
	 */
	public void js_addLocation(String location)
	{
		calendarListEntry.setLocation(location);
	}



	/**
	 * Returns true if this Calendar can be edited.
	 */
	public boolean js_getCanEdit()
	{
		String acl = calendarListEntry.getAccessRole();
		// Only the access roles "owner" and "writer" count as editable. A null role from an entry
		// that lacks one would throw here.
		if (!acl.equals("owner") && !acl.equals("writer"))
		{
			return false;
		}
		return true;
	}

	/**
	 * Sets the color of the calendar.
	 * @param color The color of the calendar.
	 */
	public void js_setColor(String color)
	{
		// The colorId is cleared so the explicit background color takes effect. A set colorId
		// would otherwise pick the palette color.
		calendarListEntry.setColorId(null);
		calendarListEntry.setBackgroundColor(color);
	}

	/**
	 * Returns the color of this calendar.
	 */
	public String js_getColor()
	{
		// The background color is read, which js_setColor sets and Google keeps with the colorId.
		return calendarListEntry.getBackgroundColor();
	}




	public String js_getJSON()
	{
		try
		{
			// This pretty-prints the entry held locally, including any unsaved setter changes.
			return calendarListEntry.toPrettyString();
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	public boolean js_deleteEvent(Event eventToDelete)
	{
		try
		{
			// The delete uses only the event's id. It returns true when the request succeeded and
			// false after any IOException.
			service.getClient().events().delete(calendarListEntry.getId(), eventToDelete.getEvent().getId())
				.setOauthToken(service.getOAuthToken()).execute();
			return true;
		}
		catch (IOException e1)
		{
			Google2Provider.handleError(e1);
			return false;
		}
	}

	/**
	 * Returns the description of this calendar.
	 */
	public String js_getDescription()
	{
		return calendarListEntry.getDescription();
	}

	/**
	 * Returns the event with the given ID.
	 * @param eventId The ID of the event to retrieve.
	 */
	public Event js_getEventById(String eventId)
	{
		try
		{
			com.google.api.services.calendar.model.Event e = service.getClient().events().get(calendarListEntry.getId(), eventId)
				.setOauthToken(service.getOAuthToken()).execute();
			// This branch is reached only if execute returns no body. A missing event surfaces as
			// an IOException instead, which handleError processes.
			if (e == null)
			{
				return null;
			}
			return new Event(e, calendarListEntry, service);
		}
		catch (IOException e1)
		{
			Google2Provider.handleError(e1);
			return null;
		}
	}

	/**
	 * Returns all events of this calendar.
	 */
	public Event[] js_getEvents()
	{
		try
		{
			String pageToken = null;
			ArrayList<Event> result = new ArrayList<Event>();
			// The Calendar API returns results in pages. The loop requests pages until no
			// next-page token comes back. A null token on the first call asks for the first page.
			do
			{
				Events events = service.getClient().events().list(calendarListEntry.getId()).setPageToken(pageToken).setOauthToken(service.getOAuthToken())
					.execute();
				// A page with no items would give null here and the loop would throw. This code
				// only runs over pages that do contain items.
				List<com.google.api.services.calendar.model.Event> items = events.getItems();

				for (com.google.api.services.calendar.model.Event event : items)
				{
					result.add(new Event(event, calendarListEntry, service));
				}
				pageToken = events.getNextPageToken();
			}
			while (pageToken != null);
			// Pages are gathered in full before the array is returned, so any IOException on a
			// later page discards all earlier pages and the method returns null.
			return result.toArray(new Event[result.size()]);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}



	/**
	 * Returns all events of this calendar that match the given query (e.g. "People Meeting").
	 * @param queryString The query string.
	 */
	public Event[] js_getEventsByQuery(String queryString)
	{
		String pageToken = null;
		ArrayList<Event> result = new ArrayList<Event>();
		try
		{
			do
			{
				// setQ sends the string to the server as a full-text query. Matching is done
				// there, not in this loop.
				Events events = service.getClient().events().list(calendarListEntry.getId()).setPageToken(pageToken).setQ(queryString)
					.setOauthToken(service.getOAuthToken()).execute();
				List<com.google.api.services.calendar.model.Event> items = events.getItems();
				for (com.google.api.services.calendar.model.Event event : items)
				{
					result.add(new Event(event, calendarListEntry, service));
				}
				pageToken = events.getNextPageToken();
			}
			while (pageToken != null);
			return result.toArray(new Event[result.size()]);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}



	/**
	 * Returns all events between the two given dates for this calendar.
	 * @param start Date The start date.
	 * @param end Date The end date.
	 */
	public Event[] js_getEventsBetween(Date start, Date end)
	{
		// These bounds are passed as they are to timeMin and timeMax. No check is made that start
		// is before end, and a null Date fails here, before any request.
		DateTime timeMin = new DateTime(start);
		DateTime timeMax = new DateTime(end);
		String pageToken = null;
		ArrayList<Event> result = new ArrayList<Event>();
		try
		{
			do
			{
				Events events = service.getClient().events().list(calendarListEntry.getId()).setTimeMin(timeMin).setTimeMax(timeMax).setPageToken(pageToken)
					.setOauthToken(service.getOAuthToken()).execute();
				List<com.google.api.services.calendar.model.Event> items = events.getItems();
				for (com.google.api.services.calendar.model.Event event : items)
				{
					result.add(new Event(event, calendarListEntry, service));
				}
				pageToken = events.getNextPageToken();
			}
			while (pageToken != null);
			return result.toArray(new Event[result.size()]);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}



	/**
	 * Returns the ID of the calendar.
	 */
	public String js_getId()
	{
		return calendarListEntry.getId();
	}



	/**
	 * Returns the events that have been modified since the given start date.
	 *
	 * @deprecated Replaced by js_getEventsModifiedAfter.
	 * @param start Date The start date.
	 * @param end Date The end date.
	 */
	@Deprecated
	public Event[] js_getEventsModifiedBetween(Date start, Date end)
	{
		// Only start is used, as a lower bound on the last-modified time. The end argument is
		// ignored, so this behaves like js_getEventsModifiedAfter.
		DateTime updatedMin = new DateTime(start);
		try
		{
			ArrayList<Event> result = new ArrayList<Event>();
			String pageToken = null;
			do
			{
				Events events = service.getClient().events().list(calendarListEntry.getId()).setUpdatedMin(updatedMin).setPageToken(pageToken)
					.setOauthToken(service.getOAuthToken()).execute();
				List<com.google.api.services.calendar.model.Event> items = events.getItems();

				for (com.google.api.services.calendar.model.Event event : items)
				{
					result.add(new Event(event, calendarListEntry, service));
				}
				pageToken = events.getNextPageToken();
			}
			while (pageToken != null);
			return result.toArray(new Event[result.size()]);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}
	
	/**
	 * Returns the events of this calendar that have been modified after the given date.
	 * @param lastModified The date after which the events were modified.
	 */
	public Event[] js_getEventsModifiedAfter(Date lastModified)
	{
		DateTime updatedMin = new DateTime(lastModified);
		try
		{
			ArrayList<Event> result = new ArrayList<Event>();
			String pageToken = null;
			do
			{
				Events events = service.getClient().events().list(calendarListEntry.getId()).setUpdatedMin(updatedMin).setPageToken(pageToken)
					.setOauthToken(service.getOAuthToken()).execute();
				List<com.google.api.services.calendar.model.Event> items = events.getItems();

				for (com.google.api.services.calendar.model.Event event : items)
				{
					result.add(new Event(event, calendarListEntry, service));
				}
				pageToken = events.getNextPageToken();
			}
			while (pageToken != null);
			return result.toArray(new Event[result.size()]);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}



	/**
	 * Returns whether this calendar is hidden in the calendar list.
	 *
	 * @return <code>false</code> if the property is unspecified
	 */
	public boolean js_getHidden()
	{
		// Hidden is a Boolean on the entry. An unset value counts as false.
		return (calendarListEntry.getHidden() != null) ? calendarListEntry.getHidden() : false;
	}



	/**
	 * Returns the last modified date; always <code>null</code>.
	 * 
	 * @deprecated Not used anymore
	 */
	@Deprecated
	public Date js_getLastModified()
	{
		return null;
	}
	
	
	
	public String js_getLocation()
	{
		return calendarListEntry.getLocation();
	}
	
	
	
	/**
	 * Returns the publication date for this calendar; always <code>null</code>.
	 *
	 * @deprecated Not used anymore
	 */
	@Deprecated
	public Date js_getPublished()
	{
		return null;
	}



	/**
	 * Returns whether the calendar content shows up in the calendar UI.
	 */
	public boolean js_getSelected()
	{
		// isSelected maps an unset value to false.
		return calendarListEntry.isSelected();
	}



	/**
	 * Gets the summary of this calendar.
	 *
	 * @deprecated
	 * @return a string.
	 */
	@Deprecated
	public String js_getSummary()
	{
		return calendarListEntry.getSummary();
	}



	/**
	 * Gets the time zone of the Calendar.
	 *
	 * @return The time zone string.
	 */
	public String js_getTimeZone()
	{
		return calendarListEntry.getTimeZone();
	}



	/**
	 * Gets the title of the Calendar.
	 *
	 * @return The title.
	 */
	public String js_getTitle()
	{
		// The title and the deprecated summary share the same summary field.
		return calendarListEntry.getSummary();
	}



	/**
	 * Does nothing.
	 */
	public void js_setCanEdit(boolean b)
	{
		// NOOP
	}



	/**
	 * Sets the description of this calendar.
	 * @param description The description of the calendar.
	 */
	public void js_setDescription(String description)
	{
		// Setters like this one change only the local list entry. Nothing here sends the change to
		// the server.
		calendarListEntry.setDescription(description);
	}



	public void js_setHidden(boolean hidden)
	{
		calendarListEntry.setHidden(hidden);
	}



	/**
	 * Sets the location of the Calendar.
	 *
	 * @param location The location string
	 */
	public void js_setLocation(String location)
	{
		calendarListEntry.setLocation(location);
	}



	public void js_setSelected(boolean selected)
	{
		calendarListEntry.setSelected(selected);
	}



	/**
	 * Sets the summary of this calendar.
	 *
	 * @deprecated
	 * @param summary The calendar's summary.
	 */
	@Deprecated
	public void js_setSummary(String summary)
	{
		calendarListEntry.setSummary(summary);
	}



	/**
	 * Sets the time zone of the Calendar.
	 * @param timeZone The time Zone.
	 */
	public void js_setTimeZone(String timeZone)
	{
		calendarListEntry.setTimeZone(timeZone);
	}



	/**
	 * Sets the title of the Calendar.
	 *
	 * @param title
	 */
	public void js_setTitle(String title)
	{
		calendarListEntry.setSummary(title);
	}



	/**
	 * Creates an event for this calendar.
	 *
	 */
	public Event js_createEvent()
	{
		return js_createEvent(null, null, null, null, null);
	}

	/**
	 * Creates an event for this calendar.
	 *
	 *  @param title the title of the event
	 */
	public Event js_createEvent(String title)
	{
		return js_createEvent(null, title, null, null, null);
	}

	/**
	 * Creates an event for this calendar.
	 *
	 *  @param title the title of the event
	 *  @param start the date when the event starts
	 */
	public Event js_createEvent(String title, Date start)
	{
		return js_createEvent(null, title, start, null, null);
	}

	/**
	 *  Creates an event for this calendar
	 *  @param title the title of the event
	 *  @param start the date when the event starts
	 *  @param end the date when the event ends
	 */
	public Event js_createEvent(String title, Date start, Date end)
	{
		return js_createEvent(null, title, start, end, null);
	}

	/**
	 * Creates and event for this calendar
	 *
	 * @param title the title of the event
	 * @param start the date when the event starts
	 * @param end the date when the event ends
	 * @param description the description of this event.
	 */
	public Event js_createEvent(String title, Date start, Date end, String description)
	{
		return js_createEvent(null, title, start, end, description);
	}

	/**
	 *  Creates an event for this calendar.
	 *
	 *  @private
	 *
	 * @param id the unique id of the event. Id should be a Base32Hex-String (for this ID needs to be unique within a calendar. Used if you want to be able to update the events later
	 * @param title the title of the event
	 * @param start the date when the event starts
	 * @param end the date when the event ends
	 * @param description the description of this event.
	 */
	public Event js_createEvent(String id, String title, Date start, Date end, String description)
	{
		// The event is only built locally and nothing is sent to the server here. The caller has
		// to pass the result to js_addEvent to store it.
		com.google.api.services.calendar.model.Event ev = new com.google.api.services.calendar.model.Event();
		// This may be null when the list entry carries no zone. setTimeZone(null) then leaves the
		// field unset on the event.
		String timezone = calendarListEntry.getTimeZone();
		// Only non-null arguments are copied, so the overloads above can pass null for every part
		// they do not take.
		if (id != null)
		{
			ev.setId(id);
		}
		if (title != null)
		{
			ev.setSummary(title);
		}
		if (description != null)
		{
			ev.setDescription(description);
		}
		if (start != null)
		{
			// Midnight Dates go through the DateTime(Date) constructor, which keeps the JVM
			// default offset; any other time is written in UTC. Both mark the same instant, only
			// the printed offset differs. The calendar's own zone name is set next to it, so the
			// Calendar API can resolve a recurrence or display zone.
			DateTime startDt;
			//midnight times keep the default time zone, others are expressed in UTC
			if (start.getHours() == 0 && start.getMinutes() == 0 && start.getSeconds() == 0)
			{
				startDt = new DateTime(start);
			}
			else
			{
				startDt = new DateTime(start, TimeZone.getTimeZone("UTC"));
			}
			ev.setStart(new EventDateTime().setDateTime(startDt).setTimeZone(timezone));
		}
		if (end != null)
		{
			DateTime endDt;
			//midnight times keep the default time zone, others are expressed in UTC
			if (end.getHours() == 0 && end.getMinutes() == 0 && end.getSeconds() == 0)
			{
				endDt = new DateTime(end);
			}
			else
			{
				endDt = new DateTime(end, TimeZone.getTimeZone("UTC"));
			}
			ev.setEnd(new EventDateTime().setDateTime(endDt).setTimeZone(timezone));
		}
		return new Event(ev, calendarListEntry, service);
	}



	@Override
	public String toString()
	{
		// Prints "[Calendar: null]" when the entry has no summary.
		StringBuilder builder = new StringBuilder("[Calendar: ");
		builder.append(calendarListEntry.getSummary());
		builder.append("]");
		return builder.toString();
	}



	/**
	 * @private
	 * @return the underlying calendar list entry
	 */
	protected CalendarListEntry getCalendar()
	{
		return calendarListEntry;
	}



	/**
	 * Updates the given event in this Calendar and returns the resulting Event.
	 * @param event The  event to update
	 * @return The updated event
	 */
	public Event js_updateEvent(Event event)
	{
		// This delegates to the event itself, which updates against the calendar it was bound to,
		// not necessarily this one.
		return event.js_update();
	}



	/**
	 * @private
	 * @param calendarListEntry
	 */
	protected void setCalendar(CalendarListEntry calendarListEntry)
	{
		this.calendarListEntry = calendarListEntry;
	}

}
