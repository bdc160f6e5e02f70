/*
 * Controller of the About dialog, opened through PseudoModalDialog2. Setters fill the version
 * label, rebuild the link list and store the PDF paths, hiding the EULA and manual buttons when a
 * path is null or empty. Each time the dialog opens, the licence hook writes the status into the
 * licence label, and the key button shows only when a hook is set. After a key is entered, the
 * status is checked again. The PDF buttons hand FxBrowser either a URL or the file URI of a local
 * path.
 */
package org.op.tools.fx.dialogs;

import java.io.File;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.op.tools.fx.FxBrowser;

/**
 * The About dialog: version, licence status (with key input), web links, EULA and manual PDFs.
 */
public class AboutDialogPdf extends PseudoModalDialog2 {
	@FXML public Label fxLblVersion;
	@FXML public Label fxLblLicense;
	@FXML public Button fxBtnLicenseKey;
	@FXML public VBox fxVbLinks;
	@FXML public Button fxBtnEula;
	@FXML public Button fxBtnManual;

	private IAboutLicenseCheck licenseCheck;
	private String eulaPdfPath;
	private String manualPdfPath;

	public void setLicenseCheck(IAboutLicenseCheck licenseCheck) {
		this.licenseCheck = licenseCheck;
	}

	public void setVersion(String version) {
		fxLblVersion.setText(version);
	}

	/**
	 * One hyperlink per entry: label to URL.
	 */
	public void setWeblinks(Map<String, String> links) {
		// Clearing first makes a second call replace the links instead of adding to them; a null
		// map leaves the list empty.
		fxVbLinks.getChildren().clear();
		if (links != null) {
			for (Map.Entry<String, String> e : links.entrySet()) {
				// Copied per entry so that each hyperlink's handler opens its own URL.
				final String url = e.getValue();
				Hyperlink h = new Hyperlink(e.getKey());
				h.setOnAction(ev -> FxBrowser.navigate(url));
				fxVbLinks.getChildren().add(h);
			}
		}
	}

	public void setEulaPdfPath(String eulaPdfPath) {
		this.eulaPdfPath = eulaPdfPath;
		show(fxBtnEula, eulaPdfPath != null && eulaPdfPath.length() > 0);
	}

	public void setManualPdfPath(String manualPdfPath) {
		this.manualPdfPath = manualPdfPath;
		show(fxBtnManual, manualPdfPath != null && manualPdfPath.length() > 0);
	}

	@Override
	protected void doWhenDialogOpen() {
		updateLicense();
	}

	private void updateLicense() {
		show(fxBtnLicenseKey, licenseCheck != null);
		if (licenseCheck != null) {
			licenseCheck.checkLicense(fxLblLicense, true);
		}
	}

	@FXML
	public void fxHandleBtnLicenseKey() {
		licenseCheck.showLicenseKeyInput();
		// Checks the licence again so the label shows the result of the key just entered.
		updateLicense();
	}

	@FXML
	public void fxHandleBtnEula() {
		openPdf(eulaPdfPath);
	}

	@FXML
	public void fxHandleBtnManual() {
		openPdf(manualPdfPath);
	}

	@FXML
	public void fxHandleBtnClose() {
		close();
	}

	/**
	 * setManaged(false) also takes the button out of the layout, so a hidden button leaves no gap.
	 */
	private static void show(Button b, boolean visible) {
		b.setVisible(visible);
		b.setManaged(visible);
	}

	private static void openPdf(String path) {
		// Text containing "://" is passed unchanged; a plain path such as "docs/eula.pdf" is
		// resolved against the working directory and turned into a file URI.
		FxBrowser.navigate(path.contains("://") ? path : new File(path).getAbsoluteFile().toURI().toString());
	}
}
