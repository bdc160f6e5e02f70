package org.op.tools.fx.dialogs;

import javafx.stage.Stage;

/**
 * Adjusts a dialog's stage before it is shown.
 */
public interface IDialogStageCustomizer {
	/**
	 * Called after scene, size and handlers are set, before the stage is shown.
	 */
	void customize(Stage stage);
}
