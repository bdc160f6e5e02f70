/*
 * A pseudo-modal settings dialog for interface language, built-in camera profiles, hardware
 * decoding and default export options. When loaded, initialize fills the language list and the
 * profile list, passes the export controls to a SettingsDefaultExportManager and reads the
 * hardware-decode option. A language change is stored as a locale in option 55 and shown with an
 * info message. Ticking a profile writes straight into the CameraLibrary. The hardware-decode
 * checkbox is saved to option 79 only when the dialog closes.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.AppFace;
import org.op.tools.app.AppLanguage;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.PseudoModalDialog2;

public class Settings extends PseudoModalDialog2 {

	@FXML	public ListView<String> fxLstLang;
	@FXML	public ListView<ProfileListItem> fxLstProfiles;
	/**
	 * Binds each row's checkbox to its item's on property, so ticking a row updates the item and
	 * fires the listener added in reloadProfiles.
	 */
	private Callback<ListView<ProfileListItem>, ListCell<ProfileListItem>> profileCellFactory = CheckBoxListCell.forListView(new Callback<ProfileListItem, ObservableValue<Boolean>>() {
		@Override
		public ObservableValue<Boolean> call(ProfileListItem item) {
			return item.onProperty();
			}
		});
	@FXML	public ChoiceBox<String> fxLstCamera;
	@FXML	public ChoiceBox<String> fxLstFormatPhoto;
	@FXML	public ChoiceBox<String> fxLstFormatVideo;

	@FXML	public HBox				fxHbQuality;
	@FXML	public TextField		fxTxtMetaArtist;
	@FXML	public TextField		fxTxtMetaCopyright;
	@FXML	public TextField		fxTxtMetaComment;

	@FXML	public CheckBox			fxChkHwDecode;
	@FXML	public CheckBox			fxCbCamera;
	@FXML	public CheckBox			fxCbUndistort;
	@FXML	public CheckBox			fxCbMetaArtist;
	@FXML	public CheckBox			fxCbMetaCopyright;
	@FXML	public CheckBox			fxCbMetaComment;
	@FXML	public CheckBox			fxCbFormatVideo;
	@FXML	public CheckBox			fxCbFormatPhoto;
	@FXML	public CheckBox			fxCbRemAudio;
	@FXML	public CheckBox			fxCbDeinterlace;
	@FXML	public CheckBox			fxCbQuality;

	private SettingsDefaultExportManager	defaultExportManager = new SettingsDefaultExportManager();

	@Override
	protected void close() {
		// Hardware decoding is saved only here, so each path that closes the dialog through
		// close() stores it.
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

	@FXML
	public void fxHandleBtnProfilesAll() {
		CameraLibrary.getInstance().enableAllBuiltInCams(true);
		// The list is rebuilt after the library changes, so the checkboxes show the new enabled
		// state.
		reloadProfiles();
		}

	@FXML
	public void fxHandleBtnProfilesNone() {
		CameraLibrary.getInstance().enableAllBuiltInCams(false);
		reloadProfiles();
		}

	@FXML
	public void initialize() {
		initLanguages();
		reloadProfiles();

		// The manager gets its controls before init(). Any failure here is swallowed, leaving the
		// export section unset while the rest of the dialog still works.
		try {
			defaultExportManager.fxCbCamera = fxCbCamera;
			defaultExportManager.fxCbDeinterlace = fxCbDeinterlace;
			defaultExportManager.fxCbFormatPhoto = fxCbFormatPhoto;
			defaultExportManager.fxCbFormatVideo = fxCbFormatVideo;
			defaultExportManager.fxCbMetaArtist = fxCbMetaArtist;
			defaultExportManager.fxCbMetaComment =  fxCbMetaComment;
			defaultExportManager.fxCbMetaCopyright = fxCbMetaCopyright;
			defaultExportManager.fxCbQuality = fxCbQuality;
			defaultExportManager.fxCbRemAudio = fxCbRemAudio;
			defaultExportManager.fxCbUndistort = fxCbUndistort;
			defaultExportManager.fxHbQuality = fxHbQuality;
			defaultExportManager.fxLstCamera = fxLstCamera;
			defaultExportManager.fxLstFormatPhoto = fxLstFormatPhoto;
			defaultExportManager.fxLstFormatVideo = fxLstFormatVideo;
			defaultExportManager.fxTxtMetaArtist = fxTxtMetaArtist;
			defaultExportManager.fxTxtMetaCopyright = fxTxtMetaCopyright;
			defaultExportManager.fxTxtMetaComment = fxTxtMetaComment;
			defaultExportManager.init();
		} catch (Exception ignore) {
		}

		// Runs after the try block, so the checkbox is filled even if the export manager fails.
		fxChkHwDecode.setSelected(AppOptionsStore.getInstance().getOptionBool(79));
	}


	private static final String autoLabel = JavaApplication.getLabel("auto");

	protected void initLanguages(){
		List<String> langs = new ArrayList<>();

		for( AppLanguage lang : AppFace.get().getKnownLanguages().getList() ){
			langs.add(lang.dispName);
		}

		fxLstLang.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

		fxLstLang.getItems().clear();
		// The auto entry always sits first, ahead of the known languages in their listed order.
		fxLstLang.getItems().add(autoLabel);
		fxLstLang.getItems().addAll(langs);

		MultipleSelectionModel<String> model = fxLstLang.getSelectionModel();
		String sel = String.valueOf(AppOptionsStore.getInstance().getOption(55) );
		AppLanguage l = AppFace.get().getKnownLanguages().getByLoc(sel);
		// A stored locale with no known language selects the auto entry.
		model.select( l==null ? autoLabel : l.dispName );

		// The listener is added after the initial selection, so opening the dialog does not store
		// the option or show the message.
		fxLstLang.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				String loc = "";
				AppLanguage langNew = AppFace.get().getKnownLanguages().getByName(newValue);
				// When no known language matches the chosen name, an empty locale is stored.
				if ( langNew!=null ) loc = langNew.locale;
				AppOptionsStore.getInstance().setOption(55, loc);
				FxDialogs.info(dialogStage, JavaApplication.getLabel("lang"), JavaApplication.getLabel("langmsg") );
			}
		});
	}



	private void reloadProfiles(){
		try{
		fxLstProfiles.getItems().clear();
		CameraLibrary lib = CameraLibrary.getInstance();
		// Each name is paired with its current enabled state. Its listener sends every later
		// toggle to enableBuiltInProfile for that name.
		String[] names = lib.getCameraDisplayNamesSorted(true, false);
		for( String name : names ){
			ProfileListItem item = new ProfileListItem(name, lib.isEnabled(name));
			item.onProperty().addListener( new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					lib.enableBuiltInProfile(name, newValue);
				}
			} );
			fxLstProfiles.getItems().add(item);
			}
		// Any exception while loading is swallowed, which may leave the list empty or partly
		// filled.
		fxLstProfiles.setCellFactory(profileCellFactory);
		}catch( Exception ignore ){

			}
		}

	}
