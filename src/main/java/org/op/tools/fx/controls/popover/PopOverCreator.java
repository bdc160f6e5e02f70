package org.op.tools.fx.controls.popover;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.controlsfx.control.PopOver;

/**
 * Makes ControlsFX popovers and keeps the open ones, so that closeAllPops() can close them.
 */
public class PopOverCreator {
	private static final double MOUSE_OFFSET = 24;
	/**
	 * Popovers currently shown, from all creators; the hidden handler removes each one.
	 */
	private static final List<PopOver> open = new ArrayList<>();

	public static void closeAllPops() {
		// Iterates over a copy, since the hidden handlers remove entries from open.
		for (PopOver p : new ArrayList<>(open)) {
			p.hide(javafx.util.Duration.ZERO);
		}
		open.clear();
	}

	static void register(final PopOver p, final Runnable onHidden) {
		open.add(p);
		// Replaces any earlier hidden handler of p, so a popover shown again must be registered
		// again.
		p.setOnHidden(e -> {
			open.remove(p);
			if (onHidden != null) {
				onHidden.run();
			}
		});
	}

	/**
	 * Shows content in a popover pointing at owner. The closeable's close and cancel buttons close
	 * it, and its closePopOver() runs when it closes.
	 */
	public PopOver createPopOver(Node owner, Node content, final IPopOverCloseable closeable) {
		final PopOver p = new PopOver(content);
		p.setDetachable(false);
		p.setAutoHide(true);
		if (closeable.getArrowLocation() != null) {
			p.setArrowLocation(closeable.getArrowLocation());
		}
		if (closeable.isNoArrow()) {
			p.setArrowSize(0);
		}
		if (closeable.getCloseButton() != null) {
			closeable.getCloseButton().setOnAction(e -> p.hide());
		}
		if (closeable.getCancelButton() != null) {
			closeable.getCancelButton().setOnAction(e -> p.hide());
		}
		// closePopOver runs however the popover hides: buttons, auto-hide or closeAllPops().
		register(p, closeable::closePopOver);
		p.show(owner);
		return p;
	}

	/**
	 * Shows content in a popover beside the mouse pointer that follows it over the scene. A click
	 * in the scene (after the clicked node has handled it), Escape or the controller's close and
	 * cancel buttons close it; then the controller's closePopOver() and onClose run.
	 */
	public void createPopOverFollowingMouse(final Scene scene, Node content, final IPopOverCloseable controller, final Runnable onClose) {
		final PopOver p = new PopOver(content);
		p.setDetachable(false);
		// Not auto-hidden, because clicks in the scene close it through the handler below.
		p.setAutoHide(false);
		p.setArrowSize(0);
		p.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
		final EventHandler<MouseEvent> follow = e -> {
			// Sits 24 px right of and below the pointer, so the popover does not lie under it.
			p.setAnchorX(e.getScreenX() + MOUSE_OFFSET);
			p.setAnchorY(e.getScreenY() + MOUSE_OFFSET);
		};
		final EventHandler<MouseEvent> click = e -> p.hide(javafx.util.Duration.ZERO);
		final EventHandler<KeyEvent> esc = e -> {
			if (e.getCode() == KeyCode.ESCAPE) {
				p.hide(javafx.util.Duration.ZERO);
			}
		};
		for (javafx.scene.control.Button b : new javafx.scene.control.Button[] { controller.getCloseButton(), controller.getCancelButton() }) {
			if (b != null) {
				b.setOnAction(e -> p.hide(javafx.util.Duration.ZERO));
			}
		}
		scene.addEventFilter(MouseEvent.MOUSE_MOVED, follow);
		scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, follow);
		scene.addEventHandler(MouseEvent.MOUSE_CLICKED, click);
		// A filter, so Escape is seen before the focused control can consume it.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, esc);
		// Removes the scene listeners on hiding, so nothing follows the mouse after the popover
		// closes.
		register(p, () -> {
			scene.removeEventFilter(MouseEvent.MOUSE_MOVED, follow);
			scene.removeEventFilter(MouseEvent.MOUSE_DRAGGED, follow);
			scene.removeEventHandler(MouseEvent.MOUSE_CLICKED, click);
			scene.removeEventFilter(KeyEvent.KEY_PRESSED, esc);
			controller.closePopOver();
			if (onClose != null) {
				onClose.run();
			}
		});
		// The scene must be in a shown window. The popover starts at the scene centre until the
		// mouse first moves.
		Point2D at = scene.getRoot().localToScreen(0, 0);
		p.show(scene.getWindow(), at.getX() + scene.getWidth() / 2, at.getY() + scene.getHeight() / 2);
	}
}
