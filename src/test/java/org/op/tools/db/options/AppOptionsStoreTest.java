/*
 * Writes options 9001 to 9003 through the singleton store, closes the connection, and then reads
 * them back through the same instance. The checks cover last write wins, a stored boolean, and
 * incrementing a non-numeric value. They also cover what an absent key returns.
 */
package org.op.tools.db.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class AppOptionsStoreTest
{
	@Test
	public void optionsKeptAcrossRestart()
	{
		AppOptionsStore s = AppOptionsStore.getInstance();
		s.setOption(9001, "first");
		s.setOption(9001, "second");
		s.setOption(9002, true);
		s.setOption(9003, "not a number");
		// "not a number" is counted as 0, so the two increments give 0+2+3 = 5.
		s.incrementIntOption(9003, 2);
		s.incrementIntOption(9003, 3);
		AppOptionsStore.closeConnection();

		assertEquals("second", s.getOption(9001));
		assertTrue(s.getOptionBool(9002));
		assertEquals("5", s.getOption(9003), "a non-number counts as 0");
		// An absent key reads as null from getOption and as false from getOptionBool.
		assertNull(s.getOption(9999));
		assertFalse(s.getOptionBool(9999));
	}
}
