package org.op.tools.fx;

import java.awt.GraphicsEnvironment;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Font helpers.
 */
public class FxFontTools {
	private static ObservableList<String> fonts;

	/**
	 * The font family names java.awt.Font knows (the text overlays are drawn with AWT).
	 */
	public static synchronized ObservableList<String> getFonts() {
		// Cached after the first call, so fonts installed later are not listed. The list is
		// read-only.
		if (fonts == null) {
			fonts = FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(
					GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
		}
		return fonts;
	}
}
