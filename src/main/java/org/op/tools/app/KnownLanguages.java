package org.op.tools.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The UI languages the app knows
 */
public class KnownLanguages
{
	private final List<AppLanguage> list = new ArrayList<AppLanguage>();

	public KnownLanguages(AppLanguage... languages)
	{
		Collections.addAll(list, languages);
	}

	public List<AppLanguage> getList()
	{
		// The live list: changes made through it affect both lookups.
		return list;
	}

	/**
	 * @return the language with this locale code, null when unknown
	 */
	public AppLanguage getByLoc(String locale)
	{
		for (AppLanguage l : list)
		{
			// The first match wins; a null argument never matches.
			if (l.locale.equals(locale)) return l;
		}
		return null;
	}

	/**
	 * @return the language with this display name, null when unknown
	 */
	public AppLanguage getByName(String dispName)
	{
		for (AppLanguage l : list)
		{
			if (l.dispName.equals(dispName)) return l;
		}
		return null;
	}
}
