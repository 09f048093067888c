/*
 * Exercises the calendar service against a signed-in account. Calendars are created, looked up,
 * changed and removed. Events are saved with reminders, participants, extended properties and
 * recurrence, and date conversions are checked under different default time zones. The class signs
 * in once before all tests, and every test shares that one service. Several tests change the JVM
 * default time zone, so an after-each hook restores the zone captured at class load, and later
 * tests see the original.
 */
package de.velnetro.plugin.google2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.EventDateTime;

import de.velnetro.plugin.google2.constants.AUTHENTICATION_SCOPE;
import de.velnetro.plugin.google2.constants.RECURRENCE_FREQUENCY;
import de.velnetro.plugin.google2.constants.REMINDER_METHOD;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class CalendarTest extends GoogleTestBase
{
	/**
	 * Shared by every test; set once in signIn.
	 */
	private static CalendarService service;
	/**
	 * Captured when the class loads, before any test changes the default zone, so restoreZone can
	 * undo those changes.
	 */
	private static final TimeZone JVM_ZONE = TimeZone.getDefault();

	@BeforeClass
	public static void signIn() throws Exception
	{
		Google2Provider provider = new Google2Provider();
		// Only the CALENDAR scope is requested; the signIn helper of the test base supplies what
		// js_getCalendarService takes.
		service = provider.js_getCalendarService(signIn(provider, AUTHENTICATION_SCOPE.CALENDAR));
	}

	@After
	public void restoreZone()
	{
		TimeZone.setDefault(JVM_ZONE);
	}

	/**
	 * Parses an RFC 3339 string into a Date at that exact instant, so expected values do not
	 * depend on the default zone; utc("2024-06-03T09:00:00Z") is the same instant in Berlin or New
	 * York.
	 */
	private static Date utc(String rfc3339)
	{
		return new Date(DateTime.parseRfc3339(rfc3339).getValue());
	}

	@Test
	public void calendarsAreCreatedListedUpdatedAndDeleted()
	{
		Calendar work = service.js_createCalendar("Work");
		Calendar team = service.js_createCalendar("Team", "Team dates", "Europe/Berlin", "Office");
		assertEquals("Work", work.js_getTitle());
		// Every calendar in the account is expected to be owned by the user, so both lists have
		// the same length.
		assertEquals(service.js_getAllCalendars().length, service.js_getOwnCalendars().length);
		// The primary calendar's id is expected to be the account's email address.
		assertEquals("user@example.com", service.js_getPrimaryCalendar().js_getId());
		Calendar found = service.js_getCalendarByName("Team");
		assertEquals(Arrays.asList("Team dates", "Europe/Berlin", "Office"), Arrays.asList(found.js_getDescription(), found.js_getTimeZone(), found.js_getLocation()));

		// Index 3 picks any palette color; the test only needs a value that round-trips through
		// the update.
		String color = service.js_getCalendarColors()[3];
		team.js_setTitle("Team 2");
		team.js_setDescription("Changed");
		team.js_setColor(color);
		team.js_setHidden(true);
		// Saves the four changes, which the reread by id then checks field by field.
		service.js_updateCalendar(team);
		Calendar updated = service.js_getCalendarById(team.js_getId());
		assertEquals(Arrays.asList("Team 2", "Changed", color, Boolean.TRUE),
			Arrays.asList(updated.js_getTitle(), updated.js_getDescription(), updated.js_getColor(), updated.js_getHidden()));

		assertTrue(service.js_deleteCalendar(work));
		// After deletion, a lookup by name returns null rather than throwing.
		assertNull(service.js_getCalendarByName("Work"));
	}

	@Test
	public void eventsAreAddedFoundUpdatedAndDeleted() throws Exception
	{
		// New York as the default zone makes the all-day event below fall on a different local
		// date than its UTC date.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		Calendar calendar = service.js_createCalendar("Events");
		// Instants are given in UTC so the saved start and end can be compared exactly, whatever
		// the default zone.
		Event event = calendar.js_createEvent("Planning", utc("2024-06-03T09:00:00Z"), utc("2024-06-03T10:30:00Z"), "Quarter planning");
		event.js_setLocation("Room 1");
		event.js_addReminder(REMINDER_METHOD.EMAIL, 30);
		// With false as the second argument, the saved participant is expected to be optional, as
		// checked below.
		event.js_addParticipant("bob@example.com", false, "Bob");
		event.js_addExtendedProperty("crmId", "42");
		// The rule is set with its RRULE: prefix, but js_getAsString is expected to give it back
		// without that prefix.
		event.js_setRecurrence("RRULE:FREQ=WEEKLY;COUNT=3;BYDAY=MO");
		Event saved = calendar.js_addEvent(event);
		assertEquals(utc("2024-06-03T09:00:00Z"), saved.js_getStart());
		assertEquals(utc("2024-06-03T10:30:00Z"), saved.js_getEnd());
		// Last-modified is set on the server, so it is only checked to be within one minute of
		// now.
		assertTrue(Math.abs(saved.js_getLastModified().getTime() - System.currentTimeMillis()) < 60000);
		// A new event is expected to be busy unless set otherwise.
		assertFalse(saved.js_getIsFree());
		assertEquals("bob@example.com", saved.js_getParticipants()[0].js_getEmail());
		assertTrue(saved.js_getParticipants()[0].js_getIsOptional());
		assertEquals(30, saved.js_getReminders()[0].js_getMinutesBefore());
		assertEquals(Arrays.asList("crmId", "42"), Arrays.asList(saved.js_getExtendedProperties()[0].js_getName(), saved.js_getExtendedProperties()[0].js_getValue()));
		assertEquals("FREQ=WEEKLY;COUNT=3;BYDAY=MO", saved.js_getRecurrenceRule().js_getAsString());

		// Both instants are 02:00 UTC. In June, New York is UTC-4, so that is 22:00 on the
		// previous day, which puts the event on 9 June, not 10 June.
		Event allDay = calendar.js_createEvent("Holiday", utc("2024-06-10T02:00:00Z"), utc("2024-06-11T02:00:00Z"));
		allDay.js_setAllDay(true);
		// The JSON check below removes spaces before searching for the date-only start, so the
		// formatting of the JSON does not matter.
		allDay = calendar.js_addEvent(allDay);
		assertTrue(allDay.js_getAllDay());
		// the local day in New York
		assertTrue(allDay.js_getJSON(), allDay.js_getJSON().replace(" ", "").contains("\"date\":\"2024-06-09\""));

		// The weekly event counts once, not as three instances, so the listing holds exactly two
		// events.
		assertEquals(2, calendar.js_getEvents().length);
		// The window covers only 3 June UTC, so only the Planning occurrence falls in it.
		assertEquals("Planning", calendar.js_getEventsBetween(utc("2024-06-03T00:00:00Z"), utc("2024-06-04T00:00:00Z"))[0].js_getTitle());
		// The query is lowercase while the description reads Quarter planning, so matching is
		// expected to ignore case.
		assertEquals(1, calendar.js_getEventsByQuery("quarter").length);
		Date before = new Date();
		// The short sleep puts the update strictly after the before timestamp, so the
		// modified-after query picks it up.
		java.lang.Thread.sleep(5);
		saved.js_setTitle("Planning 2");
		calendar.js_updateEvent(saved);
		// Index 0 is the updated event; the event deleted below later appears at index 1.
		assertEquals("Planning 2", calendar.js_getEventsModifiedAfter(before)[0].js_getTitle());
		assertEquals("Planning 2", service.js_getEventById(saved.js_getId()).js_getTitle());
		assertTrue(calendar.js_deleteEvent(allDay));
		assertEquals(1, calendar.js_getEvents().length);
		// A deleted event no longer appears in js_getEvents but still shows up in the
		// modified-after list with status cancelled.
		assertEquals("cancelled", calendar.js_getEventsModifiedAfter(before)[1].js_getStatus());
	}

	@Test
	public void constructedHelpersHoldTheirValues()
	{
		Participant participant = new Participant();
		participant.js_setEmail("carl@example.com");
		assertEquals("carl@example.com", participant.js_getEmail());
		Reminder reminder = new Reminder();
		reminder.js_setMethod("alert");
		// An unknown method is stored in upper case.
		assertEquals("ALERT", reminder.js_getMethod());
		reminder.js_setMethod("email");
		reminder.js_setMethod(REMINDER_METHOD.POPUP);
		assertEquals("ALERT", reminder.js_getMethod());
		// Built through the constructor, the method keeps its lowercase form.
		assertEquals("popup", new Reminder(REMINDER_METHOD.POPUP, 15).getReminder(null).getMethod());
		// A reminder built from the current date is expected to be zero days ahead.
		assertEquals(0, new Reminder(new Date()).js_getDays());
		Event event = new Event();
		event.js_setTitle("Blank");
		assertEquals("Blank", event.js_getTitle());
		RecurrenceRule rule = new RecurrenceRule();
		rule.js_setFrequency(RECURRENCE_FREQUENCY.DAILY);
		rule.js_setCount(2);
		// Only the parts that were set appear, FREQ before COUNT, with no RRULE: prefix.
		assertEquals("FREQ=DAILY;COUNT=2", rule.js_getAsString());
	}

	@Test
	public void googleTimesKeepTheirInstantAndDatesBecomeLocalMidnight()
	{
		// One zone east of UTC and one west of it, so an offset error in either direction would
		// show.
		for (String zone : new String[] { "Europe/Berlin", "America/New_York" })
		{
			TimeZone.setDefault(TimeZone.getTimeZone(zone));
			assertEquals(utc("2024-01-05T10:00:00Z"), Google2Provider.createDateFromDateTime(DateTime.parseRfc3339("2024-01-05T10:00:00Z")));
			// 11:00 at +01:00 is the same instant as 10:00Z, so both conversions must give one
			// Date.
			assertEquals(utc("2024-01-05T10:00:00Z"), Google2Provider.createDateFromDateTime(DateTime.parseRfc3339("2024-01-05T11:00:00+01:00")));
			java.util.Calendar day = java.util.Calendar.getInstance();
			// A date-only value becomes midnight of that day in the default zone, which is checked
			// as day 5, hour 0 and minute 0 in both zones.
			day.setTime(Google2Provider.createDateFromEventDateTime(new EventDateTime().setDate(new DateTime("2024-01-05"))));
			assertEquals(Arrays.asList(5, 0, 0), Arrays.asList(day.get(java.util.Calendar.DAY_OF_MONTH), day.get(java.util.Calendar.HOUR_OF_DAY), day.get(java.util.Calendar.MINUTE)));
			assertTrue(Google2Provider.isDateOnly(new EventDateTime().setDate(new DateTime("2024-01-05"))));
			assertFalse(Google2Provider.isDateOnly(new EventDateTime().setDateTime(DateTime.parseRfc3339("2024-01-05T10:00:00Z"))));

			Event event = new Event();
			event.js_setStart(utc("2024-01-05T10:00:00Z"));
			assertEquals(utc("2024-01-05T10:00:00Z"), event.js_getStart());
			// Setting a start records the id of the current default zone on the underlying Google
			// event.
			assertEquals(zone, event.getEvent().getStart().getTimeZone());
		}
	}

	@Test
	public void recurrenceRulesParseAndGiveTheirDates()
	{
		// Berlin is UTC+1 in winter, so 00:30Z is 01:30 local on the same day, and the expected
		// dates keep 00:30Z.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		RecurrenceRule rule = new RecurrenceRule("RRULE:FREQ=MONTHLY;BYDAY=2TU;COUNT=3");
		assertArrayEquals(new String[] { "2TU" }, rule.js_getDayList());
		// BYDAY=2TU is the second Tuesday of each month: 9 January, 13 February and 12 March 2024.
		// COUNT=3 stops the rule after these even though the window runs to December.
		Date[] dates = rule.js_getDates(utc("2024-01-01T00:30:00Z"), utc("2024-12-31T00:00:00Z"));
		assertEquals(Arrays.asList(utc("2024-01-09T00:30:00Z"), utc("2024-02-13T00:30:00Z"), utc("2024-03-12T00:30:00Z")), Arrays.asList(dates));
		rule.js_setUntil(utc("2024-01-05T00:30:00Z"));
		// UNTIL is written in the compact UTC form, date, T, time, Z.
		assertTrue(rule.js_getAsString(), rule.js_getAsString().contains("UNTIL=20240105T003000Z"));
		assertEquals(utc("2024-01-05T00:30:00Z"), rule.js_getUntil());
		Event event = new Event();
		event.js_setRecurrence("RRULE:FREQ=DAILY;COUNT=5");
		// An EXDATE line is appended directly on the Google event after the RRULE; the count still
		// reads 5, so the rule is found despite the extra entry.
		event.getEvent().getRecurrence().add("EXDATE:20240103T100000Z");
		assertEquals(Integer.valueOf(5), event.js_getRecurrenceRule().js_getCount());
	}
}
