package org.op.tools.fx.misc;

import javafx.util.StringConverter;

import org.op.tools.numbers.MathTools;

/**
 * Whole number to text and back, kept within min..max; text that is no number throws (a
 * TextFormatter then keeps the value it had and shows it again).
 */
public class IntStringConverter extends StringConverter<Number> {
	private final int min;
	private final int max;

	public IntStringConverter(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public String toString(Number n) {
		// intValue cuts off fractions, e.g. 2.9 shows as "2".
		return n == null ? "" : Integer.toString(n.intValue());
	}

	@Override
	public Number fromString(String s) {
		// E.g. with max 10, "25" gives 10; text beyond the int range throws.
		return MathTools.clamp(Integer.parseInt(s.trim()), min, max);
	}
}
