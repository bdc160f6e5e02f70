package org.op.tools.fx.misc;

import javafx.util.StringConverter;

import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;

/**
 * Number to text and back, kept within min..max; text that is no number throws (a TextFormatter
 * then keeps the value it had and shows it again).
 */
public class DoubleStringConverter extends StringConverter<Number> {
	private final double min;
	private final double max;

	public DoubleStringConverter(double min, double max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public String toString(Number n) {
		if (n == null) {
			return "";
		}
		double d = n.doubleValue();
		// Whole values below 1e15 drop the ".0", e.g. 3.0 gives "3"; others use Double.toString,
		// e.g. "2.5".
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
	}

	@Override
	public Number fromString(String s) {
		// Accepts a comma, e.g. "2,5" gives 2.5, and then clamps it into min..max.
		return MathTools.clamp(StringTools.parseDoubleAnySep(s.trim()), min, max);
	}
}
