package org.op.tools.fx.dialogs;

import java.util.HashMap;

/**
 * Callback of FxDialogs.input: the entered texts keyed by field label, or null when cancelled.
 */
public interface InputDialogOkHandler {
	/**
	 * Texts are keyed by label, so fields with the same label overwrite each other.
	 */
	void handleOkResponse(HashMap<String, String> data);
}
