package np.app.fixflick.control;

import java.util.ArrayList;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import org.op.tools.fx.FxTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.op.video.player.VideoPlayerC;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

/**
 * Base for previews: runs the full filter work on a worker thread and a quick refresh on its own
 * polling thread, and sends the pixels under the mouse to observers.
 */
public abstract class PlayerAnchorPane extends AnchorPane implements IImageDataProvider {
	
	protected VideoPlayerC vpc = VideoPlayerC.getInstance();
	
	protected Job job;
	@FXML public CheckBox fxChkPreview;
	@FXML public ImageView fxImgLoad;
	
	protected boolean isPreviewFilters = true;
	
	/**
	 * Volatile because these are set on the FX thread and read in the worker.
	 */
	protected volatile boolean	isFiltersRecalcRequired = true,
								isRecalculatingFilters = false;
	
	private final Runnable updateTask = new Runnable() {
		@Override public final void run() {
			// Clear the request before applying filters, so any request made during the work
			// causes one more pass.
			while (isFiltersRecalcRequired) {
				isRecalculatingFilters = true;
				isFiltersRecalcRequired = false;
				applyFilters();
				isRecalculatingFilters = false;
			}
			
			// When it's requested no more times
			if (!isFiltersRecalcRequired) {
				FxTools.runInFx(() -> {
						// for both photo and video
						fxImgLoad.setVisible(false);
				});
			}
		}
	};
	
	private ArrayList<ImageObserver> imageObservers = new ArrayList<>();
	
	protected volatile boolean isUpdateFiltersQuickNeeded = false;
	
	private volatile boolean disposed = false;
	
//--------------------------------------------------------------------------------------------------------------------------------------
	public PlayerAnchorPane() {
		
		// Quick update thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!disposed) {
					doUpdateFiltersQuick();
					ThreadTools.sleep(100);
				}
			}
		}).start();
	}
	
	@Override
	public void addImageDataObserver(ImageObserver observer) {
		imageObservers.add(observer);
	}
	
	/**
	 * As quickly as possible, according to the job, update preview
	 */
	protected abstract void applyFilters();

	public void dispose() {
		disposed = true;
	}
	
	/**
	 * Non-locking and quick update method. Must be called very quick.
	 */
	protected abstract void doUpdateFiltersQuick();
	
	@FXML
	public void fxHandleChkPreview() {
		setPreviewFilters(fxChkPreview.isSelected());
	}
	
	public abstract Image2Process getCurrentImage();
	
	private static Image getImageAroundPoint(ImageView imageView, MouseEvent event) {
		try {
			Image image = imageView.getImage();
			// The image is letterboxed inside the fit box; the axis with the smaller ratio sets
			// the shown size.
			double imageRatio = image.getWidth() / image.getHeight();
			double viewRatio = imageView.getFitWidth() / imageView.getFitHeight();
			double imageWidth = image.getWidth(), imageHeight = image.getHeight();

			// Define real image dimensions on the screen
			double displayedImageWidth;
			double displayedImageHeight;
			
			if (imageRatio < viewRatio) {
				displayedImageHeight = imageView.getFitHeight();
				displayedImageWidth = displayedImageHeight * imageRatio;
			} else {
				displayedImageWidth = imageView.getFitWidth();
				displayedImageHeight = displayedImageWidth / imageRatio;
			}
			
			// Calculate position within the displayed image
			int imageXPosition = (int) ((event.getX() / displayedImageWidth) * imageWidth);
			int imageYPosition = (int) ((event.getY() / displayedImageHeight) * imageHeight);
			
			Mat mat = FxCvTools.getMat(image);
			// About 6x6 pixels around the cursor, clamped to the image; on any error the whole
			// image is returned instead.
			Mat submat = mat.submat(
					Math.max(0, imageYPosition - 3),
					Math.min(imageYPosition + 3, mat.rows() - 1),
					Math.max(0, imageXPosition - 3),
					Math.min(imageXPosition + 3, mat.cols() - 1));
			return FxCvTools.getImage(submat);
		} catch (Exception e) {
			return imageView.getImage();
		}
	}
	
	public abstract ImageView getImageView();
	
	/**
	 * Returns image view where the image is shown originally. This is one of
	 * possible image views, which can be used for displaying. Name of this method
	 * shows that this view is main for class implementing this interface.
	 */
	protected abstract ImageView getMainImageView();
	
	protected void initImageDataProviding() {
		getMainImageView().setOnMouseMoved(
				new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent e) {
						boolean doSetImage = false;
						// Check if anyone is listening
						for (ImageObserver obs : imageObservers)
							if (obs != null) {
								doSetImage = true;
								break;
							}
						
						if (doSetImage) {
							Image img = getImageAroundPoint(getMainImageView(), e);
							// Send the area around the cursor to all observers
							for (ImageObserver obs : imageObservers)
								if (obs != null)
									obs.setImage(img);
						}
					}
				});
		
		getMainImageView().setOnMouseClicked(
				new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent e) {
						for (int i = 0; i < imageObservers.size(); i++)
							if (imageObservers.get(i) != null)
								imageObservers.get(i).confirm();
					}
				});
	}
	
	@Override
	public void removeImageDataObserver(ImageObserver observer) {
		imageObservers.remove(observer);
	}
	
	public abstract void setJob(Job job);
	
	public void setPreviewFilters(boolean isPreviewFilters) {
		this.isPreviewFilters = isPreviewFilters;
	}

	public void updateFilters() {
		isFiltersRecalcRequired = true;
		// During a recalculation the running task will see the flag and loop, so a second worker
		// is not started.
		if (!isRecalculatingFilters)
			updateImage();
	}
	
	protected void updateFiltersQuick() {
		isUpdateFiltersQuickNeeded = true;
	}
	
	/**
	 * Shows the loading indicator and updates the whole picture in a worker thread
	 */
	protected void updateImage() {
		// Does nothing until FXML has injected the loading image view.
		if (fxImgLoad != null) {
			fxImgLoad.setVisible(true);
			FxTools.runInWorker(updateTask);
		}
	}

}
