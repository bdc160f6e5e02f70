/*
 * Base for dialogs that show their FXML root on a separate application-modal Stage instead of the
 * in-window overlay. init is final and calls doWhenDialogOpen from the stage's onShown handler,
 * after the stage has been aligned. The static counter dimmed tracks open dialogs owned by the
 * main stage: the overlay is styled and raised when the count reaches 1 and hidden at 0. The
 * overlay is left alone while in-window dialogs are listed with PseudoModalDialogManager. The
 * per-instance dimming flag makes each dialog count once.
 */
package org.op.tools.fx.dialogs;

import java.util.List;

import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.JavaFxApplication;

/**
 * Controller base of an FXML dialog shown modally on its own stage ({@code dialogStage}). While
 * it is open, the main window's overlay covers the main window (styled by
 * getOverlayCssOverride()), and getAlignOverride() places the dialog within its owner.
 */
public abstract class PseudoModalDialog2 extends PseudoModalDialog {
	public Stage dialogStage;

	/**
	 * Shared by all instances so that stacked stage dialogs dim the main window only once.
	 */
	private static int dimmed = 0;
	private boolean dimming = false;

	public void showModal(FxRootControl<?> root, Stage owner, String title, StageStyle style) {
		showModal(root, owner, title, style, false);
	}

	public void showModal(FxRootControl<?> root, Stage owner, String title, StageStyle style, boolean wait) {
		showModal(root, owner, title, style, wait, null);
	}

	public void showModal(FxRootControl<?> root, Stage owner, String title, StageStyle style, boolean wait, List<String> css) {
		showModal(root, owner, title, style, wait, css, null, null, null);
	}

	/**
	 * Shows the loaded dialog on a new modal stage; wait: block until it is closed; css, width,
	 * height (null: the dialog's own) and customizer may be null.
	 */
	public void showModal(FxRootControl<?> root, Stage owner, String title, StageStyle style, boolean wait, List<String> css,
			Double width, Double height, IDialogStageCustomizer customizer) {
		rootControl = root;
		final Stage stage = new Stage(style == null ? StageStyle.DECORATED : style);
		dialogStage = stage;
		if (owner != null) {
			stage.initOwner(owner);
		}
		// Application-modal blocks input to every other window of the program while the dialog is
		// open.
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setTitle(title);
		Parent content = (Parent) root.root;
		// Undecorated and transparent stages have no title bar to close them, so a close button is
		// laid over the top right corner.
		if (isShowCloseButton() && (style == StageStyle.UNDECORATED || style == StageStyle.TRANSPARENT)) {
			Button btnClose = new Button("\u2715");
			btnClose.setOnAction(e -> close());
			StackPane.setAlignment(btnClose, Pos.TOP_RIGHT);
			content = new StackPane(content, btnClose);
		}
		Scene scene = new Scene(content);
		if (style == StageStyle.TRANSPARENT) {
			scene.setFill(Color.TRANSPARENT);
		}
		if (css != null) {
			scene.getStylesheets().addAll(css);
		}
		stage.setScene(scene);
		if (width != null) {
			stage.setWidth(width);
		}
		if (height != null) {
			stage.setHeight(height);
		}
		stage.setResizable(isResizeWithStage());
		// Consuming the request routes the window's close button through close(), which also
		// undims and runs subclass overrides.
		stage.setOnCloseRequest(e -> {
			e.consume();
			close();
		});
		// onShown runs once the stage has its size, which align needs for its width and height.
		stage.setOnShown(e -> {
			align(owner);
			init();
		});
		if (customizer != null) {
			customizer.customize(stage);
		}
		// Dimming happens before showing because showAndWait blocks until the dialog is closed.
		dim(owner, true);
		if (wait) {
			stage.showAndWait();
		} else {
			stage.show();
		}
	}

	@Override
	protected void close() {
		// A null stage means the dialog was shown in-window through show(), so the overlay close
		// applies.
		if (dialogStage == null) {
			super.close();
		} else if (dialogStage.isShowing()) {
			dialogStage.close();
			dim(null, false);
		}
	}

	@Override
	protected final void init() {
		doWhenDialogOpen();
	}

	protected abstract void doWhenDialogOpen();

	@Override
	protected boolean isShowCloseButton() {
		return true;
	}

	@Override
	protected boolean isResizeWithStage() {
		return true;
	}

	private void align(Stage owner) {
		Pos pos = getAlignOverride();
		// Without an alignment or owner, the stage keeps the position JavaFX gave it.
		if (pos == null || owner == null) {
			return;
		}
		Rectangle2D o = new Rectangle2D(owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());
		double w = dialogStage.getWidth(), h = dialogStage.getHeight();
		switch (pos.getHpos()) {
		case LEFT:
			dialogStage.setX(o.getMinX());
			break;
		case RIGHT:
			dialogStage.setX(o.getMaxX() - w);
			break;
		default:
			// For example, an owner at x 100 with width 800 and a dialog 400 wide gives x = 100 +
			// 200 = 300.
			dialogStage.setX(o.getMinX() + (o.getWidth() - w) / 2);
		}
		switch (pos.getVpos()) {
		case TOP:
			dialogStage.setY(o.getMinY());
			break;
		case BOTTOM:
		case BASELINE:
			dialogStage.setY(o.getMaxY() - h);
			break;
		default:
			dialogStage.setY(o.getMinY() + (o.getHeight() - h) / 2);
		}
	}

	/**
	 * Covers the main window with its overlay while dialogs on it are open, unless in-window
	 * dialogs already hold the overlay.
	 */
	private void dim(Stage owner, boolean on) {
		if (!(JavaApplication.getApp() instanceof JavaFxApplication)) {
			return;
		}
		JavaFxApplication app = (JavaFxApplication) JavaApplication.getApp();
		Pane overlay = app.getOverlayPane();
		// Skipped when there is no overlay, when the state would not change, or when dimming for a
		// stage other than the main stage.
		if (overlay == null || on == dimming || (on && owner != app.getMainStage())) {
			return;
		}
		dimming = on;
		dimmed += on ? 1 : -1;
		// The count is already updated, so it stays balanced even when in-window dialogs hold the
		// overlay.
		if (!org.PseudoModalDialogManager.getInstance().dialogs.isEmpty()) {
			return;
		}
		// With two stacked dialogs the count goes 1, 2, 1, 0: only the first one shows the overlay
		// and only the last one hides it.
		if (on && dimmed == 1) {
			String css = getOverlayCssOverride();
			overlay.setStyle(css != null ? css : "-fx-background-color: rgba(0, 0, 0, .5);");
			overlay.setOpacity(1);
			overlay.toFront();
		} else if (!on && dimmed == 0) {
			overlay.setOpacity(0);
			overlay.toBack();
		}
	}
}
