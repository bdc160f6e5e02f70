package np.app.fixflick.web;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.misc.StringTools;

/**
 * Opens the edition's social-media page (property "sociallink") in the browser.
 */
public class LinkSocial {

    public static void navigate() {
        String link = JavaApplication.getApp().getPropertyString("sociallink");
        // Editions without the property open nothing.
        if (!StringTools.isEmpty(link)) {
            FxBrowser.navigate(link);
        }
    }

}
