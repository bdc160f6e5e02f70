/*
 * Binds the watermark job part to a panel of JavaFX controls: an alpha slider, a size slider, a
 * choice box of stored watermark images and nine placement toggle buttons. initControls builds the
 * sliders and fills the choice box. populateWatermarkList rebuilds the two maps between choice-box
 * index and stored image id, and updateJobFromUi and updateUiFromJob use those maps to translate
 * the selection each way. A toggle press writes the controls into the job part, reads the job part
 * back into the controls, then refreshes the editor preview, in that order. Browsing adds a file
 * to the image library, rebuilds the list and selects its last entry.
 */
package np.app.fixflick.control.filterpanels;

import java.io.File;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartWatermark;
import org.op.video.job.jobparts.JobParts;
import org.op.video.storedimages.StoredImage;
import org.op.video.storedimages.StoredImageLibrary;

public class FilterPanelWatermark extends FilterPanelBase {

	@FXML
	public ToggleButton				fxTbTL;
	@FXML
	public ToggleButton				fxTbT;
	@FXML
	public ToggleButton				fxTbTR;
	@FXML
	public ToggleButton				fxTbR;
	@FXML
	public ToggleButton				fxTbBR;
	@FXML
	public ToggleButton				fxTbB;
	@FXML
	public ToggleButton				fxTbBL;
	@FXML
	public ToggleButton				fxTbL;
	@FXML
	public ToggleButton				fxTbC;

	@FXML
	public VBox						fxVbRoot;
	@FXML
	public HBox						fxHbAlpha;
	@FXML
	public HBox						fxHbSize;
	@FXML
	public ChoiceBox<String>		fxCbWatermark;
	@FXML
	public Button					fxBtnBrowse;

	private SliderWithTextField		alphaSlider;
	private SliderWithTextField		sizeSlider;

	/**
	 * indexToId maps a choice-box item index to a stored image id, and idToIndex is its inverse;
	 * both are cleared and refilled together in populateWatermarkList, so they match the current
	 * item list.
	 */
	private final HashMap<Integer, Integer> indexToId = new HashMap<>();
	private final HashMap<Integer, Integer> idToIndex = new HashMap<>();

	@Override
	public void enableSubControls() {
	}

	@FXML
	public void fxHandleBtnBrowse() {
		// showOpenDialog returns null when the dialog is cancelled, and then nothing in the
		// library or the list changes.
		File file = FileChooserManager.createFileChooser(true, false).showOpenDialog(FxApp.getApp().getMainStage());
		if (file != null) {
			FileChooserManager.saveOpenedDir(file, FileChooserManager.OPTION_LAST_DIR);
			StoredImageLibrary.getInstance().addNew(file, StoredImage.TYPE_WATERMARK);
			// Rebuilding clears the choice box, which drops the previous selection, so a selection
			// is set again right after.
			populateWatermarkList();

			// select last
			fxCbWatermark.getSelectionModel().selectLast();
		}
	}

	@FXML
	public void fxHandleTb() {
		// Reading the job back after writing it re-applies the stored alignment to the toggles, so
		// the preview and the buttons show the same placement.
		updateJobFromUi();
		updateUiFromJob();
		updateEditorPreview();
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job job) {
		return job.getJobParts().getWatermark().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		// Only the two inner sliders and the choice box are listed; the nine placement toggles are
		// not.
		return new Control[] { alphaSlider.fxSlider, sizeSlider.fxSlider, fxCbWatermark };
	}

	@Override
	public JobPartWatermark getJobPart() {
		return jobParts.getWatermark();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpWatermark";
	}

	@Override
	protected void initControls() {
		alphaSlider = SliderWithTextField.create(0.01, 0.01, 0, 1., 1, 0, true, false, false, 2);
		alphaSlider.setDoubleClickDefaultValue(1.);
		alphaSlider.setTextOffsetValue(0);

		fxHbAlpha.getChildren().add(alphaSlider.fxRoot);
		HBox.setHgrow(alphaSlider.fxRoot, Priority.ALWAYS);

		sizeSlider = SliderWithTextField.create(0.01, 0.01, 0, 1, 1, 0, true, false, false, 2);
		sizeSlider.setDoubleClickDefaultValue(0.1);
		sizeSlider.setTextOffsetValue(0);
		fxHbSize.getChildren().add(sizeSlider.fxRoot);
		HBox.setHgrow(sizeSlider.fxRoot, Priority.ALWAYS);

		// Fills the choice box and the index/id maps at init; the browse handler refreshes them
		// later.
		populateWatermarkList();
	}

