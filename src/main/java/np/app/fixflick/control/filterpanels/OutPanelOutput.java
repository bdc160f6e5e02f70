/*
 * Maps the output settings of a Job to the panel's controls: format, quality, output size,
 * deinterlace, mute, audio volume and a background music file. setModel enables the two audio
 * export buttons according to the input's audio stream, refreshes the controls, builds a
 * ListOutputHelper for format and quality, and either fills in or removes the audio warning label.
 * updateJobFromUi writes the controls into the job and then asks the parent to analyze the video
 * again; updateUiFromJob writes the job into the controls and keeps the caret of a focused size
 * field where it was. The music group's enabled state is recomputed on mute toggles, on root
 * enabling and when a model is set.
 */
package np.app.fixflick.control.filterpanels;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.control.ListOutputHelper;
import np.app.fixflick.tools.AudioExport;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.video.converting.VideoAudioExtractorMp3;
import org.op.video.converting.VideoAudioExtractorOriginal;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;
import org.opencv.core.Size;

public class OutPanelOutput extends OutPanelBase {

	@FXML
	public VBox						fxVbOutputVideoStuff;

	@FXML
	public VBox						fxVbOutputContainer;

	@FXML
	public Label					fxLabelQuality;

	@FXML
	public Label					fxLbQualityHint;

	@FXML
	public Label					fxLbExpectedSize;

	@FXML
	public Label					fxLblAudioWarn;

	@FXML
	public Label					fxLbSize;

	@FXML
	public Label					fxLbSizeX;

	@FXML
	public Label					fxLbSizeReset;

	@FXML
	public CheckBox					fxChkDeinterlace;

	@FXML
	public CheckBox					fxAudioChkMute;

	@FXML
	public GridPane					fxGridMusic;

	@FXML
	public ChoiceBox<String>		fxCbFormat;

	@FXML
	public HBox						fxHbQuality;

	@FXML
	public HBox						fxHbAudioVolumeSlider;

	@FXML
	public TextField				fxTxtWidth;

	@FXML
	public TextField				fxTxtHeight;

	@FXML
	public Hyperlink				fxHyMusic;

	public SliderWithTextField		sldtxtQuality;

	public SliderWithTextField		sldtxtAudioVolume;

	@FXML
	public Button					fxBtnExpAudioMp3;

	@FXML
	public Button					fxBtnExpAudioOriginal;

	/**
	 * For non-image input, enables the music group only when audio is not muted
	 * and the input has no audio or decodable audio.
	 */
	protected void enableAudioOptionControls() {
		if ((jobModel != null) && !jobModel.getInputFile().isImage()) {
			// For example, an unmuted input with no audio stream allows music, an unmuted input
			// with undecodable audio does not, and a muted input never does; missing video info
			// also disables the group.
			boolean musicAllowed = ((fxAudioChkMute.isSelected() == false) && (jobModel != null) && (jobModel.getVideoInfo() != null) && ((jobModel.getVideoInfo().getAudio() == null) || (jobModel.getVideoInfo().getAudio().isDecodable() == true)));
			fxGridMusic.setDisable(!musicAllowed);
		}
	}

	@Override
	protected void enableControls() {

	}

	@Override
	public void enableRootFromChk() {
		super.enableRootFromChk();
		enableAudioOptionControls();
	}

