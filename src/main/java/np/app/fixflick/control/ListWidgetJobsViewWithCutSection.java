package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.controlsfx.RangeSlider;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.CutSection;
import org.op.video.job.Job;

/**
 * Job row with a mini player and a range slider that sets the job's first cut section: only that
 * range of the video is used.
 */
public abstract class ListWidgetJobsViewWithCutSection extends ListWidgetJobsViewBasic {

	@FXML public Pane fxPanePlayer;
	@FXML public HBox fxHbRange;
	@FXML public Label fxLblRange;

	protected CutSection cutSectModel = null;
	protected VideoPlayerMiniV2 vPlayer = null;
	protected RangeSlider rangeSlider = null;

	/** Set while the slider follows the model, so its listeners do not write back. */
	private boolean updating = false;
	/**
	 * Records which thumb moved last. The adjusting listener has no value of its own, so it reuses
	 * this to pick the frame to show.
	 */
	private boolean highMoved = false;

	private final NpPropertyListener modelListener = new NpPropertyListener() {
		@Override
		public void invoke(NpProperty prop, Object value) {
			// Model changes may come from any thread; the slider is moved on the FX thread.
			FxTools.runInFx(() -> updateCutSectUiFromModel());
		}
	};

	/** The FXML of the row's player. */
	protected abstract String getPlayerFxmlFile();

	/**
	 * The player shows the frame of the thumb that moves; the range goes to the section once the
	 * thumb is let go.
	 */
	private void applyRangeToModel(boolean high) {
		if (updating || cutSectModel == null)
			return;
		// The slider holds doubles; rounding gives whole frames, e.g. 12.6 becomes 13.
		int low = (int) Math.round(rangeSlider.getLowValue());
		int hi = (int) Math.round(rangeSlider.getHighValue());
		// During a drag only the player follows the thumb. The section is written once, when the
		// thumb is let go.
		if (rangeSlider.isAdjusting()) {
			if (vPlayer != null)
				vPlayer.goToFrame(high ? hi : low, true);
			return;
		}
		// A range that has not changed ends here, so the value and release events for one move
		// write the section once.
		if (low == cutSectModel.getStartFrame() && hi == cutSectModel.getEndFrame())
			return;
		// Keeps updateCutSectUiFromModel from pushing a half-set range (new start, old end) back
		// into the slider.
		updating = true;
		try {
			cutSectModel.setStartFrame(low);
			cutSectModel.setEndFrame(hi);
		} finally {
			updating = false;
		}
		updateRangeLabel();
		if (vPlayer != null)
			vPlayer.goToFrame(high ? hi : low, true);
		updateExpectedSizeUi();
	}

	/**
	 * Puts a range slider over the job's frames into the row, replacing an earlier one; it runs to
	 * the frames count, as a section's end is exclusive.
	 */
	protected void initRangeSlider() {
		if (job == null || fxHbRange == null)
			return;
		// At least 1, so a job with no frames still gets a slider with a valid range.
		int max = Math.max(1, job.getFramesCount());
		// The same frames count keeps the existing slider and its thumbs.
		if (rangeSlider != null && rangeSlider.getMax() == max)
			return;
		if (rangeSlider != null)
			fxHbRange.getChildren().remove(rangeSlider);
		updating = true;
		rangeSlider = new RangeSlider(0, max, 0, max);
		updating = false;
		rangeSlider.setMinWidth(0);
		// The assignment both records which thumb moved and passes that on.
		rangeSlider.lowValueProperty().addListener((o, was, is) -> applyRangeToModel(highMoved = false));
		rangeSlider.highValueProperty().addListener((o, was, is) -> applyRangeToModel(highMoved = true));
		rangeSlider.adjustingProperty().addListener((o, was, is) -> applyRangeToModel(highMoved));
		// Index 0 puts the slider before the box's other children.
		fxHbRange.getChildren().add(0, rangeSlider);
		HBox.setHgrow(rangeSlider, Priority.ALWAYS);
		updateCutSectUiFromModel();
	}

	/**
	 * Loads the row's player the first time a row is shown.
	 */
	private void initPlayer() {
		if (vPlayer != null || fxPanePlayer == null)
			return;
		FxRootControl<VideoPlayerMiniV2> rc = FxTools.load(getPlayerFxmlFile());
		vPlayer = rc.controller;
		Node root = (Node) rc.root;
		AnchorPane.setTopAnchor(root, 0.0);
		AnchorPane.setBottomAnchor(root, 0.0);
		AnchorPane.setLeftAnchor(root, 0.0);
		AnchorPane.setRightAnchor(root, 0.0);
		fxPanePlayer.getChildren().add(root);
	}

	@Override
	public void showDetails(Job model) {
		// The old section's listeners are removed first, so it no longer drives this row.
		if (cutSectModel != null) {
			cutSectModel.startFrameProperty().removeListener(modelListener);
			cutSectModel.endFrameProperty().removeListener(modelListener);
		}
		cutSectModel = null;
		if (model != null) {
			// get(0) relies on this call having made at least one section.
			model.getCutSections().makeSureSectionsExist();
			cutSectModel = model.getCutSections().get(0);
		}
		// The player gets the job before the row is shown, because the range label takes its times
		// from the player.
		initPlayer();
		if (vPlayer != null && model != null && vPlayer.getJob() != model)
			vPlayer.setJob(model);
		super.showDetails(model);
		// The listeners are attached only after the row shows the new section.
		if (cutSectModel != null) {
			cutSectModel.startFrameProperty().addListener(modelListener);
			cutSectModel.endFrameProperty().addListener(modelListener);
		}
	}

	/**
	 * Moves the slider thumbs and the range text to the section's frames.
	 */
	protected void updateCutSectUiFromModel() {
		if (cutSectModel == null || rangeSlider == null || updating)
			return;
		updating = true;
		try {
			// High first, so the low value is not clamped by the old high one.
			rangeSlider.setHighValue(cutSectModel.getEndFrame());
			rangeSlider.setLowValue(cutSectModel.getStartFrame());
		} finally {
			updating = false;
		}
		updateRangeLabel();
		updateExpectedSizeUi();
	}

	private void updateRangeLabel() {
		// The label needs the player for its fps-based times, so it stays unchanged until a player
		// is loaded.
		if (fxLblRange == null || vPlayer == null || cutSectModel == null)
			return;
		fxLblRange.setText(vPlayer.getTooltipText(cutSectModel.getStartFrame()) + " - "
				+ vPlayer.getTooltipText(cutSectModel.getEndFrame()));
	}

}
