package org.op.tools.fx;

import javafx.scene.Node;
import javafx.stage.Stage;

/**
 * Lets the user move an undecorated stage by dragging the given nodes.
 */
public class WindowDrag {
	private final Stage stage;
	private double dx, dy;

	public WindowDrag(Stage stage) {
		this.stage = stage;
	}

	public void addDraggableNode(Node node) {
		node.setOnMousePressed(e -> {
			// Offset from the pointer to the window origin, kept while dragging so the grabbed
			// point stays under the pointer.
			dx = stage.getX() - e.getScreenX();
			dy = stage.getY() - e.getScreenY();
		});
		node.setOnMouseDragged(e -> {
			stage.setX(e.getScreenX() + dx);
			stage.setY(e.getScreenY() + dy);
		});
	}
}
