/*
 * Lists seven website type values, each an uppercase word equal to its constant name rather than a
 * schema URI; getPrefix supplies the name that groups them for scripts.
 */
package de.velnetro.plugin.google2.constants;

import com.servoy.j2db.scripting.IPrefixedConstantsObject;

/**
 * Types of a contact's website.
 */
public class WEBSITE_TYPE implements IPrefixedConstantsObject
{
	public static final String BLOG = "BLOG";
	public static final String FTP = "FTP";
	public static final String HOME = "HOME";
	public static final String HOME_PAGE = "HOME_PAGE";
	public static final String OTHER = "OTHER";
	public static final String PROFILE = "PROFILE";
	public static final String WORK = "WORK";

	public String getPrefix()
	{
		return "WEBSITE_TYPE";
	}
}
