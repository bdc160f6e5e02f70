package org.op.tools.fx.controls.controlsfx;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.scene.Node;

/**
 * ControlsFX's two-thumb slider with its thumb nodes at hand (for mouse handlers) from the start,
 * and an adjusting flag that is true while a thumb is dragged.
 */
public class RangeSlider extends org.controlsfx.control.RangeSlider {
	/**
	 * Read-only from outside; it only follows the two thumbs' changing flags.
	 */
	private final ReadOnlyBooleanWrapper adjusting = new ReadOnlyBooleanWrapper(this, "adjusting");

	public RangeSlider(double min, double max, double lowValue, double highValue) {
		super(min, max, lowValue, highValue);
		// The skin makes the thumbs; made here so getLowThumb/getHighThumb work before the slider is shown.
		setSkin(createDefaultSkin());
		// True while either thumb is being dragged.
		adjusting.bind(lowValueChangingProperty().or(highValueChangingProperty()));
	}

	public Node getLowThumb() {
		return lookup(".low-thumb");
	}

	public Node getHighThumb() {
		return lookup(".high-thumb");
	}

	public boolean isAdjusting() {
		return adjusting.get();
	}

	/**
	 * Turns false when a dragged thumb is released.
	 */
	public ReadOnlyBooleanProperty adjustingProperty() {
		return adjusting.getReadOnlyProperty();
	}
}
