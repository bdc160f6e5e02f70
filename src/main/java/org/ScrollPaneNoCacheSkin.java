/*
 * Skin for a ScrollPane that turns off node caching on the skin's private viewRect viewport, which
 * it reaches through reflection.
 */
package org;

import javafx.scene.control.skin.ScrollPaneSkin;

import java.lang.reflect.Field;

import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;

public final class ScrollPaneNoCacheSkin extends ScrollPaneSkin {
	private static Field viewRectField;

	static {
		// The field is looked up once for the class. If it cannot be found, class initialization
		// fails with a RuntimeException.
		try {
			viewRectField = ScrollPaneSkin.class.getDeclaredField("viewRect");
			viewRectField.setAccessible(true);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private StackPane viewRect;

	public ScrollPaneNoCacheSkin(final ScrollPane control) {
		super(control);

		try {
			viewRect = (StackPane) viewRectField.get(this);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		viewRect.setCache(false);
	}
}
