package org.op.tools.fx.dialogs;

import javafx.scene.control.Labeled;

/**
 * Licence hooks of the About dialog: show the licence status and ask for a key.
 */
public interface IAboutLicenseCheck {
	/**
	 * Sets the licence status text on labeled; AboutDialogPdf passes true and ignores the result.
	 */
	boolean checkLicense(Labeled labeled, boolean activated);

	void showLicenseKeyInput();
}
