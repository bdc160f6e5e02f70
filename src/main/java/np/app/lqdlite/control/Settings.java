/*
 * Settings dialog for the interface language and the hardware-decode checkbox, stored as option 55
 * and option 79. The checkbox is saved only on close, while a language pick is saved at once by
 * SettingsLanguageListener.
 */
package np.app.lqdlite.control;

import java.util.ArrayList;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.tools.misc.ListTools;

public class Settings extends PseudoModalDialog2 {

	@FXML
	public CheckBox fxChkHwDecode;

	@FXML
	public ListView<String> fxLstLang;
	
	/**
	 * Static but filled by the constructor, so it is empty until a Settings exists; repeat
	 * constructions rewrite the same six entries.
	 */
	static final HashMap<String, String> languages = new HashMap<String, String>();

	public Settings() {
		languages.put("en", "English");
		languages.put("de", "Deutsch");
		languages.put("fr", "Français");
		languages.put("it", "Italiano");
		languages.put("es", "Español");
		languages.put("ru", "Русский");
	}

	@Override
	protected void close() {
		AppOptionsStore.getInstance().setOption(79, fxChkHwDecode.isSelected());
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
		final ArrayList<String> names = new ArrayList<String>();
		names.addAll(languages.values());
		ListTools.sort(names);
		fxLstLang.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		fxLstLang.getItems().clear();
		fxLstLang.getItems().add(autoLabel);
		fxLstLang.getItems().addAll(names);
		String lang = String.valueOf(AppOptionsStore.getInstance().getOption(55));
		// Unknown codes select the auto entry, including "null", which String.valueOf gives for a
		// null option and the listener stores for auto.
		if (!languages.containsKey(lang)){
			lang = autoLabel;
		}else{
			lang = languages.get(lang);
		}
		fxLstLang.getSelectionModel().select(lang);
		// Added after the initial select so restoring the saved language neither saves it again
		// nor shows the message.
		fxLstLang.getSelectionModel().selectedItemProperty().addListener(new SettingsLanguageListener(Settings.this));
		fxChkHwDecode.setSelected(AppOptionsStore.getInstance().getOptionBool(79));
	}
}