	@FXML
	public void fxHandleBtnBrowseMusic() {
		try {
			// Only an existing file is stored, as an absolute path, and its directory is
			// remembered for the next chooser.
			File file = FileChooserManager.createFileChooser(false, false, true).showOpenDialog(FxApp.getApp().getMainStage());
			if (file != null) {
				if (file.exists()) {
					jobModel.getOutputSettings().setMusicStream(file.getAbsolutePath());
					FileChooserManager.saveOpenedDir(file, FileChooserManager.OPTION_LAST_DIR);
					updateUi();
				}
			}
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}

	@FXML
	public void fxHandleBtnExpAudioMp3() {
		// The extractor is built from the current job and AudioExport handles saving its output;
		// the original-format handler below does the same with a different extractor.
		VideoAudioExtractorMp3 ex = new VideoAudioExtractorMp3(jobModel);
		AudioExport saveas = new AudioExport();
		saveas.export(ex);
	}

	@FXML
	public void fxHandleBtnExpAudioOriginal() {
		VideoAudioExtractorOriginal ex = new VideoAudioExtractorOriginal(jobModel);
		AudioExport saveas = new AudioExport();
		saveas.export(ex);
	}

	@FXML
	public void fxHandleBtnRemoveMusic() {
		jobModel.getOutputSettings().setMusicStream(null);
		updateUi();
	}

	@FXML
	public void fxHandleBtnResetSize() {
		Job job = getJobModel();
		// Output size goes back to the job's original size, and updateUi then shows it in the
		// width and height fields.
		Size size = job.getOriginalSize();
		job.getOutputSettings().setOutSize(size);
		updateUi();
	}

	@FXML
	public void fxHandleChkMute() {
		enableAudioOptionControls();
	}

	@FXML
	public void fxHandleHyMusic() {
		try {
			// The link text is either the music path or the "none2" label text; navigation happens
			// only when it names an existing file, and any exception is ignored.
			File file = new File(fxHyMusic.getText());
			if (file.exists()) {
				FxBrowser.navigate(file.toURI().toString());
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected Control[] getFilterControls() {
		// Sliders are passed through their inner fxSlider, not their root pane.
		return new Control[] { fxAudioChkMute, fxChkDeinterlace, fxCbFormat, sldtxtQuality.fxSlider, fxTxtHeight, fxTxtWidth, sldtxtAudioVolume.fxSlider };
	}

	public ListOutputHelper getListOutHelper() {
		return listOutputHelper;
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpOutput";
	}

	/**
	 * Stays null until setModel is called with a non-null job.
	 */
	private ListOutputHelper listOutputHelper;

	@Override
	protected void initControls() {
		sldtxtQuality = SliderWithTextField.create(1., 1, 1., 100., 85., 0, true, false, true, 0);
		fxHbQuality.getChildren().add(sldtxtQuality.fxRoot);
		sldtxtQuality.setTextOffsetValue(0);
		HBox.setHgrow(sldtxtQuality.fxRoot, Priority.ALWAYS);

		sldtxtAudioVolume = SliderWithTextField.create(0.01, 0.01, 0, 1., 1, 0, true, false, false, 2);
		sldtxtAudioVolume.setDoubleClickDefaultValue(1.);
		sldtxtAudioVolume.setTextOffsetValue(0);
		fxHbAudioVolumeSlider.getChildren().add(sldtxtAudioVolume.fxRoot);
		HBox.setHgrow(sldtxtAudioVolume.fxRoot, Priority.ALWAYS);
	}

	@Override
	public void setModel(Job job, JobParts jobParts) {
		super.setModel(job, jobParts);
		boolean btnMp3Enabled = false;
		boolean btnOriginalEnabled = false;
		try {
			// Any exception here, such as missing video info, leaves both flags false so both
			// export buttons end up disabled; export in the original format also needs a decoder
			// and a decoder format.
			AudioStreamInfo a = jobModel.getVideoInfo().getAudio();
			btnMp3Enabled = a != null;
			btnOriginalEnabled = btnMp3Enabled && (a.getDecoder() != null) && (a.getDecoderFormat() != null);
		} catch (Exception e) {
		}
		fxBtnExpAudioMp3.setDisable(!btnMp3Enabled);
		fxBtnExpAudioOriginal.setDisable(!btnOriginalEnabled);

		if (job != null) {
			updateUi();
			// The format box is disabled while the helper is built and initialised and enabled
			// again only after init returns.
			fxCbFormat.setDisable(true);

			listOutputHelper = new ListOutputHelper(fxCbFormat, sldtxtQuality, fxLabelQuality, fxLbExpectedSize, fxLbQualityHint, job);
			listOutputHelper.init();

			fxCbFormat.setDisable(false);

			if (jobModel != null) {
				boolean warningVisible = true;
				try {
					AudioStreamInfo a = jobModel.getVideoInfo().getAudio();
					// The warning is kept only for undecodable audio, with #CODEC# replaced by the
					// upper-cased decoder format; a missing audio stream throws inside the try,
					// which hides the warning, and the label is then removed from its parent.
					warningVisible = !a.isDecodable();
					if (warningVisible) {
						String str = JavaApplication.getLabel("audiowarn");
						str = str.replace("#CODEC#", a.getDecoderFormat().toUpperCase());
						fxLblAudioWarn.setText(str);
					}
				} catch (Exception e) {
					warningVisible = false;
				}
				if (!warningVisible) {
					FxTools.removeControlFromParent(fxLblAudioWarn);
				}
			}
		}
		// Runs last so it reflects the mute state that updateUi has just loaded.
		enableAudioOptionControls();
	}

	@Override
	protected void updateJobFromUi() {
		jobModel.setInterlaced(fxChkDeinterlace.isSelected());

		// repeat until the size text fields match the model
		while ((fxTxtWidth.getText().length() > 0) && (fxTxtHeight.getText().length() > 0)) {
			int width = StringTools.parseInt(fxTxtWidth.getText());
			int height = StringTools.parseInt(fxTxtHeight.getText());
			if ((width == 0) || (height == 0)) {
				break;
			}
			boolean wchg = (jobModel.metaProps.outWidth.get() != width);
			if (wchg) {
				jobModel.metaProps.outWidth.set(width);
				fxTxtHeight.setText(String.valueOf(jobModel.metaProps.outHeight.get()));
				fxTxtWidth.setText(String.valueOf(jobModel.metaProps.outWidth.get()));
			} else {
				boolean hchg = (jobModel.metaProps.outHeight.get() != height);
				if (!hchg) {
					break;
				}
				jobModel.metaProps.outHeight.set(height);
				fxTxtHeight.setText(String.valueOf(jobModel.metaProps.outHeight.get()));
				fxTxtWidth.setText(String.valueOf(jobModel.metaProps.outWidth.get()));
			}
		}
		String format = fxCbFormat.getSelectionModel().getSelectedItem();
		jobModel.metaProps.outFormat.set(format);

		double quality = sldtxtQuality.fxSlider.getValue();
		// Quality is truncated to an int, for example 85.7 becomes 85.
		jobModel.metaProps.outQuality.set((int) quality);

		boolean ischecked = fxAudioChkMute.isSelected();
		jobModel.getOutputSettings().removeAudioProperty().set(ischecked);

		// The parent analyzes the video after size, format, quality and mute are stored but before
		// the audio volume is written.
		parent.analyzeVideo(false, false);

		jobModel.getOutputSettings().setAudioVolume(sldtxtAudioVolume.fxSlider.getValue());
	}

	@Override
	protected void updateUiFromJob() {
		fxChkDeinterlace.setSelected(jobModel.isInterlaced());

		String format = jobModel.metaProps.outFormat.get();
		fxCbFormat.getSelectionModel().select(format);
		sldtxtQuality.fxSlider.setValue(jobModel.metaProps.outQuality.get());

		fxAudioChkMute.setSelected(jobModel.getOutputSettings().removeAudioProperty().get());
		int c = -1;
		// setText replaces the field's content, so the caret of a focused size field is saved
		// first and put back afterwards.
		if (fxTxtHeight.isFocused()) {
			c = fxTxtHeight.getCaretPosition();
		}
		fxTxtHeight.setText(StringTools.toString(jobModel.metaProps.outHeight.get()));
		if (c >= 0) {
			fxTxtHeight.positionCaret(c);
		}
		c = -1;
		if (fxTxtWidth.isFocused()) {
			c = fxTxtWidth.getCaretPosition();
		}
		fxTxtWidth.setText(StringTools.toString(jobModel.metaProps.outWidth.get()));
		if (c >= 0) {
			fxTxtWidth.positionCaret(c);
		}

		// The "none2" label is shown unless the stored music file is readable.
		String path = JavaApplication.getLabel("none2");
		OutputSettings out = jobModel.getOutputSettings();
		if (out.isMusicStreamFileReadable()) {
			path = out.getMusicStream();
		}
		fxHyMusic.setText(path);

		sldtxtAudioVolume.fxSlider.setValue(out.getAudioVolume());

		try {
			// Mute is disabled when the audio cannot be decoded and cannot be copied; an exception
			// leaves the checkbox's state unchanged.
			fxAudioChkMute.setDisable(out.hasNonDecodableAudioAndCannotCopy());
		} catch (Exception e) {
		}

		enableControls();
	}
}
