/*
 * Values for the type of a contact's phone number, exposed to scripts under the PHONE_NUMBER_TYPE
 * prefix. Each of the twenty values is the shared schema base followed by the constant's name in
 * lowercase, so HOME_FAX ends in home_fax.
 */
package de.velnetro.plugin.google2.constants;

import com.servoy.j2db.scripting.IPrefixedConstantsObject;

/**
 * Types of a contact's phone number.
 */
public class PHONE_NUMBER_TYPE implements IPrefixedConstantsObject
{
	public static final String ASSISTANT = "http://schemas.google.com/g/2005#assistant";
	public static final String CALLBACK = "http://schemas.google.com/g/2005#callback";
	public static final String CAR = "http://schemas.google.com/g/2005#car";
	public static final String COMPANY_MAIN = "http://schemas.google.com/g/2005#company_main";
	public static final String FAX = "http://schemas.google.com/g/2005#fax";
	/**
	 * HOME, OTHER and WORK carry the same values as the EMAIL_TYPE and IM_TYPE constants of those
	 * names, so a value alone does not tell which set it came from.
	 */
	public static final String HOME = "http://schemas.google.com/g/2005#home";
	public static final String HOME_FAX = "http://schemas.google.com/g/2005#home_fax";
	public static final String ISDN = "http://schemas.google.com/g/2005#isdn";
	public static final String MAIN = "http://schemas.google.com/g/2005#main";
	public static final String MOBILE = "http://schemas.google.com/g/2005#mobile";
	public static final String OTHER = "http://schemas.google.com/g/2005#other";
	public static final String OTHER_FAX = "http://schemas.google.com/g/2005#other_fax";
	public static final String PAGER = "http://schemas.google.com/g/2005#pager";
	public static final String RADIO = "http://schemas.google.com/g/2005#radio";
	public static final String TELEX = "http://schemas.google.com/g/2005#telex";
	public static final String TTY_TDD = "http://schemas.google.com/g/2005#tty_tdd";
	public static final String WORK = "http://schemas.google.com/g/2005#work";
	public static final String WORK_FAX = "http://schemas.google.com/g/2005#work_fax";
	public static final String WORK_MOBILE = "http://schemas.google.com/g/2005#work_mobile";
	public static final String WORK_PAGER = "http://schemas.google.com/g/2005#work_pager";

	/**
	 * Scripts reach each constant as PHONE_NUMBER_TYPE followed by the constant's name.
	 */
	public String getPrefix()
	{
		return "PHONE_NUMBER_TYPE";
	}
}
