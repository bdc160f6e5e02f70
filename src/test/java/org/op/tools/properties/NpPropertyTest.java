/*
 * Checks that an NpPropertyInteger listener is called only when the value really changes. Setting
 * the string "5" while the value is already 5 fires nothing. After removal the listener is not
 * called, while set still stores the new value.
 */
package org.op.tools.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class NpPropertyTest
{
	@Test
	public void listenersFireOncePerChange()
	{
		List<Object> seen = new ArrayList<>();
		NpPropertyListener l = (p, v) -> seen.add(v);
		NpPropertyInteger p = new NpPropertyInteger(l, 1);
		p.set(1);
		assertEquals(List.of(), seen, "setting the current value fires nothing");
		p.set(5);
		p.set("5");
		assertEquals(List.of(5), seen, "a value converted to the current one fires nothing");
		p.removeListener(l);
		p.set(6);
		assertEquals(List.of(5), seen, "a removed listener is not called");
		assertEquals(6, p.get());
	}
}
