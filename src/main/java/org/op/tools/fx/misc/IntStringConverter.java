package org.op.tools.fx.misc;

import javafx.util.StringConverter;

import org.op.tools.numbers.MathTools;

/**
 * Whole number to text and back, kept within min..max; text that is no number gives min.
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
		return n == null ? "" : Integer.toString(n.intValue());
	}

	@Override
	public Number fromString(String s) {
		int i;
		try {
			i = Integer.parseInt(s.trim());
		} catch (Exception e) {
			return min;
		}
		return MathTools.clamp(i, min, max);
	}
}
