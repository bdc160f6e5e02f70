package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.controlsfx.RangeSlider;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.CutSection;

/**
 * Row of one cut section in the full editor (FXML "VideoEditorCutSection"): on/off, a range slider
 * over the job's frames, start and end from the player, own filters and remove.
 */
public class VideoEditorCutSection extends HBox {

	/**
	 * Whether a section may get filters of its own; an edition may switch it off before any UI is
	 * built.
	 */
	public static boolean ALLOW_CUSTOM_FILTERS = true;

	@FXML public HBox fxHboxRoot;
	@FXML public CheckBox fxChkEnabled;
	@FXML public Button fxBtnStart;
	@FXML public Button fxBtnEnd;
	@FXML public Button fxBtnFilters;
	@FXML public Button fxBtnRemove;
	@FXML public Label fxLblTimestamp;

	private VideoEditor videoEditor = null;
	private CutSection cutSection = null;
	private RangeSlider rangeSlider = null;

	/**
	 * Set while the slider follows the section, so its listeners do not write back.
	 */
	private boolean updating = false;

	private final NpPropertyListener sectionListener = new NpPropertyListener() {
		@Override
		public void invoke(NpProperty prop, Object value) {
			FxTools.runInFx(() -> refresh());
		}
	};

	private final ChangeListener<Number> thumbListener = new ChangeListener<Number>() {
		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			applyRangeToCutSection();
		}
	};

	private void applyRangeToCutSection() {
		// Nothing is written during a drag; the adjusting listener writes once the thumb is let
		// go.
		if (updating || cutSection == null || rangeSlider.isAdjusting())
			return;
		// Keeps sectionListener's refresh from resetting the slider while start and end are set
		// one after the other.
		updating = true;
		try {
			cutSection.setStartFrame((int) Math.round(rangeSlider.getLowValue()));
			cutSection.setEndFrame((int) Math.round(rangeSlider.getHighValue()));
			updateTimestamp();
		} finally {
			updating = false;
		}
		// Runs after updating is cleared, so the editor sees the finished range.
		videoEditor.updateFilterCacheAndShowCurrentFrameDelayed();
		videoEditor.updateExportOor();
	}

	@FXML
	public void fxHandleBtnEnd() {
		// The editor is given only a frame, so this row's section is selected first.
		select();
		videoEditor.setCutSectionEnd(videoEditor.player.getShowingFrameIndex());
	}

	@FXML
	public void fxHandleBtnFilters() {
		FiltersPanelPopup.show(cutSection, videoEditor);
	}

	@FXML
	public void fxHandleBtnRemove() {
		videoEditor.removeCutSection(cutSection);
		videoEditor.updateFilterCacheAndShowCurrentFrameDelayed();
	}

	@FXML
	public void fxHandleBtnStart() {
		select();
		// The editor is given only a frame, so this row's section is selected first.
		videoEditor.setCutSectionStart(videoEditor.player.getShowingFrameIndex());
	}

	@FXML
	public void fxHandleChkEnabled() {
		cutSection.setEnabled(fxChkEnabled.isSelected());
		videoEditor.updateFilterCacheAndShowCurrentFrameDelayed();
		videoEditor.updateExportOor();
	}

	@FXML
	public void initialize() {
		// The button is taken out of the layout, not just hidden.
		if (!ALLOW_CUSTOM_FILTERS && fxBtnFilters != null)
			FxTools.removeControlFromParent(fxBtnFilters);
	}

	private void refresh() {
		if (cutSection == null || updating)
			return;
		updating = true;
		try {
			// Here the maximum is the last frame index, at least 1, following the section's job.
			rangeSlider.setMax(Math.max(1, cutSection.getJob().getFramesCount() - 1));
			// High first, so the low value is not clamped by the old high one.
			rangeSlider.setHighValue(cutSection.getEndFrame());
			rangeSlider.setLowValue(cutSection.getStartFrame());
			fxChkEnabled.setSelected(cutSection.isEnabled());
			updateTimestamp();
		} finally {
			updating = false;
		}
	}

	private void select() {
		videoEditor.fxListCutSections.getSelectionModel().select(cutSection);
	}

	public void setVideoEditor(VideoEditor videoEditor) {
		this.videoEditor = videoEditor;
		// Built once per row from the editor's job; refresh later resizes it to the shown
		// section's job.
		int max = Math.max(1, videoEditor.getJob().getFramesCount() - 1);
		rangeSlider = new RangeSlider(0, max, 0, max);
		rangeSlider.setMinWidth(0);
		rangeSlider.lowValueProperty().addListener(thumbListener);
		rangeSlider.highValueProperty().addListener(thumbListener);
		// A drag is written once, when the thumb is let go.
		rangeSlider.adjustingProperty().addListener((o, was, is) -> applyRangeToCutSection());
		// Index 1 places the slider after the root box's first child.
		fxHboxRoot.getChildren().add(1, rangeSlider);
		HBox.setHgrow(rangeSlider, Priority.ALWAYS);
	}

	/**
	 * Shows the section; the row follows it until another section is shown.
	 */
	public void showDetails(CutSection section) {
		// Stop following the previous section.
		if (cutSection != null) {
			cutSection.startFrameProperty().removeListener(sectionListener);
			cutSection.endFrameProperty().removeListener(sectionListener);
			cutSection.enabledProperty().removeListener(sectionListener);
		}
		cutSection = section;
		// section must not be null, since listeners are added to it next.
		refresh();
		cutSection.startFrameProperty().addListener(sectionListener);
		cutSection.endFrameProperty().addListener(sectionListener);
		cutSection.enabledProperty().addListener(sectionListener);
	}

	private void updateTimestamp() {
		VideoPlayerV p = videoEditor.player;
		if (p != null && fxLblTimestamp != null)
			fxLblTimestamp.setText(p.getTooltipText(cutSection.getStartFrame()) + " - " + p.getTooltipText(cutSection.getEndFrame()));
	}

}
