/*
 * Event kind names taken from the java.nio.file watch event kinds, kept as plain strings so they
 * can be offered as script constants.
 */
package de.velnetro.plugin.filewatcher.constants;

import java.nio.file.StandardWatchEventKinds;

public interface EventType
{
	public static final String ENTRY_CREATE = StandardWatchEventKinds.ENTRY_CREATE.name();
	public static final String ENTRY_DELETE = StandardWatchEventKinds.ENTRY_DELETE.name();
	public static final String ENTRY_MODIFY = StandardWatchEventKinds.ENTRY_MODIFY.name();
	public static final String OVERFLOW = StandardWatchEventKinds.OVERFLOW.name();
}
