package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.player.EndOfVideoHandling;
import org.op.video.player.IVideoPlayerUi;
import org.op.video.player.PlayerShowingImageSet;
import org.op.video.player.VideoPlayerC;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Preview;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

/**
 * Base of the video players: the view that the shared player engine (VideoPlayerC) drives. It
 * shows the frames the engine hands over, keeps the position slider and frame label, and forwards
 * play, pause and seek to the engine.
 */
public abstract class VideoPlayerBase extends PlayerAnchorPane implements IVideoPlayerUi {

	public static Image IMG_LOAD = null;
	public static Image IMG_PLAY = null;
	public static Image IMG_PAUSE = null;

	@FXML public ImageView fxImgVideo;
	@FXML public Slider fxSlider;
	@FXML public Button fxBtnPlay;
	@FXML public Label fxLblFrame;

	/**
	 * showFrame writes this from the engine's calling thread, and the FX thread reads it.
	 */
	protected volatile int showingFrameIndex = 0;

	/**
	 * The images of the frame shown last, original and filtered.
	 */
	protected volatile PlayerShowingImageSet showingImages = null;

	/**
	 * Set while the slider is moved by the player, so its listener does not seek.
	 */
	private boolean updatingSlider = false;

	private final Tooltip sliderTooltip = new Tooltip();

	@Override
	protected void applyFilters() {
		// Only the view the shared engine currently drives updates the engine's filters.
		if (vpc.getUi() == this)
			vpc.updateFilters();
	}

	/**
	 * Filters the shown original frame at once, while the engine refills its cache.
	 */
	@Override
	protected void doUpdateFiltersQuick() {
		// The flag is cleared first, so each request gives one quick update.
		if (!isUpdateFiltersQuickNeeded)
			return;
		isUpdateFiltersQuickNeeded = false;
		if (!isPreviewFilters || job == null)
			return;
		Image2Process i2p = getCurrentImage();
		if (i2p == null)
			return;
		Mat filtered = null;
		try {
			filtered = new Preview().getPreview(job, i2p, getVidWidth(), getVidWidth());
			final Image img = FxCvTools.getImage(filtered);
			FxTools.runInFx(() -> fxImgVideo.setImage(img));
		} catch (Exception e) {
			// The next frame from the engine replaces the quick preview anyway.
		} finally {
			// getCurrentImage hands out a new Mat, so it is released here on every path.
			CvTools.release(i2p.getMat());
			CvTools.release(filtered);
		}
	}

	@FXML
	public void fxHandleBtnPlay() {
		if (job == null)
			return;
		// Playing hands the shared engine over to this view.
		vpc.setUi(this);
		vpc.playPause(this);
	}

	/**
	 * The original frame shown now, at the decoded size, as a new Mat.
	 */
	@Override
	public Image2Process getCurrentImage() {
		// The engine's image is used only while the engine drives this view. Otherwise the last
		// shown frame is used, then the job's thumbnail.
		if (vpc.getUi() == this) {
			Image2Process i2p = vpc.getCurrentImage();
			if (i2p != null)
				return i2p;
		}
		PlayerShowingImageSet set = showingImages;
		if (set == null || set.getFrame() == null) {
			if (job == null || job.getThumbnail() == null)
				return null;
			// Cloned, so releasing the result leaves the job's thumbnail intact.
			return new Image2Process(showingFrameIndex, 0, CvTools.clone(job.getThumbnail().mat), job);
		}
		Mat mat = FxCvTools.getMat(set.getFrame());
		return new Image2Process(showingFrameIndex, 0, mat, job);
	}

	/**
	 * Frames per second of the source; with accountSpeed the speed filter's factor is applied, as
	 * the output plays.
	 */
	public double getFps(boolean accountSpeed) {
		double fps = job.getFps();
		// E.g. 30 fps at speed 2 gives 60.
		if (accountSpeed && job.getJobParts().getSpeed().isEnabled())
			fps *= job.getJobParts().getSpeed().getSpeed();
		return fps;
	}

	/**
	 * What the engine does at the end of the video; null stops there.
	 */
	@Override
	public EndOfVideoHandling getEndOfVideoHandling() {
		return null;
	}

	public VideoPlayerC getController() {
		return vpc;
	}

	@Override
	public ImageView getImageView() {
		return fxImgVideo;
	}

	@Override
	public Job getJob() {
		return job;
	}

	public int getJobFramesCount() {
		return job == null ? 0 : job.getFramesCount();
	}

	@Override
	protected ImageView getMainImageView() {
		return fxImgVideo;
	}

	public int getShowingFrameIndex() {
		return showingFrameIndex;
	}

	public Slider getSlider() {
		return fxSlider;
	}

	/**
	 * Time of the frame in the source, with the frame number, e.g. "00:01:02.040 (1551)".
	 */
	public String getTooltipText(int frame) {
		// E.g. frame 1551 at 25 fps is 62040 ms. The cast truncates partial milliseconds.
		long ms = (long) (frame / getFps(false) * 1000.0);
		return StringTools.getMsToTimeString(ms) + " (" + frame + ")";
	}

	/**
	 * Width in pixels the engine decodes the frames at for this view: the view's width, rounded up
	 * to steps of 160 (so a small resize doesn't decode anew), at most the video's.
	 */
	@Override
	public int getVidWidth() {
		double fit = fxImgVideo.getFitWidth();
		// E.g. a fit width of 700 gives ceil(4.375) * 160 = 800. Without a fit width (1 or less)
		// it gives 640.
		int w = fit > 1 ? (int) Math.ceil(fit / 160) * 160 : 640;
		// Never wider than the source.
		if (job != null && job.getOriginalSize() != null)
			w = (int) Math.min(w, job.getOriginalSize().width);
		return w;
	}

