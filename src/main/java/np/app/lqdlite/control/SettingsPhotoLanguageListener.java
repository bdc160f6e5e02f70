/*
 * Maps the picked name back to its code through SettingsPhoto.languages, storing "null" for auto
 * or any unmatched name, saves it as option 55, and shows an info message owned by the photo
 * dialog's own stage rather than the main stage.
 */
package np.app.lqdlite.control;

import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;

final class SettingsPhotoLanguageListener implements
		ChangeListener<String> {

	private SettingsPhoto sp;

	SettingsPhotoLanguageListener(SettingsPhoto settings) {
		this.sp = settings;
	}

	@Override
	public final void changed(ObservableValue<? extends String> obs, final String
			oldVal, final String newVal) {
		String code = "null";
		for (Map.Entry<String, String> entry : SettingsPhoto.languages.entrySet()) {
			if (entry.getValue().equals(newVal)) {
				code = entry.getKey();
				break;
			}
		}
		AppOptionsStore.getInstance().setOption(55, code);
		FxDialogs.info(sp.dialogStage, JavaApplication.getLabel("lang"), JavaApplication.getLabel("langmsg"));
	}
}
