package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import np.app.fixflick.FxApp;
import np.app.fixflick.license.FxLicenseCheck;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.dialogs.PseudoModalDialog2;

/**
 * Dialog to enter the licence key: the key is checked by the edition's licence checker and kept
 * (option 0) only when it is accepted.
 */
public class LicenseKeyDialog extends PseudoModalDialog2 {

    @FXML
    public TextField fxTxtKey;

    @FXML
    public Label fxLblResult;

    @Override
    protected void doWhenDialogOpen() {
        // The field is filled with the stored key, or empty if none is stored.
        String key = AppOptionsStore.getInstance().getOption(0);
        fxTxtKey.setText(key == null ? "" : key);
        fxLblResult.setText("");
    }

    @FXML
    public void fxHandleBtnOk() {
        // The key is trimmed, and null text counts as empty.
        String key = fxTxtKey.getText() == null ? "" : fxTxtKey.getText().trim();
        int level = FxLicenseCheck.getLicenseChecker().getLicenseLevel(key);
        // Levels 0 and 1 are demo levels: the key is refused.
        if (level > 1) {
            // The key is stored only once accepted, then the toolbar, if there is one, shows the
            // new status.
            AppOptionsStore.getInstance().setOption(0, key);
            close();
            Toolbar toolbar = FxApp.getApp().getToolbar();
            if (toolbar != null) {
                toolbar.checkLicense();
            }
        } else {
            // On refusal the dialog stays open and shows the message.
            fxLblResult.setText(JavaApplication.getLabel("lickeyinvalid"));
        }
    }

    @FXML
    public void fxHandleBtnCancel() {
        close();
    }

}
