/*
 * A custom control whose state is five double properties: min, max and the three thumb values. The
 * nested skin draws a track and three thumbs. It lays them out from those values and turns thumb
 * drags back into values. Any change to a property requests a new layout, so values set from code
 * or by bindings move the thumbs.
 */
package org.op.tools.fx.controls.controlsfx;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import org.PlainControl;
import org.op.tools.numbers.MathTools;

/**
 * A horizontal slider with three thumbs (low, mid, high), e.g. for levels. Dragging keeps
 * low <= mid <= high; values set in code are only kept within min..max.
 */
public class RangeSlider3 extends PlainControl {
	private final DoubleProperty min = new SimpleDoubleProperty(this, "min", 0);
	private final DoubleProperty max = new SimpleDoubleProperty(this, "max", 1);
	private final DoubleProperty lowValue = new SimpleDoubleProperty(this, "lowValue", 0);
	private final DoubleProperty midValue = new SimpleDoubleProperty(this, "midValue", 0.5);
	private final DoubleProperty highValue = new SimpleDoubleProperty(this, "highValue", 1);
	private double snapUnit = 0;

	public RangeSlider3(double min, double max, double low, double mid, double high) {
		getStyleClass().addAll("slider", "range-slider3");
		// Min and max are set first because the value setters clamp against the range that is
		// current at the time.
		setMin(min);
		setMax(max);
		setLowValue(low);
		setMidValue(mid);
		setHighValue(high);
	}

	public double getMin() { return min.get(); }
	public void setMin(double v) { min.set(v); }
	public DoubleProperty maxProperty() { return max; }
	public double getMax() { return max.get(); }
	public void setMax(double v) { max.set(v); }
	public DoubleProperty lowValueProperty() { return lowValue; }
	public double getLowValue() { return lowValue.get(); }
	public void setLowValue(double v) { lowValue.set(MathTools.clamp(v, getMin(), getMax())); }
	public DoubleProperty midValueProperty() { return midValue; }
	public double getMidValue() { return midValue.get(); }
	public void setMidValue(double v) { midValue.set(MathTools.clamp(v, getMin(), getMax())); }
	public DoubleProperty highValueProperty() { return highValue; }
	public double getHighValue() { return highValue.get(); }
	public void setHighValue(double v) { highValue.set(MathTools.clamp(v, getMin(), getMax())); }

	/**
	 * Dragged values snap to multiples of unit (0: no snapping).
	 */
	public void setSnapUnit(double unit) {
		// Used only by drag in the skin.
		snapUnit = unit;
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new RangeSlider3Skin(this);
	}

	static class RangeSlider3Skin extends SkinBase<RangeSlider3> {
		private final StackPane track = new StackPane();
		/**
		 * Index 0, 1 and 2 are the low, mid and high thumbs, and drag uses the same indices.
		 */
		private final StackPane[] thumbs = new StackPane[3];

		RangeSlider3Skin(final RangeSlider3 s) {
			super(s);
			track.getStyleClass().add("track");
			getChildren().add(track);
			String[] names = { "low-thumb", "mid-thumb", "high-thumb" };
			for (int i = 0; i < 3; i++) {
				final int ix = i;
				StackPane t = new StackPane();
				t.getStyleClass().addAll("thumb", names[i]);
				// Only dragging moves a thumb. A press on the track does nothing.
				t.setOnMouseDragged(e -> drag(ix, e));
				thumbs[i] = t;
				getChildren().add(t);
			}
			for (DoubleProperty p : new DoubleProperty[] { s.min, s.max, s.lowValue, s.midValue, s.highValue }) {
				// Invalidation listeners are enough here, since layoutChildren reads the current
				// values itself.
				p.addListener(o -> s.requestLayout());
			}
		}

		private double thumbW() {
			// Thumb 0's preferred width, at least 8, serves as the width of all three thumbs.
			return Math.max(8, thumbs[0].prefWidth(-1));
		}

		private void drag(int ix, MouseEvent e) {
			RangeSlider3 s = getSkinnable();
			Insets in = s.getInsets();
			double tw = thumbW();
			// Usable length excludes one thumb width, because a thumb's centre can only travel
			// from tw/2 to width - tw/2.
			double len = s.getWidth() - in.getLeft() - in.getRight() - tw;
			double x = s.sceneToLocal(e.getSceneX(), e.getSceneY()).getX() - in.getLeft() - tw / 2;
			// Example: width 200, no insets and tw 8 give len 192. A pointer at 100 gives x 96, so
			// the fraction is 0.5, or 127.5 for range 0..255. Snap unit 1 rounds that to 128. A
			// zero length maps to min.
			double v = s.getMin() + (len <= 0 ? 0 : x / len) * (s.getMax() - s.getMin());
			if (s.snapUnit > 0) {
				v = Math.round(v / s.snapUnit) * s.snapUnit;
			}
			// Each thumb is clamped between its neighbours, so dragging can never change the low
			// <= mid <= high order.
			if (ix == 0) {
				s.setLowValue(MathTools.clamp(v, s.getMin(), s.getMidValue()));
			} else if (ix == 1) {
				s.setMidValue(MathTools.clamp(v, s.getLowValue(), s.getHighValue()));
			} else {
				s.setHighValue(MathTools.clamp(v, s.getMidValue(), s.getMax()));
			}
		}

		@Override
		protected void layoutChildren(double x, double y, double w, double h) {
			RangeSlider3 s = getSkinnable();
			double tw = thumbW();
			double th = Math.max(8, thumbs[0].prefHeight(-1));
			double trackH = Math.max(4, track.prefHeight(-1));
			double cy = y + h / 2;
			// The track is inset by half a thumb on each side, so its ends line up with the thumb
			// centres at min and max.
			track.resizeRelocate(x + tw / 2, cy - trackH / 2, Math.max(0, w - tw), trackH);
			double range = s.getMax() - s.getMin();
			double[] vals = { s.getLowValue(), s.getMidValue(), s.getHighValue() };
			for (int i = 0; i < 3; i++) {
				// A value at f places the thumb's left edge at f*(w - tw), the inverse of the
				// mapping in drag. An empty or reversed range puts every thumb at the left.
				double f = range <= 0 ? 0 : (vals[i] - s.getMin()) / range;
				thumbs[i].resizeRelocate(x + f * (w - tw), cy - th / 2, tw, th);
			}
		}

		@Override
		protected double computePrefWidth(double height, double top, double right, double bottom, double left) {
			// Preferred width is a fixed 140 plus insets.
			return left + right + 140;
		}

		@Override
		protected double computePrefHeight(double width, double top, double right, double bottom, double left) {
			return top + bottom + Math.max(8, thumbs[0].prefHeight(-1));
		}

		@Override
		protected double computeMinWidth(double height, double top, double right, double bottom, double left) {
			// The minimum width has room for the three thumbs side by side.
			return left + right + 3 * thumbW();
		}
	}
}
