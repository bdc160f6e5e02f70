/*
 * Shows a job's still image, with or without filters, in one of four zoom modes. setJob loads the
 * file into originalMat and starts a background recompute through updateImage. applyFilters runs
 * on a worker and rebuilds previewMat, either at full resolution or scaled to the current fit
 * size. It then filters a clone of previewMat into filteredMat and queues the display on the FX
 * thread. updatePreviewSize sets the ImageView's fit size from the zoom mode, the scroll pane's
 * size and any quarter-turn rotation. Quick updates bypass all of this and show the job's filtered
 * thumbnail, picked up by the parent's polling thread.
 */
package np.app.fixflick.control;

import java.util.List;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import np.app.fixflick.FxApp;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.threading.SemaphoreTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.processor.Image2Process;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class PhotoPreview extends PlayerAnchorPane {
	
	/**
	 * The modes are 0 fit, 1 fill, 2 100% and 3 200%, the same mapping fxHandleTbZoom uses.
	 */
	private int zoomMode =  0;
	
	@FXML public RadioButton fxRbFit;
	@FXML public RadioButton fxRbFill;
	@FXML public RadioButton fxRb100;
	@FXML public RadioButton fxRb200;
	
	@FXML public ImageView fxImgPhoto;
	@FXML public ScrollPane fxScrollPane;
	
	@FXML public HBox fxHbZoom;
	
	/**
	 * Width divided by height of originalMat, set in setJob and swapped for quarter turns in
	 * updatePreviewSize.
	 */
	double aspectRatio = 1;
	
	private Mat	originalMat = null,
				filteredMat = null,
				previewMat = null; // Not filtered, nonrotated preview mat of required size
				
	/**
	 * A single permit guards the release and replacement of previewMat.
	 */
	private Semaphore matSemaphore = new Semaphore(1);

//--------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void applyFilters() {
		
		// With previews off or no image loaded, no filtering is done, but the image and size are
		// still refreshed below.
		if (isPreviewFilters && (getMatForPreviewNoFilters() != null)) {
			List filters = job.getFilters(true);
			
			// Create preview mat
			if ((getMatForPreviewNoFilters() != null) && (getMatForPreviewNoFilters().total() != 0)) {
				boolean acquired = SemaphoreTools.acquire(matSemaphore);
				try {
					if (acquired) {
						if (previewMat != null) CvTools.release(previewMat);
						
						// Modes 2 and 3 show the image at or above its own size, so they need full
						// resolution. The other modes scale to the fit size that updatePreviewSize
						// last set, which cuts the filtering work.
						if ((zoomMode == 2) || (zoomMode == 3))
							previewMat = CvTools.clone(getMatForPreviewNoFilters());
						else {
							double fitW = fxImgPhoto.getFitWidth();
							double fitH = fxImgPhoto.getFitHeight();
							Size newSize = CvTools.fitIn(getMatForPreviewNoFilters().width(), getMatForPreviewNoFilters().height(),
														 fitW, fitH);
							previewMat = CvTools.resize(getMatForPreviewNoFilters(), newSize);
						}
					}
				}
				finally {
					// Only a permit that was taken is given back, so the count stays at one.
					if (acquired) matSemaphore.release();
				}
			}
			
			Mat oldFilteredMat = filteredMat;
			if ((previewMat != null) && (previewMat.total() > 0)) {
				// The filters run on a clone, so previewMat stays unfiltered for the next run.
				Image2Process i2p = new ImageReader().createI2p(job, CvTools.clone(previewMat));
				new ImageFilterer(filters).filter(i2p);
				filteredMat = i2p.getMat();
			} else
				filteredMat = CvTools.clone(getMatForPreviewNoFilters());
			// The replaced result is freed on the FX thread, after any showing of it queued there.
			FxTools.runInFx(() -> CvTools.release(oldFilteredMat));
		}
		updatePreviewImage();
		updatePreviewSize();
	}
	
	@Override
	protected void doUpdateFiltersQuick() {
		// The flag is cleared before the work starts, so a request that arrives during it triggers
		// another pass on the next poll.
		if (!isUpdateFiltersQuickNeeded) return;
		isUpdateFiltersQuickNeeded = false;
		try {
			// Any exception here leaves the current image shown.
			fxImgPhoto.setImage(job.getThumbnailFiltered().getImage());
		} catch (Exception e) {}
	}
	
	@FXML
	public void fxHandleTbZoom() {
		// Maps the selected radio button to a mode. With none selected it falls back to fit and
		// reselects that button. The size and the filters are then both refreshed, because in
		// modes 0 and 1 the preview mat's size depends on the fit size.
		int newZoomMode;
		if (fxRbFit.isSelected()) {
			newZoomMode = 0;
		} else if (fxRbFill.isSelected()) {
			newZoomMode = 1;
		} else if (fxRb100.isSelected()) {
			newZoomMode = 2;
		} else if (fxRb200.isSelected()) {
			newZoomMode = 3;
		} else {
			// Choose "fit"
			fxRbFit.setSelected(true);
			newZoomMode = 0;
		}
		
		setZoom(newZoomMode);
		updatePreviewSize();
		updateFilters();
	}
	
	@Override
	public Image2Process getCurrentImage() {
		// Position arguments of zero, paired with the unfiltered original image.
		return new Image2Process(0, 0, getMatForPreviewNoFilters(), job);
	}
	
	private Image getImage() {
		try {
			Mat previewMatLoc = getMatForPreviewNoFilters();
			// With filter previews on, filteredMat is shown, otherwise the original. Errors are
			// logged and null is returned, which clears the view.
			if (isPreviewFilters)
				previewMatLoc = filteredMat;
			
			return FxCvTools.getImage(previewMatLoc);
		}
		catch (Exception e) {
			JavaApplication.log(e);
			return null;
		}
	}
	
	@Override
	public ImageView getImageView() {
		return fxImgPhoto;
	}
	
	@Override
	protected ImageView getMainImageView() {
		return fxImgPhoto;
	}
	
	protected Mat getMatForPreviewNoFilters() {
		return originalMat;
	}
	
	protected Mat getOriginalMat() {
		return originalMat;
	}
	
	@FXML
	public void initialize() {
		ToggleGroup group = new ToggleGroup();
		// Fit is preselected to match the initial zoomMode of 0.
		fxRbFit.setSelected(true);
		fxRbFit.setToggleGroup(group);
		fxRbFill.setToggleGroup(group);
		fxRb100.setToggleGroup(group);
		fxRb200.setToggleGroup(group);
		
		ChangeListener<? super Number> listener =
										new ChangeListener<Number>() {
											@Override
											public final void changed(ObservableValue<? extends Number> observable,
													Number oldValue,
													Number newValue) {
												// Resizing the pane changes the fit size, so both
												// the size and the scaled preview are recomputed.
												updatePreviewSize();
												updateFilters();
											}
										};
		
		fxScrollPane.widthProperty().addListener(listener);
		fxScrollPane.heightProperty().addListener(listener);
		
		initImageDataProviding();
	}
	
	@Override
	public void setJob(Job job) {
		this.job =  job;
		// The image is loaded on the calling thread, and the float cast keeps the ratio from being
		// truncated to an integer.
		originalMat = CvTools.loadImage(this.job.getInputFile().getFileName());
		aspectRatio = (float) getMatForPreviewNoFilters().width() /
				getMatForPreviewNoFilters().height(); // Width / height
		Image2Process inputProcessor = new ImageReader().createI2p(job, getMatForPreviewNoFilters());

		inputProcessor.getMeta();
		
		// Starts the background recompute and shows the loading indicator.
		updateImage();
	}
	
	@Override
	public void setPreviewFilters(boolean isPreviewFilters) {
		super.setPreviewFilters(isPreviewFilters);
		
		// Recomputing switches the view between the filtered and unfiltered image.
		updateFilters();
	}
	
	public void setZoom(int mode) {
		this.zoomMode = mode;
	}
	
	private void updatePreviewImage() {
		Platform.runLater(
			new Runnable() {
				@Override public final void run() {
					// The loading indicator is hidden once the new image is set.
					fxImgLoad.setVisible(false);
					Image img = getImage();
					fxImgPhoto.setImage(img);
				}
			});
	}
	
	final void updatePreviewSize() {
		// Nothing can be sized before an image has been loaded.
		if (null == getMatForPreviewNoFilters()) return;
		FxTools.runInFx(
				new Runnable() {
					@Override public final void run() {
						try {
							JobPartRotate rotateJobPart = job.getJobParts().getRotateCrop();
							double imgW = getMatForPreviewNoFilters().width();
							double imgH = getMatForPreviewNoFilters().height();
							double ar = aspectRatio;
							double angle = rotateJobPart.getAngle();
							
							// A quarter turn swaps the dimensions. For example, a 4000x3000 image
							// at 90 degrees is sized as 3000x4000 with ar 0.75. A 180-degree turn
							// keeps its dimensions, so it is not listed.
							if (rotateJobPart.isEnabled() &&
									( (angle == 90) || (angle == -90) || (angle == 270) )
									) {
								ar = 1 / aspectRatio;
								imgW = getMatForPreviewNoFilters().height();
								imgH = getMatForPreviewNoFilters().width();
							}
							
							double parentW = fxScrollPane.widthProperty().get();
							double parentH = fxScrollPane.heightProperty().get();
							double w = imgW;
							double h = imgH;
							if (zoomMode == 0) { // Fit
								// Fit uses the pane size less a 5 px margin on each axis.
								w = parentW - 5;
								h = parentH - 5;
							}
							if (zoomMode == 1) { // Fill //NOSONAR
								// Fill covers the pane: an image wider than the pane (by ratio)
								// takes the full height and overflows in width.
								if (ar > parentW / parentH) {
									// For example, with an 800x600 pane (ratio 1.33) and an image
									// ratio of 1.5, h is 600 and w is 900, so the width overflows.
									h = parentH;
									w = h * ar;
								} else {
									w = parentW;
									h = w / ar;
								}
							} else if (zoomMode == 2) { // 100%
								// Dividing by the UI scale keeps one image pixel per device pixel,
								// e.g. 1200 px at scale 1.5 shows as 800 px.
								w = imgW / FxApp.getApp().getUiScale();
								h = imgH / FxApp.getApp().getUiScale();
							}
							else if (zoomMode == 3) { // 200%
								// Twice the 100% size. For example, 1200 px at scale 1.5 shows as
								// 1600 px.
								w = 2 * imgW / FxApp.getApp().getUiScale();
								h = 2 * imgH / FxApp.getApp().getUiScale();
							}
							
							// applyFilters reads these fit sizes back in modes 0 and 1 to scale
							// the preview mat.
							fxImgPhoto.setFitHeight(h);
							fxImgPhoto.setFitWidth(w);
						} catch (Exception e) {
							JavaApplication.log(e);
						}
					}
				});
	}
	
}
