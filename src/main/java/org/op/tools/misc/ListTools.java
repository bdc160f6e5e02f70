package org.op.tools.misc;

import java.text.Collator;
import java.util.List;

/**
 * List helpers
 */
public class ListTools
{
	/**
	 * True for null or empty lists
	 */
	public static boolean isEmptyList(List<?> l)
	{
		return l == null || l.isEmpty();
	}

	/**
	 * Sorts the texts alphabetically in the default locale
	 */
	public static void sort(List<String> l)
	{
		// Sorts in place using the locale's collation rules, not char codes, e.g. "a" sorts before
		// "B".
		l.sort(Collator.getInstance());
	}
}
