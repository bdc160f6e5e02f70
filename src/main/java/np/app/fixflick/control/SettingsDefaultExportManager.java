/*
 * Keeps a settings panel of checkboxes, choice boxes, text fields and a quality slider in step
 * with the shared DefaultExportSettingsStore. init builds the slider, fills the camera and codec
 * lists and attaches listeners that write the controls back to the store on each user change. It
 * then calls loadSettings to fill the controls from the store. The loading flag is raised during
 * loadSettings, so listeners fired by those programmatic updates do not write half-loaded values
 * back. init dereferences every public control field, so those fields must be set before it runs.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.opencv.profile.CameraLibrary;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.video.job.DefaultExportSettingsStore;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;

public class SettingsDefaultExportManager {

	public ChoiceBox<String> fxLstCamera;
	public ChoiceBox<String> fxLstFormatPhoto;
	public ChoiceBox<String> fxLstFormatVideo;

	public HBox fxHbQuality;

	public TextField fxTxtMetaArtist;
	public TextField fxTxtMetaCopyright;
	public TextField fxTxtMetaComment;

	public CheckBox fxCbCamera;
	public CheckBox fxCbUndistort;
	public CheckBox fxCbMetaArtist;
	public CheckBox fxCbMetaCopyright;
	public CheckBox fxCbMetaComment;
	public CheckBox fxCbFormatVideo;
	public CheckBox fxCbFormatPhoto;
	public CheckBox fxCbRemAudio;
	public CheckBox fxCbDeinterlace;
	public CheckBox fxCbQuality;

	SliderWithTextField qualitySlider;

	/**
	 * True only while loadSettings copies store values into the controls; every listener checks it
	 * and skips writing while it is set.
	 */
	boolean loading = false;

	/**
	 * An unchecked box disables its paired input. The deinterlace, remove-audio and undistort
	 * boxes have no paired control, so they are not read here.
	 */
	final void updateControlStates() {

		fxLstCamera.setDisable(!fxCbCamera.isSelected());
		fxLstFormatPhoto.setDisable(!fxCbFormatPhoto.isSelected());
		fxLstFormatVideo.setDisable(!fxCbFormatVideo.isSelected());
		fxHbQuality.setDisable(!fxCbQuality.isSelected());
		fxTxtMetaArtist.setDisable(!fxCbMetaArtist.isSelected());
		fxTxtMetaComment.setDisable(!fxCbMetaComment.isSelected());
		fxTxtMetaCopyright.setDisable(!fxCbMetaCopyright.isSelected());

	}

	public void init() {

		// The slider is built in code and placed into fxHbQuality, so it must exist before
		// loadSettings sets its value.
		qualitySlider = SliderWithTextField.create(1, 1, 1, 100, 85, 0, true, false, true, 0);
		fxHbQuality.getChildren().add(qualitySlider.fxRoot);
		qualitySlider.setTextOffsetValue(0);
		HBox.setHgrow(qualitySlider.fxRoot, Priority.ALWAYS);
		// A slider move writes only option 108, the same id saveSettings and loadSettings use for
		// quality, rather than running a full save.
		qualitySlider.fxSlider.valueProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
				if (!loading) {
					DefaultExportSettingsStore.getInstance().setOption(108, (int) qualitySlider.fxSlider.getValue());
				}

			}

		});
		// The lists are filled before loadSettings runs, so stored names can be matched against
		// their items when they are selected.
		final List<String> camNames = CameraLibrary.getInstance().getCameraDisplayNamesSorted(null, false, true);
		fxLstCamera.getItems().addAll(camNames);

		for (final OutputCodec codec : OutputSettings.OUT_CODECS_IMG) {
			fxLstFormatPhoto.getItems().add(codec.getDisplayName());
		}
		for (final OutputCodec codec : OutputSettings.OUT_CODECS_VID) {
			fxLstFormatVideo.getItems().add(codec.getDisplayName());
		}

		final ChoiceBox<String>[] boxesToAddListenerTo = new ChoiceBox[] { fxLstCamera, fxLstFormatPhoto, fxLstFormatVideo };
		for (final ChoiceBox<String> box : boxesToAddListenerTo) {
			box.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {

				@Override
				public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {

					if (!loading) {
						saveSettings();
					}
				}

			});
		}

		// Text is cleared first, then saved on each key release and on focus loss. Focus loss also
		// catches edits that do not end in a key release.
		final TextField[] textFieldsToAddListenersTo = new TextField[] { fxTxtMetaArtist, fxTxtMetaComment, fxTxtMetaCopyright };
		for (final TextField av : textFieldsToAddListenersTo) {
			av.setText("");
			av.setOnKeyReleased(new EventHandler<KeyEvent>() {

				@Override
				public void handle(final KeyEvent event) {

					if (!loading) {
						saveSettings();
					}
				}
			});
			av.focusedProperty().addListener(new ChangeListener<Boolean>() {

				@Override
				public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
					// newValue false means the field has just lost focus.
					if (!newValue && !loading) {
						saveSettings();
					}
				}

			});
		}

		// Listeners are already attached at this point, but loadSettings raises the loading flag,
		// so none of them saves.
		loadSettings();

		// onAction fires on user clicks, not on setSelected. For that reason loadSettings calls
		// updateControlStates itself. Here the enabled states are refreshed before the loading
		// check.
		for (final CheckBox cb : new CheckBox[] { fxCbCamera, fxCbDeinterlace, fxCbFormatPhoto, fxCbFormatVideo, fxCbMetaArtist, fxCbMetaComment, fxCbMetaCopyright, fxCbQuality, fxCbRemAudio, fxCbUndistort }) {
			cb.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(final ActionEvent event) {
					updateControlStates();
					if (!loading) {
						saveSettings();
					}
				}
			});
		}

	}

	/**
	 * Writes every control into the store.
	 */
	final void saveSettings() {

		// numeric keys are the option ids of the export settings store
		final DefaultExportSettingsStore exportStore = DefaultExportSettingsStore.getInstance();

		// Boolean ids 1 to 10 hold the checkbox states. loadSettings reads the same ids back with
		// getOptionBool, so both mappings must change together.
		exportStore.setOption(2, fxCbCamera.isSelected());

		exportStore.setOption(10, fxCbDeinterlace.isSelected());
		exportStore.setOption(7, fxCbFormatPhoto.isSelected());
		exportStore.setOption(6, fxCbFormatVideo.isSelected());
		exportStore.setOption(3, fxCbMetaArtist.isSelected());
		exportStore.setOption(5, fxCbMetaComment.isSelected());
		exportStore.setOption(4, fxCbMetaCopyright.isSelected());
		exportStore.setOption(8, fxCbQuality.isSelected());
		exportStore.setOption(9, fxCbRemAudio.isSelected());
		exportStore.setOption(1, fxCbUndistort.isSelected());
		// A list with no selection is stored as an empty string rather than null.
		if (null != fxLstCamera.getSelectionModel().getSelectedItem()) {
			exportStore.setOption(102, fxLstCamera.getSelectionModel().getSelectedItem());
		} else {
			exportStore.setOption(102, "");
		}
		if (null != fxLstFormatPhoto.getSelectionModel().getSelectedItem()) {
			exportStore.setOption(107, fxLstFormatPhoto.getSelectionModel().getSelectedItem());
		} else {
			exportStore.setOption(107, "");
		}
		if (null != fxLstFormatVideo.getSelectionModel().getSelectedItem()) {
			exportStore.setOption(106, fxLstFormatVideo.getSelectionModel().getSelectedItem());
		} else {
			exportStore.setOption(106, "");
		}
		// Text goes through StringTools.normalize before storing, so the stored value may differ
		// from what the field shows.
		exportStore.setOption(103, StringTools.normalize(fxTxtMetaArtist.getText()));
		exportStore.setOption(105, StringTools.normalize(fxTxtMetaComment.getText()));
		exportStore.setOption(104, StringTools.normalize(fxTxtMetaCopyright.getText()));
		// The cast truncates, so a slider value of 85.7 is stored as 85.
		exportStore.setOption(108, (int) qualitySlider.fxSlider.getValue());
	}

	/**
	 * Sets loading, copies each stored option into its control using the same ids saveSettings
	 * writes, refreshes enabled states, then clears loading.
	 */
	final void loadSettings() {

		this.loading = true;
		final DefaultExportSettingsStore exportStore = DefaultExportSettingsStore.getInstance();

		fxCbCamera.setSelected(exportStore.getOptionBool(2));
		fxCbDeinterlace.setSelected(exportStore.getOptionBool(10));
		fxCbFormatPhoto.setSelected(exportStore.getOptionBool(7));
		fxCbFormatVideo.setSelected(exportStore.getOptionBool(6));
		fxCbMetaArtist.setSelected(exportStore.getOptionBool(3));
		fxCbMetaComment.setSelected(exportStore.getOptionBool(5));
		fxCbMetaCopyright.setSelected(exportStore.getOptionBool(4));
		fxCbQuality.setSelected(exportStore.getOptionBool(8));
		fxCbRemAudio.setSelected(exportStore.getOptionBool(9));
		fxCbUndistort.setSelected(exportStore.getOptionBool(1));

		fxLstCamera.getSelectionModel().select(exportStore.getOption(102));
		fxLstFormatPhoto.getSelectionModel().select(exportStore.getOption(107));
		fxLstFormatVideo.getSelectionModel().select(exportStore.getOption(106));

		fxTxtMetaArtist.setText(exportStore.getOption(103));
		fxTxtMetaComment.setText(exportStore.getOption(105));
		fxTxtMetaCopyright.setText(exportStore.getOption(104));

		qualitySlider.fxSlider.setValue(exportStore.getOptionAsInt(108));

		updateControlStates();
		this.loading = false;
	}

}
