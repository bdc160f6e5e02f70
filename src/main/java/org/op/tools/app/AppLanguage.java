package org.op.tools.app;

/**
 * A UI language: display name and locale code
 */
public class AppLanguage
{
	public final String dispName;
	/**
	 * Matched case-sensitively by KnownLanguages.getByLoc, e.g. "de", not "DE".
	 */
	public final String locale;

	public AppLanguage(String dispName, String locale)
	{
		this.dispName = dispName;
		this.locale = locale;
	}
}
