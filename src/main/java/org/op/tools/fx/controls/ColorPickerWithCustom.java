package org.op.tools.fx.controls;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ColorPicker;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * A colour picker put into a container; the custom colours made in one picker are offered by all.
 */
public class ColorPickerWithCustom {
	/**
	 * Shared by every picker in the program.
	 */
	private static final ObservableList<Color> customColors = FXCollections.observableArrayList();

	public ColorPicker fxColorPicker;

	public static ColorPickerWithCustom create(HBox container) {
		ColorPickerWithCustom c = new ColorPickerWithCustom();
		final ColorPicker cp = new ColorPicker();
		c.fxColorPicker = cp;
		// Loaded when a popup opens and written back when it closes; if two popups overlap, the
		// one closed last wins.
		cp.setOnShowing(e -> cp.getCustomColors().setAll(customColors));
		cp.setOnHidden(e -> customColors.setAll(cp.getCustomColors()));
		container.getChildren().add(cp);
		return c;
	}
}
