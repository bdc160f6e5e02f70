package org.op.tools.web;

import java.util.regex.Pattern;

/**
 * Web helpers
 */
public class WebTools
{
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * Checks the e-mail address syntax (local@domain.tld)
	 */
	public static boolean isValidEmailAddress(String s)
	{
		// Surrounding whitespace is ignored; null gives false.
		return s != null && EMAIL.matcher(s.trim()).matches();
	}
}
