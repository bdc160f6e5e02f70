/*
 * Saves a newly picked language as option 55 and shows an info message. The name is mapped back to
 * its code by scanning Settings.languages; the auto entry or any unmatched name leaves the code as
 * the text "null", which Settings.initialize reads back as auto.
 */
package np.app.lqdlite.control;

import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;

final class SettingsLanguageListener
implements
ChangeListener<String> {

	private Settings settings;

	SettingsLanguageListener(Settings settings) {
		this.settings = settings;
	}

	@Override
	public final void changed(ObservableValue<? extends String> obs, final String oldVal, final String newVal) {
		String code = "null";
		for (Map.Entry<String, String> entry:Settings.languages.entrySet()){
			if (entry.getValue().equals(newVal)){
				code = entry.getKey();
				break;
			}
		}
		AppOptionsStore.getInstance().setOption(
				55,
				code);
		FxDialogs.info(
				FxApp.getApp().getMainStage(),
				JavaApplication.getLabel("lang"),
				JavaApplication.getLabel("langmsg"));
	}
}
