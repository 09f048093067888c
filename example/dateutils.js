// dateUtils jobs: ./servoy example/dateutils.js (an "i18n:dateutils.days" label reads messages.properties)
var du = plugins.dateUtils;
var d = du.createDuration();
d.weeks = 2; d.days = 2; d.hours = 2; d.seconds = 2;
var start = new Date(2024, 0, 1, 12, 0, 0);
var end = d.getEndOfDuration(start);
application.output("ISO " + d.ISO + " ms " + d.duration + " diff " + du.dateDiff(start, end).duration + " end " + end);
application.output("string '" + d.getDurationString() + "' own '" + d.getDurationString("Tage", "Stunden", "Minuten", "Sekunden") + "' i18n '" + d.getDurationString("i18n:dateutils.days") + "'");
var two = du.dateDiff(new Date(2024, 0, 1), new Date(2024, 0, 15));
application.output("14 days: weeks " + two.weeks + " days " + two.days + " string '" + two.getDurationString() + "'");
d.negate();
application.output("negated " + d.ISO + " isNegative " + d.isNegative);
var p = du.createPeriod("20000103T000000Z/20000104T235959Z");
application.output("period " + p.ISO + " days " + p.days + " hours " + p.hours + " minutes " + p.minutes + " seconds " + p.seconds + " weeks " + p.weeks);
var p2 = du.createPeriod("20000103T000000Z/P1W2DT3H");
application.output("period2 " + p2.ISO + " days " + p2.days + " weeks " + p2.weeks + " hours " + p2.hours);
var p3 = du.createPeriod("20000103T000000Z/20000104T235959Z");
p3.days = -2;
var c = java.util.Calendar.getInstance(); c.setTime(new Date(2024, 0, 10));
application.output("days -2 moves to " + p3.addToCalendar(c).getTime());
try { du.createPeriod("20000103T000000Z"); } catch (e) { application.output("malformed: " + e.message); }
var tz = new du.TimeZone();
application.output("zones " + tz.getAvailableTimeZones().length + " default " + tz.getDefault().ID);
var berlin = new du.TimeZone("Europe/Berlin");
var summer = new Date(2024, 6, 1), winter = new Date(2024, 0, 15);
application.output(berlin.ID + " " + berlin.displayName + " raw " + berlin.rawOffset + " summer " + berlin.getOffset(summer) + " " + berlin.inDaylightTime(summer) + " winter " + berlin.getOffset(winter) + " " + berlin.inDaylightTime(winter) + " short " + berlin.shortDisplayName);
application.output("same rules " + berlin.hasSameRules(new du.TimeZone("Europe/Paris")) + " " + berlin.hasSameRules(new du.TimeZone("America/New_York")));
try { var typo = new du.TimeZone("Europe/Berln"); application.output("typo gives " + typo.ID); } catch (e) { application.output("typo: " + e.message); }
application.exit();
