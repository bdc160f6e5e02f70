/*
 * Builds a slider and a right-aligned text field in one row and keeps them in step. Changes to the
 * slider reformat the text. Enter or loss of focus parses the text back into the slider. An
 * optional offset is added only in the displayed text, and an optional default is restored on a
 * double-click. In int mode the slider value is rounded to whole numbers.
 */
package org.op.tools.fx.controls;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.misc.StringTools;

/**
 * A slider with a text field showing its value (plus an offset) with a given number of
 * decimals; typing a number and pressing enter, or leaving the field, sets the slider.
 */
public class SliderWithTextField {
	public Node fxRoot;
	public Slider fxSlider;
	private TextField fxText;

	private boolean intMode;
	private int decimals;
	private double textOffset = 0;
	/**
	 * Null means a double-click leaves the value alone.
	 */
	private Double doubleClickDefault = null;

	/**
	 * intMode: whole numbers only; decimals: decimals shown in the text.
	 */
	public static SliderWithTextField create(double tickUnit, double blockIncrement, double min, double max, double value,
			int minorTickCount, boolean snapToTicks, boolean showTickMarks, boolean intMode, int decimals) {
		final SliderWithTextField s = new SliderWithTextField();
		s.intMode = intMode;
		s.decimals = decimals;
		Slider sl = new Slider(min, max, value);
		sl.setMajorTickUnit(tickUnit);
		sl.setBlockIncrement(blockIncrement);
		sl.setMinorTickCount(minorTickCount);
		sl.setSnapToTicks(snapToTicks);
		sl.setShowTickMarks(showTickMarks);
		sl.setMaxWidth(Double.MAX_VALUE);
		s.fxSlider = sl;
		TextField tf = new TextField();
		tf.setPrefColumnCount(4);
		tf.setAlignment(Pos.CENTER_RIGHT);
		s.fxText = tf;
		HBox box = new HBox(4, sl, tf);
		box.setAlignment(Pos.CENTER_LEFT);
		HBox.setHgrow(sl, Priority.ALWAYS);
		s.fxRoot = box;
		sl.valueProperty().addListener((o, oldV, newV) -> {
			// Rounding is skipped while the thumb is being dragged. Setting the rounded value
			// fires this listener again, this time with a whole number, and that pass updates the
			// text.
			if (s.intMode && newV.doubleValue() != Math.rint(newV.doubleValue()) && !sl.isValueChanging()) {
				sl.setValue(Math.rint(newV.doubleValue()));
			}
			s.updateText();
		});
		tf.setOnAction(e -> s.applyText());
		tf.focusedProperty().addListener((o, oldV, focused) -> {
			if (!focused) {
				s.applyText();
			}
		});
		sl.setOnMouseClicked(e -> {
			if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && s.doubleClickDefault != null) {
				sl.setValue(s.doubleClickDefault);
			}
		});
		s.updateText();
		return s;
	}

	public void setDoubleClickDefaultValue(double v) {
		doubleClickDefault = v;
	}

	/**
	 * The offset only shifts the shown number: slider 0.5, offset 1 and 2 decimals show "1.50".
	 */
	public void setTextOffsetValue(double offset) {
		textOffset = offset;
		updateText();
	}

	public void set(double v) {
		fxSlider.setValue(v);
	}

	public int intVal() {
		return (int) Math.round(fxSlider.getValue());
	}

	public double dblVal() {
		return fxSlider.getValue();
	}

	private void updateText() {
		double v = fxSlider.getValue() + textOffset;
		// Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
		fxText.setText(intMode ? Long.toString(Math.round(v)) : String.format(java.util.Locale.ROOT, "%." + decimals + "f", v));
	}

	private void applyText() {
		try {
			// The offset is removed before the value goes back to the slider, so typed text is
			// read in displayed units.
			double v = StringTools.parseDoubleAnySep(fxText.getText().trim()) - textOffset;
			// Out-of-range input is clamped, not refused: with max 255, typing "300" sets 255.
			v = Math.max(fxSlider.getMin(), Math.min(fxSlider.getMax(), intMode ? Math.rint(v) : v));
			fxSlider.setValue(v);
		} catch (Exception e) {
			// not a number: keep the slider's value
		}
		// Always reformats, so invalid or clamped input is replaced by the slider's actual value.
		updateText();
	}
}
