/*
 * Same language picker as Settings, without the checkbox: initialize lists auto plus the sorted
 * names, selects the one matching option 55 and only then attaches SettingsPhotoLanguageListener,
 * so restoring the saved choice does not fire it. close saves nothing and only closes the dialog.
 */
package np.app.lqdlite.control;

import java.util.ArrayList;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.tools.misc.ListTools;

public class SettingsPhoto extends PseudoModalDialog2 {

	@FXML
	public ListView<String> fxLstLang;
	
	/**
	 * A separate static map from Settings.languages, filled by the constructor and read by
	 * SettingsPhotoLanguageListener.
	 */
	static final HashMap<String, String> languages = new HashMap<String, String>();

	public SettingsPhoto() {
		languages.put("en", "English");
		languages.put("de", "Deutsch");
		languages.put("fr", "Français");
		languages.put("it", "Italiano");
		languages.put("es", "Español");
		languages.put("ru", "Русский");
	}

	@Override
	protected void close() {
		super.close();
	}

	@Override
	protected void doWhenDialogOpen() {
	}

	@FXML
	public void fxHandleBtnClose() {
		close();
	}
	
	private static final String autoLabel = JavaApplication.getLabel("auto");

	@FXML
	public void initialize() {
		final ArrayList<String> names = new ArrayList<>();
		names.addAll(languages.values());
		ListTools.sort(names);
		fxLstLang.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		fxLstLang.getItems().clear();
		fxLstLang.getItems().add(autoLabel);
		fxLstLang.getItems().addAll(names);
		String lang = String.valueOf(AppOptionsStore.getInstance().getOption(55));
		// Unknown codes, including "null", select the auto entry.
		if (!languages.containsKey(lang)){
			lang = autoLabel;
		}else{
			lang = languages.get(lang);
		}
		fxLstLang.getSelectionModel().select(lang);
		fxLstLang.getSelectionModel().selectedItemProperty().addListener(new SettingsPhotoLanguageListener(this));
	}
}
