/*
 * Controller for a merge screen: the user gathers several video jobs, sets output width, height,
 * fps, quality, audio volume and an optional music file, and exports them through JobMerger as one
 * H.264/MP4 file. Any change to a size field, fps, the quality slider or the job list builds a
 * throwaway merger job and shows its estimated file size. The jobs list is also handed to the
 * embedded JobsViewMerge, and any change to that list refreshes the estimate. initialize must run
 * first, since it creates the sliders and bindings the other methods read.
 */
package np.app.lqdlite.control;

import java.io.File;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.control.JobsPaneJobsBinder;
import np.app.fixflick.control.JobsPaneSectionsBinder;
import np.app.fixflick.control.ListOutputHelper;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.misc.DoubleStringConverter;
import org.op.tools.fx.misc.IntStringConverter;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.CodecH264Mp4;

public class RootPaneMerge extends RootPaneBase {
	
	/**
	 * Shown in the music link when no file is chosen; applyOutputSettings and fxHandleHyMusic only
	 * act on link text naming an existing file.
	 */
	private static final String musicPlaceholder = JavaApplication.getLabel("none2");
	@FXML
	public Separator fxSeparator1;
	@FXML
	public Label fxLbExpectedSize;
	@FXML
	public HBox fxHbQualitySlider, fxHboxOutputSettings, fxHbAudioVolumeSlider, fxHboxExport;
	@FXML
	public TextField fxTxtWidth, fxTxtHeight, fxTxtFps;
	@FXML
	public Button fxBtnExport, fxOutputSettingsButton;
	@FXML
	public VBox fxVboxDragHere, fxVboxJobsView;
	protected SliderWithTextField sldtxtQuality, sldtxtAudioVolume;
	@FXML
	public ListView<Job> fxListJobs;
	ObservableList<Job> jobs = FXCollections.observableArrayList();
	@FXML
	public Hyperlink fxHyMusic;
	@FXML
	private JobsViewMerge jobsView;
	
	private JobsPaneJobsBinder jobsBinder = new JobsPaneJobsBinder();
	private JobsPaneSectionsBinder sectionsBinder = new JobsPaneSectionsBinder();
	/**
	 * Output size and frame rate, two-way bound to the text fields in initialize; they stay 0
	 * until resetOutputSize or the user fills them.
	 */
	private IntegerProperty outWidth = new SimpleIntegerProperty(0);
	private IntegerProperty outHeight = new SimpleIntegerProperty(0);
	private DoubleProperty outFps = new SimpleDoubleProperty();
	
	/**
	 * On any exception the error is logged and the empty string is returned, so the size label
	 * goes blank instead of failing.
	 */
	protected final ListOutputHelper.IExpectedSizeStringProvider expSizeStrProv = new ListOutputHelper.IExpectedSizeStringProvider() {
		
		@Override
		public String getExpectedSizeString(Job job) {
			String s = "";
			try {
				long fs = job.getOutEstimatedFileSize();
				String sz = SizeFormat.humanReadableByteCount(fs);
				s += sz;
			} catch (Exception e) {
				JavaApplication.log(e, true);
			}
			return s;
		}
	};