	/**
	 * Shows the frame at the index; stopPlaying pauses first.
	 */
	public void goToFrame(int frame, boolean stopPlaying) {
		if (job == null)
			return;
		vpc.setUi(this);
		// Pauses only when playing.
		if (stopPlaying && vpc.isPlaying())
			vpc.setPlaying(this, false, false);
		// Clamped to 0..frames-1; a job with no frames goes to 0.
		frame = Math.max(0, Math.min(frame, getJobFramesCount() - 1));
		vpc.setShowFrameIndex(this, frame, true);
	}

	/**
	 * Wires the slider; subclasses call it from their initialize.
	 */
	protected void initPlayerControls() {
		fxSlider.setMin(0);
		fxSlider.setMax(1);
		fxSlider.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Only user moves seek; moves by the player set updatingSlider.
				if (!updatingSlider && job != null) {
					int frame = (int) Math.round(newValue.doubleValue());
					// A value that rounds to the shown frame does not seek again.
					if (frame != showingFrameIndex)
						goToFrame(frame, false);
				}
			}
		});
		fxSlider.setTooltip(sliderTooltip);
		fxSlider.addEventHandler(MouseEvent.MOUSE_MOVED, e -> {
			if (job == null)
				return;
			// Using max(1, width) avoids dividing by zero before the slider has a width.
			double pos = e.getX() / Math.max(1, fxSlider.getWidth());
			// E.g. x 150 on a 300 px slider with max 999 gives 499.5, rounded to 500.
			int frame = (int) Math.round(pos * fxSlider.getMax());
			sliderTooltip.setText(getTooltipText(Math.max(0, Math.min(frame, (int) fxSlider.getMax()))));
		});
		if (fxImgLoad != null && IMG_LOAD != null)
			fxImgLoad.setImage(IMG_LOAD);
		if (fxImgLoad != null)
			fxImgLoad.setVisible(false);
		showPlaying(false);
		initImageDataProviding();
	}

	@Override
	public void setJob(Job job) {
		this.job = job;
		showingFrameIndex = 0;
		showingImages = null;
		FxTools.runInFx(() -> {
			// Keeps setMax and setValue from seeking in the new job.
			updatingSlider = true;
			fxSlider.setMax(Math.max(1, getJobFramesCount() - 1));
			fxSlider.setValue(0);
			updatingSlider = false;
			try {
				fxImgVideo.setImage(isPreviewFilters ? job.getThumbnailFiltered().getImage() : job.getThumbnail().getImage());
			} catch (Exception e) {
			}
			updateFrameLabel();
		});
	}

	@Override
	public boolean isPreviewFilters() {
		return isPreviewFilters;
	}

	/**
	 * The engine then decodes the filtered or the original frames only.
	 */
	@Override
	public void setPreviewFilters(boolean isPreviewFilters) {
		super.setPreviewFilters(isPreviewFilters);
		if (vpc.getUi() == this)
			vpc.updateFilters();
	}

	/**
	 * Called by the engine with the images of a frame; shows the filtered or the original one.
	 */
	@Override
	public void showFrame(final PlayerShowingImageSet images, final int frameIndex) {
		// Stored before the FX work, so getCurrentImage and getShowingFrameIndex see the new frame
		// at once.
		showingImages = images;
		showingFrameIndex = frameIndex;
		FxTools.runInFx(() -> {
			Image img = images.getFrame();
			if (isPreviewFilters && images.getFilteredFrame() != null) {
				// A cropped frame is shown padded to the whole frame, so the crop stays in place.
				JobPartRotate rc = job.getJobParts().getRotateCrop();
				// 90° rotations and frames without an original show the filtered frame as it is.
				img = rc.isEnabled() && !rc.is90() && img != null
						? images.getShowingImage(true, rc, (int) img.getWidth()).getImg()
						: images.getFilteredFrame();
			}
			if (img != null)
				fxImgVideo.setImage(img);
			updatingSlider = true;
			fxSlider.setValue(frameIndex);
			updatingSlider = false;
			updateFrameLabel();
			// Runs after the slider and label show the frame.
			handleFrameShown(frameIndex);
		});
	}

	/**
	 * Hook for subclasses, on the FX thread after a frame is shown.
	 */
	protected void handleFrameShown(int frameIndex) {
	}

	/**
	 * Called by the engine when frames are not there yet (true) or are again (false).
	 */
	@Override
	public void showLoading(final boolean loading) {
		FxTools.runInFx(() -> {
			if (fxImgLoad != null)
				fxImgLoad.setVisible(loading);
		});
	}

	/**
	 * Called by the engine when playback starts or stops.
	 */
	@Override
	public void showPlaying(final boolean playing) {
		FxTools.runInFx(() -> {
			if (fxBtnPlay == null)
				return;
			Image img = playing ? IMG_PAUSE : IMG_PLAY;
			if (img != null)
				FxTools.setButtonImage(fxBtnPlay, img);
			fxBtnPlay.setText(JavaApplication.getLabel(playing ? "pause" : "play"));
		});
	}

	protected void updateFrameLabel() {
		if (fxLblFrame != null && job != null)
			fxLblFrame.setText(getTooltipText(showingFrameIndex));
	}

	@Override
	public void dispose() {
		// After the view's own cleanup, the engine lets go of this view.
		super.dispose();
		vpc.dispose(this);
	}

}
