/*
 * Lays out a RangeSlider3 followed by three text fields in one row. The fields are bound two-way
 * to the low, mid and high properties through one shared converter. Editing a field sets its
 * value, and moving a thumb rewrites its text.
 */
package org.op.tools.fx.controls;

import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.StringConverter;

import org.op.tools.fx.controls.controlsfx.RangeSlider3;
import org.op.tools.misc.StringTools;

/**
 * A three-thumb slider (low, mid, high) with a text field for each value.
 */
public class TripleSliderWithTextField {
	public Node fxRoot;
	public RangeSlider3 fxSlider;

	public static TripleSliderWithTextField create(double tickUnit, double blockIncrement, double min, double max, double low, double mid,
			double high, int minorTickCount, boolean snapToTicks, boolean showTickMarks, final int decimals) {
		TripleSliderWithTextField t = new TripleSliderWithTextField();
		final RangeSlider3 sl = new RangeSlider3(min, max, low, mid, high);
		// Ticks only matter as a snap unit. Without snapping the unit is 0, which turns snapping
		// off.
		sl.setSnapUnit(snapToTicks ? tickUnit : 0);
		sl.setMaxWidth(Double.MAX_VALUE);
		t.fxSlider = sl;
		HBox box = new HBox(4, sl);
		box.setAlignment(Pos.CENTER_LEFT);
		HBox.setHgrow(sl, Priority.ALWAYS);
		StringConverter<Number> conv = new StringConverter<Number>() {
			@Override
			public String toString(Number n) {
				return String.format(java.util.Locale.ROOT, "%." + decimals + "f", n.doubleValue());
			}

			@Override
			public Number fromString(String s) {
				try {
					// The binding writes the property directly, so the clamp to min..max has to
					// happen here.
					return Math.max(sl.getMin(), Math.min(sl.getMax(), StringTools.parseDoubleAnySep(s.trim())));
				} catch (Exception e) {
					// Text that does not parse turns into the slider's minimum, not the old value.
					return sl.getMin();
				}
			}
		};
		// The fields are added in low, mid, high order after the slider, matching the thumbs from
		// left to right.
		for (javafx.beans.property.DoubleProperty p : new javafx.beans.property.DoubleProperty[] { sl.lowValueProperty(), sl.midValueProperty(),
				sl.highValueProperty() }) {
			TextField tf = new TextField();
			tf.setPrefColumnCount(3);
			tf.setAlignment(Pos.CENTER_RIGHT);
			Bindings.bindBidirectional(tf.textProperty(), p, conv);
			box.getChildren().add(tf);
		}
		t.fxRoot = box;
		return t;
	}
}