	@FXML
	public void fxHandleBtnBrowseMusic() {
		try {
			FileChooser chooser = FileChooserManager.createFileChooser(false, false, true);
			File file;
			if ((file = chooser.showOpenDialog(rootScene.getWindow())) != null && file.exists()) {
				fxHyMusic.setText(file.getAbsolutePath());
				FileChooserManager.saveOpenedDir(file, FileChooserManager.OPTION_LAST_DIR);
			}
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}

	@FXML
	public void fxHandleBtnExport() {
		System.gc();
		PopOverCreator.closeAllPops();
		rootScene.stopPlayers();
		String outFile;
		if ((outFile = getOutFile()) == null) return;
		File file;
		if ((file = new File(outFile)).exists() && !file.delete()) {
			FxDialogs.info(
					FxApp.getApp().getMainStage(),
					JavaApplication.getLabel("cantovr1"),
					JavaApplication.getLabel("cantovr2"));
			return;
		}
		FileChooserManager.saveOpenedDir(new File(outFile), OPTION_EXPORT_DIR);
		// The finally clears the modal flag even if building or processing the merge throws.
		try {
			JobMerger merger = new JobMerger();
			Job mergerJob = merger.getMergerJob(jobs, outWidth.get(), outHeight.get(), false);
			applyOutputSettings(mergerJob, outFile);
			merger.processMergeJob(jobs, mergerJob, rootScene);
		} finally {
			rootScene.setShowingModalDialog(false);
		}
	}

	@FXML
	public void fxHandleBtnRemoveMusic() {
		fxHyMusic.setText(musicPlaceholder);
	}

	@FXML
	public void fxHandleBtnResetSize() {
		resetOutputSize();
	}

	@FXML
	public void fxHandleHyMusic() {
		try {
			File file;
			if ((file = new File(fxHyMusic.getText())).exists()) FxBrowser.navigate(file.toURI().toString());
		} catch (Exception e) {
		}
	}

	@FXML
	public void initialize() {
		initToolbar();
		// useCache is a static flag, so this affects every job JobFactory makes afterwards, not
		// only this pane's.
		JobFactory.useCache = false;
		fxHbQualitySlider.getChildren().clear();
		sldtxtQuality = SliderWithTextField.create(1.0, 1.0, 1.0, 100.0, 75.0, 0, true, false, true, 0);
		fxHbQualitySlider.getChildren().add(sldtxtQuality.fxRoot);
		sldtxtQuality.setTextOffsetValue(0.0);
		HBox.setHgrow(sldtxtQuality.fxRoot, Priority.ALWAYS);
		
		fxHbAudioVolumeSlider.getChildren().clear();
		sldtxtAudioVolume =
				SliderWithTextField.create(0.01, 0.01, 0.00, 1.0, 1, 0, true, false, false, 2);
		fxHbAudioVolumeSlider.getChildren().add(sldtxtAudioVolume.fxRoot);
		sldtxtAudioVolume.setTextOffsetValue(0);
		HBox.setHgrow(sldtxtAudioVolume.fxRoot, Priority.ALWAYS);
		
		sldtxtQuality.fxSlider.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				updateExpectedSizeUi();
			}
		});
		
		// The jobs view comes from its own FXML and gets the same job list and binders, so both
		// panes work on one list.
		FxRootControl rootControl =
				FxTools.load(AppFace.get().getFxml("JobsViewMerge"));
		AnchorPane root = (AnchorPane) rootControl.root;
		jobsView = (JobsViewMerge) rootControl.controller;
		jobsView.setShowing(true);
		jobsView.setJobList(jobs);
		jobsView.setJobsBinder(jobsBinder, sectionsBinder);
		jobsView.setRootPane(this);

		// Unbounded max size plus zero anchors on all sides let the loaded pane fill
		// fxVboxJobsView, and Vgrow gives it the spare height.
		root.setMaxHeight(Double.MAX_VALUE);
		root.setMaxWidth(Double.MAX_VALUE);
		AnchorPane.setBottomAnchor(root, 0.0);
		AnchorPane.setTopAnchor(root, 0.0);
		AnchorPane.setLeftAnchor(root, 0.0);
		AnchorPane.setRightAnchor(root, 0.0);
		fxVboxJobsView.getChildren().add(root);
		VBox.setVgrow(root, Priority.ALWAYS);
		
		// Width and height share one converter; resetOutputSize writes these fields, which pushes
		// values into outWidth and outHeight.
		IntStringConverter sconv = new IntStringConverter(1, 10000);
		PropertyBinding.bindBidirectional(fxTxtWidth, outWidth, sconv);
		PropertyBinding.bindBidirectional(fxTxtHeight, outHeight, sconv);
		PropertyBinding.bindBidirectional(fxTxtFps, outFps, new DoubleStringConverter(1.0, 120.0));
		ChangeListener<Number> szChanger = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				updateExpectedSizeUi();
			}
		};
		outWidth.addListener(szChanger);
		outHeight.addListener(szChanger);
		outFps.addListener(szChanger);
		jobs.addListener(new ListChangeListener<Job>() {
			@Override
			public void onChanged(Change<? extends Job> c) {
				updateExpectedSizeUi();
			}
		});
		
		// Start state: no music, export row hidden, and a first estimate for the current job list.
		fxHyMusic.setText(musicPlaceholder);
		fxHboxExport.setVisible(false);
		updateExpectedSizeUi();
	}

	@Override
	public boolean isHandleAudioFiles() {
		return true;
	}

	@Override
	public boolean isHandleImage() {
		return false;
	}

	@Override
	public boolean isHandleVideo() {
		return true;
	}

	@Override
	public boolean isOpenMultiple() {
		return true;
	}

	@Override
	public void setAudio(String audio) {
		fxHyMusic.setText(audio);
	}

	@Override
	public void setJobs(List<Job> jobs) {
		for (Job job : jobs) this.jobs.add(job);
		resetOutputSize();
	}

	/**
	 * Quality is truncated to int, so 75.9 becomes 75, and music is added only if the link names
	 * an existing file. The volume slider is written into every source job, not the merger job, so
	 * even a size estimate changes the sources.
	 */
	private void applyOutputSettings(Job job, String outFile) {
		OutputSettings st = job.getOutputSettings();
		CodecH264Mp4 codec = new CodecH264Mp4();
		st.setOutCodec(codec);
		st.getOutCodec().setQuality((int) sldtxtQuality.fxSlider.valueProperty().get());
		st.setOutSize(outWidth.get(), outHeight.get());
		st.setOutFps(outFps.get());
		st.setExplicitOutputFile(outFile);
		if (new File(fxHyMusic.getText()).exists()) st.setMusicStream(fxHyMusic.getText());
		for (Job job2 : jobs) job2.getOutputSettings().setAudioVolume(sldtxtAudioVolume.fxSlider.getValue());
	}
	
	@Override
	public void stopPlayer() {
	}

	/**
	 * Runs on each relevant change; the empty output path is used because only the size estimate
	 * is needed here.
	 */
	public void updateExpectedSizeUi() {
		JobMerger merger = new JobMerger();
		Job mergerJob = merger.getMergerJob(jobs, outWidth.get(), outHeight.get(), false);
		applyOutputSettings(mergerJob, "");
		String s = expSizeStrProv.getExpectedSizeString(mergerJob);
		fxLbExpectedSize.setText(s);
	}

	/**
	 * Asks the merger for a job with width and height 0, then copies the size and fps that job
	 * ends up with into the UI; fps goes straight to the property because it has no field write
	 * here.
	 */
	private void resetOutputSize() {
		JobMerger merger = new JobMerger();
		Job mergerJob = merger.getMergerJob(jobs, 0, 0, false);
		fxTxtHeight.setText(mergerJob.getOutputSettings().getOutHeight() + "");
		fxTxtWidth.setText(mergerJob.getOutputSettings().getOutWidth() + "");
		outFps.set(mergerJob.getOutputSettings().getOutFps());
		updateExpectedSizeUi();
	}
}
