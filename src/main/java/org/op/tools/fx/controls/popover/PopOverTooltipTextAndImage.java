package org.op.tools.fx.controls.popover;

import javafx.animation.PauseTransition;
import javafx.event.Event;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;

/**
 * A tooltip-like popover with a text and an image, shown at its owner label a moment after the
 * mouse enters and hidden when it leaves. Pressing the popover closes it and hands the press on
 * to the node set by setNodeToPressWhenClosing.
 */
public class PopOverTooltipTextAndImage {
	private final PopOver popOver;
	private final Label text = new Label();
	private final ImageView image = new ImageView();
	/**
	 * The popover shows 400 ms after the mouse enters.
	 */
	private final PauseTransition delay = new PauseTransition(Duration.millis(400));
	private Node nodeToPress;

	public PopOverTooltipTextAndImage(Label owner, PopOver.ArrowLocation arrowLocation) {
		image.setPreserveRatio(true);
		// Keeps the image's ratio, e.g. 320x200 is shown as 160x100.
		image.setFitWidth(160);
		VBox box = new VBox(4, text, image);
		box.setAlignment(Pos.CENTER);
		box.setStyle("-fx-padding: 6;");
		popOver = new PopOver(box);
		popOver.setArrowLocation(arrowLocation);
		popOver.setDetachable(false);
		popOver.setAutoHide(true);
		// Hides first, then hands a copy of the press on, aimed at nodeToPress as both source and
		// target.
		box.setOnMousePressed(e -> {
			popOver.hide(Duration.ZERO);
			if (nodeToPress != null) {
				Event.fireEvent(nodeToPress, e.copyFor(nodeToPress, nodeToPress));
			}
		});
		delay.setOnFinished(e -> {
			// Skipped when the label has left its window during the delay, or when the popover
			// already shows.
			if (owner.getScene() != null && owner.getScene().getWindow() != null && !popOver.isShowing()) {
				popOver.show(owner);
				// Registered on every show so closeAllPops() can close it.
				PopOverCreator.register(popOver, null);
			}
		});
	}

	public void setNodeToPressWhenClosing(Node node) {
		nodeToPress = node;
	}

	public void handleMouseEntered() {
		delay.playFromStart();
	}

	public void handleMouseExited() {
		// Stops a pending show, so the popover never appears after the mouse has left.
		delay.stop();
		if (popOver.isShowing()) {
			popOver.hide();
		}
	}

	public void setText(String s) {
		text.setText(s);
	}

	/**
	 * The image, or none when null.
	 */
	public void setImage(Image img) {
		image.setImage(img);
		// An unmanaged image leaves no gap in the box.
		image.setManaged(img != null);
		image.setVisible(img != null);
	}
}
