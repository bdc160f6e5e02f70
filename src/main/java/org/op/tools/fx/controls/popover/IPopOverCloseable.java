package org.op.tools.fx.controls.popover;

import javafx.scene.control.Button;

import org.controlsfx.control.PopOver;

/**
 * Content of a popover made by PopOverCreator: its close and cancel buttons close the popover,
 * and closePopOver() is called when it closes.
 */
public interface IPopOverCloseable {
	void closePopOver();

	/**
	 * Null keeps the popover's default arrow location.
	 */
	PopOver.ArrowLocation getArrowLocation();

	/**
	 * May be null; then no button is wired.
	 */
	Button getCancelButton();

	Button getCloseButton();

	boolean isNoArrow();
}
