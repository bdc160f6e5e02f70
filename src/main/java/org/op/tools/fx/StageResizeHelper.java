/*
 * Turns mouse events on the stage's scene into edge and corner resizing. One handler object serves
 * all three event types and shares its state between them: moving the mouse picks a resize cursor
 * from how close the pointer is to the scene's edges, pressing records the stage geometry, and
 * dragging resizes from that record. Only a drag that started with a resize cursor changes the
 * stage.
 */
package org.op.tools.fx;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Makes an undecorated stage resizable by dragging its edges and corners.
 */
public class StageResizeHelper {
	/**
	 * Width in pixels of the band along each scene edge that starts a resize.
	 */
	private static final double BORDER = 6;

	public static void addResizeListener(final Stage stage) {
		stage.setResizable(true);
		final Scene scene = stage.getScene();
		EventHandler<MouseEvent> h = new EventHandler<MouseEvent>() {
			// Cursor chosen on the last move; a drag keeps using it, since no move events arrive
			// while a button is held.
			private Cursor cursor = Cursor.DEFAULT;
			private double startX, startY, startW, startH, startSX, startSY;

			@Override
			public void handle(MouseEvent e) {
				double x = e.getSceneX(), y = e.getSceneY(), w = scene.getWidth(), hgt = scene.getHeight();
				if (e.getEventType() == MouseEvent.MOUSE_MOVED) {
					// Corners are tested first, so a point near two edges picks the diagonal
					// cursor.
					boolean l = x < BORDER, r = x > w - BORDER, t = y < BORDER, b = y > hgt - BORDER;
					cursor = t && l ? Cursor.NW_RESIZE : t && r ? Cursor.NE_RESIZE : b && l ? Cursor.SW_RESIZE
							: b && r ? Cursor.SE_RESIZE : l ? Cursor.W_RESIZE : r ? Cursor.E_RESIZE
							: t ? Cursor.N_RESIZE : b ? Cursor.S_RESIZE : Cursor.DEFAULT;
					scene.setCursor(cursor);
				} else if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
					startX = stage.getX();
					startY = stage.getY();
					startW = stage.getWidth();
					startH = stage.getHeight();
					startSX = e.getScreenX();
					startSY = e.getScreenY();
				} else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED && cursor != Cursor.DEFAULT) {
					// Offsets are measured from the press, not from the last drag event, so every
					// step is computed from the same start geometry.
					double ddx = e.getScreenX() - startSX, ddy = e.getScreenY() - startSY;
					// The stage never shrinks below its own minimum or two border widths (12),
					// which keeps the edge bands usable.
					double minW = Math.max(stage.getMinWidth(), 2 * BORDER), minH = Math.max(stage.getMinHeight(), 2 * BORDER);
					if (cursor == Cursor.E_RESIZE || cursor == Cursor.NE_RESIZE || cursor == Cursor.SE_RESIZE) {
						stage.setWidth(Math.max(minW, startW + ddx));
					}
					if (cursor == Cursor.W_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.SW_RESIZE) {
						// For the left edge the right edge stays put: start x 100, width 400, drag
						// -50 gives width 450 and x 50.
						double nw = Math.max(minW, startW - ddx);
						stage.setX(startX + startW - nw);
						stage.setWidth(nw);
					}
					if (cursor == Cursor.S_RESIZE || cursor == Cursor.SE_RESIZE || cursor == Cursor.SW_RESIZE) {
						stage.setHeight(Math.max(minH, startH + ddy));
					}
					if (cursor == Cursor.N_RESIZE || cursor == Cursor.NE_RESIZE || cursor == Cursor.NW_RESIZE) {
						double nh = Math.max(minH, startH - ddy);
						stage.setY(startY + startH - nh);
						stage.setHeight(nh);
					}
					// Consumed only while resizing, so other drag handlers, such as window moving,
					// do not act on the same gesture.
					e.consume();
				}
			}
		};
		// Filters run before the handlers of any node in the scene, so the cursor and resize logic
		// works over every control.
		scene.addEventFilter(MouseEvent.MOUSE_MOVED, h);
		scene.addEventFilter(MouseEvent.MOUSE_PRESSED, h);
		scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, h);
	}
}
