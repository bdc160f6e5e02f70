/*
 * Stacks pseudo-modal dialogs on the application's overlay pane through one eagerly created
 * instance. addDialog puts each dialog's frame into the overlay's first child. When the first
 * dialog arrives it brings the overlay to the front, styles it and fades it in, and it disables
 * every older dialog. After each addition, the app-wide prevent-close flag is recomputed from all
 * open dialogs.
 */
package org;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxAnimations;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.dialogs.PseudoModalDialog;

public final class PseudoModalDialogManager {
	/**
	 * Created when the class loads, and this reads the overlay pane from the running application,
	 * so the JavaFX application must exist by then.
	 */
	private static PseudoModalDialogManager instance = new PseudoModalDialogManager();
	private static final Pos defaultAlignment = Pos.CENTER;

	public static PseudoModalDialogManager getInstance() {
		return instance;
	}

	public final List<PseudoModalDialog> dialogs = new ArrayList<>();
	public final Pane overlayPane = ((JavaFxApplication) JavaApplication.getApp()).getOverlayPane();

	private PseudoModalDialogManager() {
	}

	public final void addDialog(PseudoModalDialog dialog) {
		// The overlay's first child must be a Pane, or the cast in getContentPane fails.
		Pane p = getContentPane();
		p.setPadding(new Insets(10));
		applyAlignment(dialog, p);
		p.getChildren().add(dialog.frame);
		dialogs.add(dialog);
		// The overlay is set up only for the first dialog in the list. Later dialogs reuse the
		// visible overlay and keep its style.
		if (dialogs.size() == 1) {
			overlayPane.toFront();
			if (dialog.getOverlayCssOverride() != null) {
				overlayPane.setStyle(dialog.getOverlayCssOverride());
			} else {
				overlayPane.setStyle("-fx-background-color: rgba(0, 0, 0, .5);");
			}
			FxAnimations.animateOpacity(new Node[] { overlayPane }, new double[] { 1.0 }, null);
		}

		// Every older dialog loses its rootControl.root child and is disabled, so only the newest dialog
		// is active.
		for (PseudoModalDialog d : dialogs) {
			if (d != dialog) {
				d.frame.getChildren().remove(d.rootControl.root);
				d.frame.setDisable(true);
			}
		}
		updatePreventClose();
	}

	public final void updatePreventClose() {
		boolean ispreventclose = false;
		for (PseudoModalDialog d : dialogs) {
			// Closing is prevented while any open dialog asks for it. With no dialogs the flag is
			// cleared.
			ispreventclose = ispreventclose || d.isPreventCloseApp();
		}
		JavaApplication.getApp().setPreventClose(ispreventclose);
	}

	public final Pane getContentPane() {
		return (Pane) overlayPane.getChildren().get(0);
	}

	public static void applyAlignment(PseudoModalDialog pmdf, Pane p) {
		// Alignment applies only to a VBox. CENTER is set first so that a dialog without an
		// override does not keep an earlier dialog's alignment.
		if (p instanceof VBox) {
			VBox b = (VBox) p;
			b.setAlignment(defaultAlignment);
			Pos align = pmdf.getAlignOverride();
			if (align != null) {
				b.setAlignment(align);
			}
		}
	}
}
