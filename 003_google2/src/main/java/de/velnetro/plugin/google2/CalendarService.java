/*
 * Wraps a Google Calendar API client so scripts can create, read, update and delete calendars and
 * read events. Every request carries the stored OAuth token. Results are wrapped in Calendar or
 * Event objects that hold a reference back to this service. Calendar lookups read the user's
 * calendar list. Event queries walk every calendar-list entry and follow page tokens until each
 * calendar is exhausted. Failures go to Google2Provider.handleError, and the method then returns
 * null, or false for deletion. The calendar colour palette is fetched once into a static cache
 * shared by all instances, and the colour helpers read from it.
 */
package de.velnetro.plugin.google2;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.ColorDefinition;
import com.google.api.services.calendar.model.Colors;
import com.google.api.services.calendar.model.Events;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@ServoyDocumented(scriptingName = "CalendarService")
@SuppressWarnings("nls")
public class CalendarService implements IScriptable, IJavaScriptType
{
	/**
	 * Every request goes through this client. The no-argument constructor leaves it null, so an
	 * instance must come from the two-argument constructor before any request method is called.
	 */
	private com.google.api.services.calendar.Calendar client;
	/**
	 * Being static, one palette serves every instance of the class. It is loaded by whichever of
	 * js_getCalendarColors, getBackgroundColor or getColorId first succeeds, and is not refreshed
	 * afterwards. A failed load leaves it null, so the next call tries again.
	 */
	protected static Colors colors = null;
	/**
	 * Attached to each request through setOauthToken.
	 */
	private String oAuthToken;

	public CalendarService()
	{
	}

	public CalendarService(com.google.api.services.calendar.Calendar client, String oAuthToken)
	{
		this.client = client;
		this.oAuthToken = oAuthToken;
	}

	/**
	 * The shorter overloads pass null for the omitted arguments, and the four-argument version
	 * leaves any null field unset on the new calendar.
	 */
	public Calendar js_createCalendar(String title)
	{
		return js_createCalendar(title, null, null);
	}

	public Calendar js_createCalendar(String title, String summary)
	{
		return js_createCalendar(title, summary, null);
	}

	public Calendar js_createCalendar(String title, String summary, String timeZone)
	{
		return js_createCalendar(title, summary, timeZone, null);
	}

