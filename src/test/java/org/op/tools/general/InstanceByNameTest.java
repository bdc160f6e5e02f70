/*
 * Checks InstanceByName.getInstance in three cases. A class name with a public no-arg constructor
 * gives a new instance. An unknown class name returns the given default and logs the
 * ClassNotFoundException. A one-argument form builds from the argument but returns the default
 * when the argument is null.
 */
package org.op.tools.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.op.tools.logging.Logger;

public class InstanceByNameTest
{
	@Test
	public void createsByNameElseFallsBackToDefault()
	{
		Object dflt = new ArrayList<Object>();
		Object made = InstanceByName.getInstance("java.util.ArrayList", dflt);
		// The result must be a new object, not the default that was passed in.
		assertTrue(made instanceof ArrayList && made != dflt, "a class with a public no-arg constructor is made");

		Logger log = new Logger();
		assertSame(dflt, InstanceByName.getInstance("no.such.Checker", dflt));
		assertTrue(log.getFullMessage().contains("ClassNotFoundException"), "the failure is logged");

		assertEquals("abc", InstanceByName.getInstance("java.lang.StringBuilder", dflt, false, "abc").toString());
		// With a null constructor argument, the default is returned instead of a StringBuilder.
		assertSame(dflt, InstanceByName.getInstance("java.lang.StringBuilder", dflt, false, null));
	}
}