	private void populateWatermarkList() {
		// Items and both maps are cleared together so that indices restart at 0 and line up with
		// the new item list.
		fxCbWatermark.getItems().clear();
		indexToId.clear();
		idToIndex.clear();

		for (StoredImage img : StoredImageLibrary.getInstance().getImages(StoredImage.TYPE_WATERMARK)) {
			// make duplicate names unique by appending a counter
			String newId = img.getName();
			int i = 1;
			// Repeated names get a counter until unique; for three images named "logo" the entries
			// become "logo", "logo (1)" and "logo (2)", since the third tries "logo", then "logo
			// (1)", then takes "logo (2)".
			while (fxCbWatermark.getItems().contains(newId)) {
				newId = img.getName() + " (" + i + ")";
				i++;
			}
			fxCbWatermark.getItems().add(newId);
			// Items are appended in order, so the entry just added sits at size minus one.
			int newIdIndex = fxCbWatermark.getItems().size() - 1;
			indexToId.put(newIdIndex, img.getId());
			idToIndex.put(img.getId(), newIdIndex);
		}
	}

	@Override
	public void setModel(Job job, JobParts jobParts) {
		super.setModel(job, jobParts);
	}

	@Override
	protected void updateJobFromUi() {
		getJobPart().setAlpha(alphaSlider.fxSlider.getValue());
		getJobPart().setSize(sizeSlider.fxSlider.getValue());
		try {
			int idx = fxCbWatermark.getSelectionModel().getSelectedIndex();
			// With nothing selected the index is -1, which is never a key, so id is null and the
			// job part gets watermark id -1, the value updateUiFromJob treats as no selection.
			Integer id = indexToId.get(idx);
			if (id != null) {
				getJobPart().setWatermarkId(id);

			} else {
				getJobPart().setWatermarkId(-1);
			}
		} catch (Exception e) {
			JavaApplication.log(e);
		}
		// vertical align: 3 top, 1 center, 4 bottom; horizontal align: 0 left, 1 center, 2 right
		JobPartWatermark jp = getJobPart();
		// The first selected toggle in this order decides the alignment; if none is selected, the
		// stored alignment is left as it was.
		if (fxTbB.isSelected()) {
			jp.setvAlign(4);
			jp.sethAlign(1);

		} else if (fxTbBL.isSelected()) {
			jp.setvAlign(4);
			jp.sethAlign(0);

		} else if (fxTbL.isSelected()) {
			jp.setvAlign(1);
			jp.sethAlign(0);

		} else if (fxTbTL.isSelected()) {
			jp.setvAlign(3);
			jp.sethAlign(0);

		} else if (fxTbT.isSelected()) {
			jp.setvAlign(3);
			jp.sethAlign(1);

		} else if (fxTbTR.isSelected()) {
			jp.setvAlign(3);
			jp.sethAlign(2);

		} else if (fxTbR.isSelected()) {
			jp.setvAlign(1);
			jp.sethAlign(2);

		} else if (fxTbBR.isSelected()) {
			jp.setvAlign(4);
			jp.sethAlign(2);

		} else if (fxTbC.isSelected()) {
			jp.setvAlign(1);
			jp.sethAlign(1);

		}
	}

	@Override
	protected void updateUiFromJob() {
		alphaSlider.fxSlider.setValue(getJobPart().getAlpha());
		sizeSlider.fxSlider.setValue(getJobPart().getSize());
		try {
			int watermarkId = getJobPart().getWatermarkId();
			// A negative id, or an id whose image is no longer in the library, leads to
			// select(-1), so no watermark entry is shown as chosen.
			if (watermarkId >= 0) {
				if (idToIndex.containsKey(watermarkId)) {
					int index = idToIndex.get(watermarkId);
					fxCbWatermark.getSelectionModel().select(index);

				} else {
					fxCbWatermark.getSelectionModel().select(-1);
				}
			} else {
				fxCbWatermark.getSelectionModel().select(-1);
			}

		} catch (Exception e) {
			JavaApplication.log(e);
		}

		JobPartWatermark jp = getJobPart();
		// Each (vAlign, hAlign) pair selects one toggle, for example (3, 2) selects top-right and
		// (1, 1) the centre; a pair outside these nine leaves the toggles as they are.
		if ((jp.getvAlign() == 4)
				&& (jp.gethAlign() == 1)) {
			fxTbB.setSelected(true);

		} else if ((jp.getvAlign() == 4)
				&& (jp.gethAlign() == 0)) {
			fxTbBL.setSelected(true);

		} else if ((jp.getvAlign() == 1)
				&& (jp.gethAlign() == 0)) {
			fxTbL.setSelected(true);

		} else if ((jp.getvAlign() == 3)
				&& (jp.gethAlign() == 0)) {
			fxTbTL.setSelected(true);

		} else if ((jp.getvAlign() == 3)
				&& (jp.gethAlign() == 1)) {
			fxTbT.setSelected(true);

		} else if ((jp.getvAlign() == 3)
				&& (jp.gethAlign() == 2)) {
			fxTbTR.setSelected(true);

		} else if ((jp.getvAlign() == 1)
				&& (jp.gethAlign() == 2)) {
			fxTbR.setSelected(true);

		} else if ((jp.getvAlign() == 4)
				&& (jp.gethAlign() == 2)) {
			fxTbBR.setSelected(true);

		} else if ((jp.getvAlign() == 1)
				&& (jp.gethAlign() == 1)) {
			fxTbC.setSelected(true);

		}
	}

}
