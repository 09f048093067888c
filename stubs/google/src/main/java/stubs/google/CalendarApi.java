/* Stand-in for Google Calendar API v3 (www.googleapis.com/calendar/v3): the calendar list, calendars,
 * colors and events of the signed-in user, kept in memory. */
package stubs.google;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Calendar;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.ColorDefinition;
import com.google.api.services.calendar.model.Colors;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CalendarApi implements GoogleServer.Api
{
	private static final String PREFIX = "/calendar/v3/";
	private final Colors colors = new Colors();
	private final Map<String, Calendar> calendars = new LinkedHashMap<String, Calendar>();
	private final Map<String, CalendarListEntry> entries = new LinkedHashMap<String, CalendarListEntry>();
	private final Map<String, Map<String, Event>> events = new LinkedHashMap<String, Map<String, Event>>();

	public CalendarApi()
	{
		Map<String, ColorDefinition> palette = new LinkedHashMap<String, ColorDefinition>();
		// Calendars and events share this one 14-colour palette, whereas the real colors endpoint
		// returns separate calendar and event palettes with more calendar colours.
		String[] backgrounds = { "#ac725e", "#d06b64", "#f83a22", "#fa573c", "#ff7537", "#ffad46", "#42d692", "#16a765", "#7bd148", "#b3dc6c", "#9fe1e7", "#4986e7", "#9a9cff", "#cd74e6" };
		for (int i = 0; i < backgrounds.length; i++)
		{
			palette.put(String.valueOf(i + 1), new ColorDefinition().setBackground(backgrounds[i]).setForeground("#1d1d1d"));
		}
		colors.setCalendar(palette).setEvent(palette).setKind("calendar#colors").setUpdated(now());
		Calendar primary = new Calendar().setId(GoogleServer.USER).setSummary(GoogleServer.USER).setTimeZone("UTC");
		add(primary).setPrimary(true);
	}

	private static DateTime now()
	{
		return new DateTime(System.currentTimeMillis(), 0);
	}

	private static String etag()
	{
		return "\"" + System.nanoTime() + "\"";
	}

	private CalendarListEntry add(Calendar calendar)
	{
		calendar.setKind("calendar#calendar").setEtag(etag());
		calendars.put(calendar.getId(), calendar);
		events.put(calendar.getId(), new LinkedHashMap<String, Event>());
		CalendarListEntry entry = new CalendarListEntry().setId(calendar.getId()).setAccessRole("owner").setColorId("1")
			.setBackgroundColor(colors.getCalendar().get("1").getBackground()).setForegroundColor("#1d1d1d").setSelected(true).setHidden(false);
		entries.put(calendar.getId(), entry);
		return entry;
	}

	/**
	 * The list entry with the calendar's own fields, which the entry does not keep.
	 */
	private CalendarListEntry entry(String id)
	{
		Calendar calendar = calendars.get(id);
		CalendarListEntry entry = entries.get(id);
		return entry.setKind("calendar#calendarListEntry").setEtag(calendar.getEtag()).setSummary(calendar.getSummary()).setDescription(calendar.getDescription())
			.setLocation(calendar.getLocation()).setTimeZone(calendar.getTimeZone());
	}

	public synchronized boolean handle(GoogleServer.Call call) throws IOException
	{
		if (!call.host.equals("www.googleapis.com") || !call.path.startsWith(PREFIX)) return false;
		String[] path = call.path.substring(PREFIX.length()).split("/");
		String body = new String(call.body, StandardCharsets.UTF_8);
		if (path[0].equals("colors"))
		{
			call.json(200, colors);
		}
		else if (path.length >= 3 && path[0].equals("users") && path[2].equals("calendarList"))
		{
			if (path.length == 3)
			{
				List<CalendarListEntry> items = new ArrayList<CalendarListEntry>();
				for (String id : entries.keySet())
				{
					items.add(entry(id));
				}
				call.json(200, new CalendarList().setKind("calendar#calendarList").setItems(items));
			}
			else if (!entries.containsKey(path[3])) call.error(404, "Not Found");
			else if (call.method.equals("GET")) call.json(200, entry(path[3]));
			else if (call.method.equals("PUT"))
			{
				// only the user's own settings of the entry are taken
				CalendarListEntry update = GoogleServer.JSON.fromString(body, CalendarListEntry.class);
				CalendarListEntry entry = entries.get(path[3]);
				entry.setHidden(update.getHidden()).setSelected(update.getSelected()).setSummaryOverride(update.getSummaryOverride())
					.setDefaultReminders(update.getDefaultReminders());
				if ("true".equals(call.query.get("colorRgbFormat")) && update.getBackgroundColor() != null)
				{
					entry.setBackgroundColor(update.getBackgroundColor()).setForegroundColor(update.getForegroundColor()).setColorId(closestColor(update.getBackgroundColor()));
				}
				else if (update.getColorId() != null && colors.getCalendar().containsKey(update.getColorId()))
				{
					entry.setColorId(update.getColorId()).setBackgroundColor(colors.getCalendar().get(update.getColorId()).getBackground());
				}
				calendars.get(path[3]).setEtag(etag());
				call.json(200, entry(path[3]));
			}
			else return false;
		}
		else if (path[0].equals("calendars") && path.length == 1 && call.method.equals("POST"))
		{
			Calendar request = GoogleServer.JSON.fromString(body, Calendar.class);
			if (request.getSummary() == null)
			{
				call.error(400, "Missing title.");
				return true;
			}
			Calendar calendar = new Calendar().setId(UUID.randomUUID().toString().replace("-", "") + "@group.calendar.google.com").setSummary(request.getSummary())
				.setDescription(request.getDescription()).setLocation(request.getLocation()).setTimeZone(request.getTimeZone() != null ? request.getTimeZone() : "UTC");
			add(calendar);
			call.json(200, calendar);
		}
		else if (path[0].equals("calendars") && path.length >= 2 && !calendars.containsKey(path[1]))
		{
			call.error(404, "Not Found");
		}
		else if (path[0].equals("calendars") && path.length == 2)
		{
			Calendar calendar = calendars.get(path[1]);
			if (call.method.equals("GET")) call.json(200, calendar);
			else if (call.method.equals("PUT") || call.method.equals("PATCH"))
			{
				Calendar request = GoogleServer.JSON.fromString(body, Calendar.class);
				if (call.method.equals("PUT") || request.getSummary() != null) calendar.setSummary(request.getSummary());
				if (call.method.equals("PUT") || request.getDescription() != null) calendar.setDescription(request.getDescription());
				if (call.method.equals("PUT") || request.getLocation() != null) calendar.setLocation(request.getLocation());
				if (request.getTimeZone() != null) calendar.setTimeZone(request.getTimeZone());
				calendar.setEtag(etag());
				call.json(200, calendar);
			}
			else if (call.method.equals("DELETE"))
			{
				if (Boolean.TRUE.equals(entries.get(path[1]).getPrimary()))
				{
					call.error(400, "Cannot remove primary calendar.");
					return true;
				}
				calendars.remove(path[1]);
				entries.remove(path[1]);
				events.remove(path[1]);
				call.send(204, "text/plain", new byte[0]);
			}
			else return false;
		}
		else if (path[0].equals("calendars") && path.length >= 3 && path[2].equals("events"))
		{
			return handleEvents(call, events.get(path[1]), path.length > 3 ? path[3] : null, body);
		}
		else return false;
		return true;
	}

	private String closestColor(String rgb)
	{
		String closest = null;
		long best = Long.MAX_VALUE;
		for (Map.Entry<String, ColorDefinition> color : colors.getCalendar().entrySet())
		{
			long distance = 0;
			for (int i = 1; i < 7; i += 2)
			{
				long d = Integer.parseInt(rgb.substring(i, i + 2), 16) - Integer.parseInt(color.getValue().getBackground().substring(i, i + 2), 16);
				distance += d * d;
			}
			if (distance < best)
			{
				best = distance;
				closest = color.getKey();
			}
		}
		return closest;
	}

	private boolean handleEvents(GoogleServer.Call call, Map<String, Event> calendarEvents, String eventId, String body) throws IOException
	{
		if (eventId == null && call.method.equals("GET"))
		{
			list(call, calendarEvents);
			return true;
		}
		if (eventId == null && call.method.equals("POST"))
		{
			Event event = take(GoogleServer.JSON.fromString(body, Event.class), new Event());
			if (event.getStart() == null || event.getEnd() == null)
			{
				call.error(400, "Missing end time.");
				return true;
			}
			String id = UUID.randomUUID().toString().replace("-", "");
			DateTime now = now();
			event.setId(id).setICalUID(id + "@google.com").setCreated(now).setSequence(0)
				.setCreator(new Event.Creator().setEmail(GoogleServer.USER).setSelf(true)).setOrganizer(new Event.Organizer().setEmail(GoogleServer.USER).setSelf(true))
				.setHtmlLink("https://www.google.com/calendar/event?eid=" + id);
			stamp(event);
			calendarEvents.put(id, event);
			call.json(200, event);
			return true;
		}
		Event event = calendarEvents.get(eventId);
		if (event == null)
		{
			call.error(404, "Not Found");
		}
		else if (call.method.equals("GET"))
		{
			call.json(200, event);
		}
		else if (call.method.equals("PUT"))
		{
			take(GoogleServer.JSON.fromString(body, Event.class), event).setSequence(event.getSequence() + 1);
			stamp(event);
			call.json(200, event);
		}
		else if (call.method.equals("DELETE") && !"cancelled".equals(event.getStatus()))
		{
			event.setStatus("cancelled");
			stamp(event);
			call.send(204, "text/plain", new byte[0]);
		}
		else if (call.method.equals("DELETE"))
		{
			call.error(410, "Resource has been deleted");
		}
		else return false;
		return true;
	}

	private static void stamp(Event event)
	{
		event.setUpdated(now()).setEtag(etag());
		if (event.getStatus() == null) event.setStatus("confirmed");
	}

	/**
	 * The fields a client writes; read-only and unknown fields are not taken.
	 */
	private static Event take(Event request, Event event)
	{
		List<EventAttendee> attendees = null;
		if (request.getAttendees() != null)
		{
			attendees = new ArrayList<EventAttendee>();
			for (EventAttendee attendee : request.getAttendees())
			{
				attendees.add(new EventAttendee().setEmail(attendee.getEmail()).setDisplayName(attendee.getDisplayName()).setOptional(attendee.getOptional())
					.setResource(attendee.getResource()).setComment(attendee.getComment())
					.setResponseStatus(attendee.getResponseStatus() != null ? attendee.getResponseStatus() : "needsAction")
					.setOrganizer(GoogleServer.USER.equals(attendee.getEmail()) ? Boolean.TRUE : null).setSelf(GoogleServer.USER.equals(attendee.getEmail()) ? Boolean.TRUE : null));
			}
		}
		Event.ExtendedProperties extended = null;
		if (request.getExtendedProperties() != null)
		{
			extended = new Event.ExtendedProperties().setPrivate(request.getExtendedProperties().getPrivate()).setShared(request.getExtendedProperties().getShared());
		}
		return event.setSummary(request.getSummary()).setDescription(request.getDescription()).setLocation(request.getLocation()).setStart(request.getStart())
			.setEnd(request.getEnd()).setRecurrence(request.getRecurrence()).setReminders(request.getReminders()).setAttendees(attendees)
			.setExtendedProperties(extended).setStatus(request.getStatus()).setTransparency(request.getTransparency()).setVisibility(request.getVisibility())
			.setColorId(request.getColorId());
	}

	private static long millis(EventDateTime time)
	{
		return time.getDateTime() != null ? time.getDateTime().getValue() : time.getDate().getValue();
	}

	/**
	 * Events of a calendar by q, timeMin/timeMax and updatedMin (which also gives cancelled
	 * events), maxResults to a page and pageToken.
	 */
	private static void list(GoogleServer.Call call, Map<String, Event> calendarEvents) throws IOException
	{
		// Only q, timeMin, timeMax, updatedMin, showDeleted and pageToken paging are applied.
		// singleEvents and orderBy are ignored, so recurring events are never expanded into
		// instances and results come in insertion order, unlike the real events list.
		String q = call.query.get("q");
		DateTime timeMin = call.query.containsKey("timeMin") ? DateTime.parseRfc3339(call.query.get("timeMin")) : null;
		DateTime timeMax = call.query.containsKey("timeMax") ? DateTime.parseRfc3339(call.query.get("timeMax")) : null;
		DateTime updatedMin = call.query.containsKey("updatedMin") ? DateTime.parseRfc3339(call.query.get("updatedMin")) : null;
		List<Event> found = new ArrayList<Event>();
		for (Event event : calendarEvents.values())
		{
			if ("cancelled".equals(event.getStatus()) && updatedMin == null && !"true".equals(call.query.get("showDeleted"))) continue;
			if (updatedMin != null && event.getUpdated().getValue() < updatedMin.getValue()) continue;
			if (timeMin != null && millis(event.getEnd()) <= timeMin.getValue()) continue;
			if (timeMax != null && millis(event.getStart()) >= timeMax.getValue()) continue;
			if (q != null && !matches(event, q)) continue;
			found.add(event);
		}
		Events page = new Events().setKind("calendar#events").setUpdated(now());
		call.json(200, page.setItems(call.page(found, 250, page::setNextPageToken)));
	}

	/**
	 * Every word of the query in the summary, description, location or an attendee.
	 */
	private static boolean matches(Event event, String q)
	{
		StringBuilder text = new StringBuilder().append(event.getSummary()).append(' ').append(event.getDescription()).append(' ').append(event.getLocation());
		if (event.getAttendees() != null)
		{
			for (EventAttendee attendee : event.getAttendees())
			{
				text.append(' ').append(attendee.getEmail()).append(' ').append(attendee.getDisplayName());
			}
		}
		for (String word : q.toLowerCase().split("\\s+"))
		{
			if (!text.toString().toLowerCase().contains(word)) return false;
		}
		return true;
	}
}
