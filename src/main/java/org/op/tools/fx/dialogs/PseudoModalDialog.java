package org.op.tools.fx.dialogs;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.PseudoModalDialogManager;
import org.op.tools.fx.FxAnimations;
import org.op.tools.fx.FxRootControl;

/**
 * Dialog shown inside the main window, on the application's overlay pane, through the
 * PseudoModalDialogManager. The frame {@code frame} holds the loaded dialog {@code rootControl}.
 */
public abstract class PseudoModalDialog {
	public Pane frame;
	public FxRootControl<?> rootControl;

	/**
	 * Puts the loaded dialog on the overlay above every other one, then calls init().
	 */
	public void show(FxRootControl<?> root) {
		rootControl = root;
		// This local shadows the field, which is set only once the frame is complete.
		VBox frame = new VBox();
		frame.getStyleClass().add("pseudo-modal-dialog");
		frame.setStyle("-fx-background-color: -fx-background; -fx-border-color: -fx-box-border;");
		frame.setPadding(new Insets(10));
		if (isShowCloseButton()) {
			Button btnClose = new Button("\u2715");
			btnClose.setOnAction(e -> close());
			HBox bar = new HBox(btnClose);
			bar.setAlignment(Pos.TOP_RIGHT);
			frame.getChildren().add(bar);
		}
		// The loaded root must be a Node.
		frame.getChildren().add((Node) rootControl.root);
		if (!isResizeWithStage()) {
			// Capping at the preferred size keeps the frame from stretching over the whole
			// overlay.
			frame.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		}
		// Set before addDialog and init, so both see the finished frame.
		this.frame = frame;
		PseudoModalDialogManager.getInstance().addDialog(this);
		init();
	}

	/**
	 * Takes the dialog off the overlay; the dialog below it becomes active again, and the overlay
	 * fades out after the last one.
	 */
	protected void close() {
		final PseudoModalDialogManager m = PseudoModalDialogManager.getInstance();
		// Closing twice, or closing a dialog never added, does nothing.
		if (!m.dialogs.remove(this)) {
			return;
		}
		m.getContentPane().getChildren().remove(frame);
		if (!m.dialogs.isEmpty()) {
			PseudoModalDialog top = m.dialogs.get(m.dialogs.size() - 1);
			// The dialog now on top gets its root back if it was taken out of its frame.
			if (!top.frame.getChildren().contains(top.rootControl.root)) {
				top.frame.getChildren().add((Node) top.rootControl.root);
			}
			top.frame.setDisable(false);
		} else {
			FxAnimations.animateOpacity(new Node[] { m.overlayPane }, new double[] { 0.0 }, () -> {
				// Checked again after the fade: a dialog shown during it keeps the overlay in
				// front.
				if (m.dialogs.isEmpty()) {
					m.overlayPane.toBack();
				}
			});
		}
		// Runs after the removal, so only the remaining dialogs count.
		m.updatePreventClose();
	}

	/**
	 * Called once the dialog is shown.
	 */
	protected abstract void init();

	public String getOverlayCssOverride() {
		return null;
	}

	public Pos getAlignOverride() {
		return null;
	}

	/**
	 * While any shown dialog answers true, the application cannot be closed.
	 */
	public boolean isPreventCloseApp() {
		return false;
	}

	protected boolean isShowCloseButton() {
		return false;
	}

	/**
	 * True: the frame grows with the window (a stage dialog: the stage is resizable).
	 */
	protected boolean isResizeWithStage() {
		return false;
	}
}
