/*
 * Runs dateUtils snippets as solution scripts in a Servoy host and compares their printed output,
 * covering duration fields, strings and date differences, period parsing, the sign handling of
 * setters, and time zone queries.
 */
package de.velnetro.plugin.dateutils;

import static org.junit.Assert.assertEquals;

import com.servoy.j2db.host.Scripts;

import org.junit.Test;

/**
 * Runs the dateUtils jobs as solution scripts on the Servoy stand-in.
 */
public class DateUtilsTest
{
	/**
	 * Binds the plugin to du and ends with application.exit, so every run terminates and returns
	 * the collected output.
	 */
	private static String run(String script) throws Exception
	{
		return Scripts.run("var du = plugins.dateUtils;\n" + script + "\napplication.exit();");
	}

	@Test
	public void durationFieldsStringsAndDateDiff() throws Exception
	{
		String out = run("var d = du.createDuration(); d.weeks = 2; d.days = 2; d.hours = 2; d.seconds = 2;\n" +
			"var start = new Date(2024, 0, 1, 12, 0, 0); var end = d.getEndOfDuration(start);\n" +
			"application.output(d.duration + ' ' + du.dateDiff(start, end).duration + ' ' + (end - start));\n" +
			"application.output(d.getDurationString() + '|' + d.getDurationString('Tage', 'Stunden', 'Minuten', 'Sekunden') + '|' + d.getDurationString('i18n:dateutils.days'));\n" +
			"d.negate(); application.output(d.ISO + ' ' + d.isNegative + ' ' + (d.getEndOfDuration(end).getTime() == start.getTime()) + ' ' + d.duration);");
		// Two weeks, two days, two hours and two seconds are 16 days (1,382,400 s) plus 7,202 s,
		// which is 1,389,602 s or 1389602000 ms. The string folds weeks into days and omits the
		// zero minutes, and an unresolved i18n key is shown between exclamation marks.
		assertEquals("1389602000 1389602000 1389602000\n" +
			"16 days 2 hours 2 seconds|16 Tage 2 Stunden 2 Sekunden|16 !dateutils.days! 2 hours 2 seconds\n" +
			"-P16DT2H2S true true -1389602000\n", out);
	}

	@Test
	public void durationFoldsWholeWeeksAndParsesIso() throws Exception
	{
		String out = run("var two = du.dateDiff(new Date(2024, 0, 1), new Date(2024, 0, 15));\n" +
			"var back = du.dateDiff(new Date(2024, 0, 16), new Date(2024, 0, 1));\n" +
			"application.output(two.ISO + ' ' + two.weeks + ' ' + two.days + ' ' + two.getDurationString());\n" +
			"application.output(back.ISO + ' ' + back.days + ' ' + back.isNegative);\n" +
			"application.output(du.createPeriod('20000103T000000Z/-P1DT2H30M').getISO());");
		// January 1 to 15 is 14 days, a whole number of weeks, so the ISO form is P2W while the
		// string says 14 days. The 16th back to the 1st is 15 days, kept positive with the sign in
		// isNegative.
		assertEquals("P2W 2 0 14 days\n-P15D 15 true\n20000103T000000Z/-P1DT2H30M\n", out);
	}

	@Test
	public void settersKeepTheirSign() throws Exception
	{
		String out = run("var d = du.createDuration(); d.hours = -3; application.output(d.ISO + ' ' + d.hours);\n" +
			"d.minutes = 5; application.output(d.ISO);\n" +
			"var p = du.createPeriod('20000103T000000Z/20000104T235959Z'); p.days = -2; p.hours = -1;\n" +
			"var c = java.util.Calendar.getInstance(); c.setTimeInMillis(new Date(2024, 0, 10, 12, 0).getTime());\n" +
			"application.output(new Date(p.addToCalendar(c).getTimeInMillis()).getDate() + ' ' + p.getFieldsAsArray());");
		// A negative setter makes the whole duration negative while the field reads its magnitude,
		// and a later positive setter turns it positive again. Period fields keep their own signs,
		// so noon on the 10th moves back two days and an hour, to the 8th.
		assertEquals("-PT3H 3\nPT3H5M\n8 0,0,0,-2,-1,0,0,0\n", out);
	}

	@Test
	public void periodFromIsoStrings() throws Exception
	{
		String out = run("var p = du.createPeriod('20000103T000000Z/20000104T235959Z');\n" +
			"application.output(p.ISO + ' ' + [p.weeks, p.days, p.hours, p.minutes, p.seconds]);\n" +
			"var q = du.createPeriod('20000103T000000Z/P2W');\n" +
			"application.output(q.ISO + ' ' + [q.weeks, q.days]);\n" +
			"try { du.createPeriod('20000103T000000Z'); } catch (e) { application.output('malformed ' + e.message); }");
		// Two instants give 1 day, 23 hours, 59 minutes and 59 seconds, and P2W stays as weeks. A
		// string without the slash-separated part throws with exactly this message.
		assertEquals("20000103T000000Z/20000104T235959Z 0,1,23,59,59\n20000103T000000Z/P2W 2,0\n" +
			"malformed java.lang.Exception: The String provided does no comply to the required format\n", out);
	}

	@Test
	public void timeZonesAndDaylightTime() throws Exception
	{
		String out = run("var tz = new du.TimeZone(); var berlin = new du.TimeZone('Europe/Berlin');\n" +
			"var summer = new Date(Date.UTC(2024, 6, 1)), winter = new Date(Date.UTC(2024, 0, 15));\n" +
			"application.output((tz.getAvailableTimeZones().length == java.util.TimeZone.getAvailableIDs().length) + ' ' + (tz.getDefault().ID == java.util.TimeZone.getDefault().getID()));\n" +
			"application.output(berlin.ID + ' ' + berlin.displayName + ' ' + berlin.rawOffset);\n" +
			"application.output(berlin.getOffset(summer) + ' ' + berlin.inDaylightTime(summer) + ' ' + berlin.getOffset(winter) + ' ' + berlin.inDaylightTime(winter));\n" +
			"application.output(berlin.shortDisplayName == (berlin.inDaylightTime(new Date()) ? 'CEST' : 'CET'));\n" +
			"application.output(berlin.hasSameRules(new du.TimeZone('Europe/Berlin')) + ' ' + berlin.hasSameRules(new du.TimeZone('America/New_York')));\n" +
			"try { new du.TimeZone('Europe/Berln'); } catch (e) { application.output('unknown ' + e.javaException.getMessage()); }");
		// Offsets are in milliseconds: 3600000 is the one-hour raw offset and 7200000 the two
		// hours of summer time. The short name is checked against today's daylight state because
		// it changes with the date.
		assertEquals("true true\nEurope/Berlin Central European Standard Time 3600000\n7200000 true 3600000 false\ntrue\ntrue false\n" +
			"unknown Europe/Berln\n", out);
	}
}
