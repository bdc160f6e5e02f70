package np.app.fixflick.control;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import np.app.fixflick.license.FxLicenseCheck;

import org.op.tools.app.JavaApplication;

/**
 * Shows the licence status in the toolbar (e.g. DEMO) and, while a key is needed, a link that
 * opens the key dialog.
 */
public class LicenseCheckUi {

    public void checkLicense(final HBox container) {
        // Cleared first, so a new check replaces the old status instead of adding to it.
        container.getChildren().clear();
        final FxLicenseCheck check = new FxLicenseCheck();
        Label status = new Label();
        status.getStyleClass().add("license-status");
        check.checkLicense(status, false);
        container.getChildren().add(status);
        // The link is shown only while a key is needed, and it opens the key input of this same
        // check.
        if (FxLicenseCheck.getLicenseChecker().needsLicenseKey()) {
            Hyperlink enterKey = new Hyperlink(JavaApplication.getLabel("lickeyenter"));
            enterKey.setOnAction(e -> check.showLicenseKeyInput());
            container.getChildren().add(enterKey);
        }
    }

}