	public Calendar js_createCalendar(String title, String summary, String timeZone, String location)
	{
		com.google.api.services.calendar.model.Calendar calendar = new com.google.api.services.calendar.model.Calendar();
		// The script's summary argument becomes the API description, and the title becomes the API
		// summary.
		if (summary != null) calendar.setDescription(summary);
		if (title != null) calendar.setSummary(title);
		if (timeZone != null) calendar.setTimeZone(timeZone);
		if (location != null) calendar.setLocation(location);
		try
		{
			com.google.api.services.calendar.Calendar.Calendars.Insert insert = client.calendars().insert(calendar).setOauthToken(oAuthToken);

			// After the insert, the calendar is read back through the calendar list because the
			// Calendar wrapper is built from a list entry. If that lookup fails, the error is
			// recorded and null is returned even though the calendar was already created.
			com.google.api.services.calendar.model.Calendar result = insert.execute();
			return getCalendarById(result.getId());
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}

	public boolean js_deleteCalendar(Calendar calendar)
	{
		try
		{
			// The id comes from the wrapped list entry. True is returned only when the request
			// completes without an IOException.
			com.google.api.services.calendar.Calendar.Calendars.Delete d = client.calendars().delete(calendar.getCalendar().getId()).setOauthToken(oAuthToken);
			d.execute();
			return true;
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
			return false;
		}
	}

	public Calendar[] js_getAllCalendars()
	{
		try
		{
			CalendarList list = client.calendarList().list().setOauthToken(oAuthToken).execute();
			List<CalendarListEntry> items = list.getItems();
			ArrayList<Calendar> result = new ArrayList<Calendar>();
			for (CalendarListEntry calendarListEntry : items)
			{
				result.add(new Calendar(calendarListEntry, this));
			}
			// No calendars gives an empty array. Null is kept for a failed request.
			return result.toArray(new Calendar[result.size()]);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}

	public Calendar js_getCalendarById(String id)
	{
		return getCalendarById(id);
	}

	public Calendar js_getCalendarByName(String name)
	{
		try
		{
			CalendarList l = client.calendarList().list().setOauthToken(oAuthToken).execute();
			List<CalendarListEntry> items = l.getItems();
			for (CalendarListEntry calendarListEntry : items)
			{
				// Matching is on the exact, case-sensitive title, and the first entry in list
				// order wins. Entries without a title are skipped. Null is returned when nothing
				// matches or the request fails.
				if (calendarListEntry.getSummary() != null && calendarListEntry.getSummary().equals(name))
				{
					return new Calendar(calendarListEntry, this);
				}
			}
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	public String[] js_getCalendarColors()
	{
		// Lazy load of the shared palette; on failure the error is recorded and no partial list is
		// returned.
		if (colors == null)
		{
			try
			{
				colors = client.colors().get().setOauthToken(oAuthToken).execute();
			}
			catch (IOException e)
			{
				Google2Provider.handleError(e);
				return null;
			}
		}
		ArrayList<String> result = new ArrayList<String>();
		// Only background colours are returned, in the palette map's iteration order. getColorId
		// maps a colour back to its id.
		for (Map.Entry<String, ColorDefinition> color : colors.getCalendar().entrySet())
		{
			result.add(color.getValue().getBackground());
		}
		return result.toArray(new String[result.size()]);
	}

	@Deprecated
	public Event js_getEventById(String eventId)
	{
		try
		{
			CalendarList list = client.calendarList().list().setOauthToken(oAuthToken).execute();
			List<CalendarListEntry> items = list.getItems();
			// Searches calendars in list order and returns the event from the first calendar that
			// has it; a calendar without it answers 404 and the search goes on.
			for (CalendarListEntry calendarListEntry : items)
			{
				com.google.api.services.calendar.model.Event result;
				try
				{
					result = client.events().get(calendarListEntry.getId(), eventId).execute();
				}
				catch (GoogleJsonResponseException e)
				{
					// Any other status is rethrown to the outer catch, which records it and ends
					// the whole search with null.
					if (e.getStatusCode() == 404) continue;
					throw e;
				}
				if (result != null)
				{
					return new Event(result, calendarListEntry, this);
				}

			}
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	@Deprecated
	public Event js_getEventById(String calendarId, String eventId)
	{
		try
		{
			Calendar c = getCalendarById(calendarId);
			// A calendar that could not be read has its error recorded already.
			if (c == null) return null;
			// The calendar was looked up first so the Event can be given its list entry. If the
			// event itself is missing, this request fails and null is returned.
			com.google.api.services.calendar.model.Event result = client.events().get(calendarId, eventId).setOauthToken(oAuthToken).execute();
			return new Event(result, c.getCalendar(), this);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	public Event[] js_getEvents()
	{
		try
		{
			// Events from every calendar are gathered into one array, ordered by calendar and then
			// by page. Any failed request discards what was gathered and returns null.
			ArrayList<Event> result = new ArrayList<Event>();
			CalendarList calList = client.calendarList().list().setOauthToken(oAuthToken).execute();
			List<CalendarListEntry> calItems = calList.getItems();
			for (CalendarListEntry calendarListEntry : calItems)
			{
				// A null token asks for the first page. The loop ends when a response carries no
				// next-page token, so a calendar with three pages makes three requests.
				String pageToken = null;
				do
				{
					Events events = client.events().list(calendarListEntry.getId()).setPageToken(pageToken).execute();
					List<com.google.api.services.calendar.model.Event> items = events.getItems();
					for (com.google.api.services.calendar.model.Event event : items)
					{
						result.add(new Event(event, calendarListEntry, this));
					}
					pageToken = events.getNextPageToken();
				}
				while (pageToken != null);
			}
			return result.toArray(new Event[result.size()]);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	public Event[] js_getEventsBetween(Date start, Date end)
	{
		// Both bounds are converted once and applied to every calendar's listing. They are passed
		// to the API as timeMin and timeMax, so the server does the filtering.
		DateTime timeMin = new DateTime(start);
		DateTime timeMax = new DateTime(end);
		try
		{
			ArrayList<Event> result = new ArrayList<Event>();
			CalendarList calList = client.calendarList().list().setOauthToken(oAuthToken).execute();
			List<CalendarListEntry> calItems = calList.getItems();
			for (CalendarListEntry calendarListEntry : calItems)
			{
				String pageToken = null;
				do
				{
					Events events = client.events().list(calendarListEntry.getId()).setTimeMin(timeMin).setTimeMax(timeMax).setPageToken(pageToken).execute();
					List<com.google.api.services.calendar.model.Event> items = events.getItems();
					for (com.google.api.services.calendar.model.Event event : items)
					{
						result.add(new Event(event, calendarListEntry, this));
					}
					pageToken = events.getNextPageToken();
				}
				while (pageToken != null);
			}
			return result.toArray(new Event[result.size()]);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	public Event[] js_getEventsByQuery(String queryString)
	{
		try
		{
			ArrayList<Event> result = new ArrayList<Event>();
			CalendarList calList = client.calendarList().list().setOauthToken(oAuthToken).execute();
			List<CalendarListEntry> calItems = calList.getItems();
			for (CalendarListEntry calendarListEntry : calItems)
			{
				String pageToken = null;
				do
				{
					// The query string is sent as the API's free-text q parameter for each
					// calendar. Matches from all calendars are combined.
					Events events = client.events().list(calendarListEntry.getId()).setQ(queryString).setPageToken(pageToken).execute();
					List<com.google.api.services.calendar.model.Event> items = events.getItems();
					for (com.google.api.services.calendar.model.Event event : items)
					{
						result.add(new Event(event, calendarListEntry, this));
					}
					pageToken = events.getNextPageToken();
				}
				while (pageToken != null);
			}
			return result.toArray(new Event[result.size()]);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	public Event[] js_getEventsModifiedAfter(Date updatedAfter)
	{
		// Only events whose last update is at or after this instant, as the server judges it
		// through updatedMin, are listed.
		DateTime updatedMin = new DateTime(updatedAfter);
		try
		{
			ArrayList<Event> result = new ArrayList<Event>();
			CalendarList calList = client.calendarList().list().setOauthToken(oAuthToken).execute();
			List<CalendarListEntry> calItems = calList.getItems();
			for (CalendarListEntry calendarListEntry : calItems)
			{
				String pageToken = null;
				do
				{
					Events events = client.events().list(calendarListEntry.getId()).setUpdatedMin(updatedMin).setPageToken(pageToken).execute();
					List<com.google.api.services.calendar.model.Event> items = events.getItems();
					for (com.google.api.services.calendar.model.Event event : items)
					{
						result.add(new Event(event, calendarListEntry, this));
					}
					pageToken = events.getNextPageToken();
				}
				while (pageToken != null);
			}
			return result.toArray(new Event[result.size()]);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	@Deprecated
	public Event[] js_getEventsModifiedBetween(Date start, Date end)
	{
		DateTime updatedMin = new DateTime(start);
		try
		{
			ArrayList<Event> result = new ArrayList<Event>();
			CalendarList calList = client.calendarList().list().setOauthToken(oAuthToken).execute();
			List<CalendarListEntry> calItems = calList.getItems();
			for (CalendarListEntry calendarListEntry : calItems)
			{
				String pageToken = null;
				do
				{
					Events events = client.events().list(calendarListEntry.getId()).setUpdatedMin(updatedMin).setPageToken(pageToken).execute();
					List<com.google.api.services.calendar.model.Event> items = events.getItems();
					for (com.google.api.services.calendar.model.Event event : items)
					{
						result.add(new Event(event, calendarListEntry, this));
					}
					pageToken = events.getNextPageToken();
				}
				while (pageToken != null);
			}
			return result.toArray(new Event[result.size()]);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	public Calendar[] js_getOwnCalendars()
	{
		try
		{
			CalendarList list = client.calendarList().list().setOauthToken(oAuthToken).execute();
			List<CalendarListEntry> items = list.getItems();
			ArrayList<Calendar> result = new ArrayList<Calendar>();
			for (CalendarListEntry calendarListEntry : items)
			{
				// Only entries whose access role is exactly "owner" are kept.
				if (calendarListEntry.getAccessRole().equals("owner")) result.add(new Calendar(calendarListEntry, this));
			}
			return result.toArray(new Calendar[result.size()]);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}

	public Calendar js_getPrimaryCalendar()
	{
		try
		{
			CalendarList list = client.calendarList().list().setOauthToken(oAuthToken).execute();
			List<CalendarListEntry> items = list.getItems();
			for (CalendarListEntry calendarListEntry : items)
			{
				// The first entry flagged primary is returned. Null is returned when none is
				// flagged or the request fails.
				if (calendarListEntry.isPrimary()) return new Calendar(calendarListEntry, this);
			}
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	public Calendar js_updateCalendar(Calendar calendar)
	{
		try
		{
			// Title, description, location and time zone belong to the calendar itself, the other
			// fields to the user's calendar list entry.
			CalendarListEntry entry = calendar.getCalendar();
			// Patching first means that a failure here skips the list update, so the wrapper is
			// left unchanged.
			client.calendars().patch(entry.getId(), new com.google.api.services.calendar.model.Calendar().setSummary(entry.getSummary())
				.setDescription(entry.getDescription()).setLocation(entry.getLocation()).setTimeZone(entry.getTimeZone())).setOauthToken(oAuthToken).execute();
			// The whole entry is sent with colorRgbFormat set so its colour fields are taken as
			// RGB values. The server's reply replaces the wrapped entry, so the script sees the
			// stored state.
			CalendarListEntry result = client.calendarList().update(calendar.getCalendar().getId(), calendar.getCalendar()).setColorRgbFormat(true).setOauthToken(
				oAuthToken).execute();
			calendar.setCalendar(result);
			return calendar;
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
			return null;
		}
	}

	@Override
	public String toString()
	{
		return "[CalendarService]";
	}

	/**
	 * Catches every Exception, not only IOException, so any failure is recorded and turned into
	 * null. Both js_createCalendar and the two-argument js_getEventById rely on that null.
	 */
	private Calendar getCalendarById(String id)
	{
		try
		{
			com.google.api.services.calendar.Calendar.CalendarList.Get g = client.calendarList().get(id).setOauthToken(oAuthToken);
			CalendarListEntry c = g.execute();
			return new Calendar(c, this);
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Exposes the client to subclasses and to classes in the same package.
	 */
	protected com.google.api.services.calendar.Calendar getClient()
	{
		return client;
	}

	/**
	 * Maps a palette id to its background colour. Null is returned for an id that is not in the
	 * palette or when the palette cannot be loaded.
	 */
	protected String getBackgroundColor(String colorId)
	{
		if (colors == null)
		{
			try
			{
				colors = client.colors().get().setOauthToken(oAuthToken).execute();
			}
			catch (IOException e)
			{
				Google2Provider.handleError(e);
				return null;
			}
		}
		ColorDefinition entry = colors.getCalendar().get(colorId);
		if (entry != null)
		{
			return entry.getBackground();
		}
		return null;
	}

	/**
	 * Looks up the calendar color id whose background matches the given color, ignoring case.
	 */
	protected String getColorId(String color)
	{
		if (colors == null)
		{
			try
			{
				colors = client.colors().get().setOauthToken(oAuthToken).execute();
			}
			catch (IOException e)
			{
				Google2Provider.handleError(e);
				return null;
			}
		}
		// A linear scan in map order that returns the first matching id. For example, "#ABCDEF"
		// matches an entry stored as "#abcdef". Null is returned when no colour matches or the
		// palette cannot be loaded.
		for (Map.Entry<String, ColorDefinition> c : colors.getCalendar().entrySet())
		{
			if (c.getValue().getBackground().equalsIgnoreCase(color))
			{
				return c.getKey();
			}
		}
		return null;

	}

	/**
	 * Exposes the same token this service sends, so other code can make requests under the same
	 * authorisation.
	 */
	protected String getOAuthToken()
	{
		return oAuthToken;
	}
}
