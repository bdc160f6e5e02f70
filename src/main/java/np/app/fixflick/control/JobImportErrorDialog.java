package np.app.fixflick.control;

import java.util.List;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.misc.StringTools;

/**
 * Tells the user which files could not be imported.
 */
public class JobImportErrorDialog {

    /**
     * Shows the files that could not be imported; does nothing for an empty list.
     */
    public static void showIfNeeded(List<String> errors) {
        // Null and empty both mean nothing to report, and no dialog is shown.
        if (errors == null || errors.isEmpty()) {
            return;
        }
        // The heading label comes first, then one failed file per StringTools.BR line.
        StringBuilder msg = new StringBuilder(JavaApplication.getLabel("importerrm"));
        for (String error : errors) {
            msg.append(StringTools.BR).append(error);
        }
        FxDialogs.error(FxApp.getApp().getMainStage(), JavaApplication.getLabel("importerrt"), msg.toString());
    }

}
