/*
 * Lets the user move, rotate and resize a tilt-shift band on a preview image by dragging handle
 * buttons, then stores the result in the job's JobPartTiltShift. During a drag, pending changes
 * live only in dragOffset, angleOffset and sizeOffset, and updateUi draws the band from the stored
 * values plus those offsets. On release, the offsets are folded into the tilt-shift part, clamped
 * and reset, and the editor is asked to refresh. setImage stores the Image2Process the handlers
 * read and registers a data-changed observer once. initialize must run to bind the handles.
 */
package np.app.fixflick.control;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import np.app.fixflick.control.filterpanels.ITiltShiftControllable;

import org.ImageOverlayControl;
import org.op.opencv.CvTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Drag handles for the tilt-shift overlay.
 */
public class TiltShiftControl extends ImageOverlayControl {

	/**
	 * Drag displacement of the centre handle in pixels; on release it is divided by the shown
	 * image size to become a 0..1 position change.
	 */
	private Point dragOffset = new Point();
	private double sizeOffset = 0;
	private double angleOffset = 0;

	/**
	 * pressScene is the press point in scene coordinates; pressLocal is the same point in the
	 * image view's local coordinates, used by the size handler.
	 */
	final Point pressScene = new Point();
	final Point pressLocal = new Point();

	ITiltShiftControllable controllable = null;
	/**
	 * Ensures the data-changed observer is added only on the first setImage call.
	 */
	private boolean observerAdded = false;

	public TiltShiftControl(final ITiltShiftControllable controllable) {
		this.controllable = controllable;
	}

	@Override
	protected ImageView getImageView() {
		return controllable.getTiltShiftImg();
	}

	/**
	 * Any exception while fetching the part yields null, so every caller checks for null.
	 */
	final JobPartTiltShift getTiltShift() {
		JobPartTiltShift tiltShift = null;
		try {
			tiltShift = i2p.getJobParts().getTiltShift();
		} catch (final Exception e) {
		}
		return tiltShift;
	}

	/**
	 * Each group of buttons shares one press, drag and release handler. The observer turns drag
	 * distance into that group's pending offset.
	 */
	private void bindButtons(final Button[] buttons, final Delegs.IntIntObserver observer) {

		final EventHandler<MouseEvent> handlerPress = new EventHandler<MouseEvent>() {

			@Override
			public void handle(final MouseEvent event) {

				final JobPartTiltShift tiltShift = getTiltShift();
				if (null != tiltShift) {
					pressScene.x = event.getSceneX();
					pressScene.y = event.getSceneY();
					final Point2D p2d = controllable.getTiltShiftImg().sceneToLocal(pressScene.x, pressScene.y);
					pressLocal.x = p2d.getX();
					pressLocal.y = p2d.getY();
				}
			}
		};

		final EventHandler<MouseEvent> handlerDrag = new EventHandler<MouseEvent>() {

			@Override
			public void handle(final MouseEvent event) {

				if (null != i2p) {
					JobPartTiltShift tiltShift = null;
					// A drag while the view shows no image is ignored entirely.
					final boolean b = controllable.getTiltShiftImg().imageProperty().isNull().getValue();
					if (!b) {
						tiltShift = getTiltShift();
					} else {
						return;
					}
					if (tiltShift != null) {
						// Deltas are the total displacement since the press, not since the last
						// event, so observers overwrite offsets rather than add to them. For
						// example, a press at sceneX 100 and a drag to 130 gives x = 30.
						observer.invoke((int) (event.getSceneX() - pressScene.x), (int) (event.getSceneY() - pressScene.y));
					}
					updateUi();
				}
			}
		};

		final EventHandler<MouseEvent> handlerRelease = new EventHandler<MouseEvent>() {

			@Override
			public void handle(final MouseEvent event) {

				final JobPartTiltShift tiltShift = getTiltShift();
				if (tiltShift != null) {
					// With dragOffset.x = 50 and a shown width of 500, X moves by 0.1, e.g. from
					// 0.4 to 0.5, then clamps to 0..1.
					final double nx = dragOffset.x / getImageShowingWidth() + tiltShift.getX();
					final double ny = dragOffset.y / getImageShowingHeight() + tiltShift.getY();

					tiltShift.setX(MathTools.clamp(nx, 0, 1));
					tiltShift.setY(MathTools.clamp(ny, 0, 1));

					double ang = tiltShift.getAlpha() + angleOffset;
					// Angles above 180 are reduced in steps of 180, e.g. 200 becomes 20.
					while (ang > 180) {
						ang -= 180;
					}

					tiltShift.setAlpha(ang);
					tiltShift.setSize(MathTools.clamp(tiltShift.getSize() + sizeOffset, 0, 1));
				}
				// Offsets are reset even when no tilt-shift part exists, so the next drag starts
				// from zero.
				dragOffset.x = 0;
				dragOffset.y = 0;
				angleOffset = 0;
				sizeOffset = 0;

				controllable.getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
				updateUi();
			}
		};

		for (final Button btn : buttons) {
			btn.addEventHandler(MouseEvent.MOUSE_PRESSED, handlerPress);
			btn.addEventHandler(MouseEvent.MOUSE_DRAGGED, handlerDrag);
			btn.addEventHandler(MouseEvent.MOUSE_RELEASED, handlerRelease);
		}
	}

	public void initialize() {

		bindButtons(new Button[] { //
				controllable.getBtnTsLeft(), controllable.getBtnTsRight(),//
		}, new Delegs.IntIntObserver() {

			@Override
			public void invoke(final int x, final int y) {
				// Only horizontal motion rotates, at half a degree per pixel, so 40 px gives 20
				// degrees.
				angleOffset = x * .5;
				updateUi();
			}

		});

		bindButtons(new Button[] { //
				controllable.getBtnTsTop(), controllable.getBtnTsBottom() //
		}, new Delegs.IntIntObserver() {

			@Override
			public void invoke(final int x, final int y) {

				final JobPartTiltShift tiltShift = getTiltShift();

				// The magnitude is the drag length as a fraction of the shown width. A drag of (3,
				// 4) is 5 px; on a 500 px image that is 0.01.
				sizeOffset = Math.sqrt(x * x + y * y);
				sizeOffset /= getImageShowingWidth();

				// shrink when the drag moves the handle closer to the center
				double prevDist = Math.sqrt(Math.pow(pressLocal.x - tiltShift.getX() * getImageShowingWidth(), 2) + //
						Math.pow(pressLocal.y - tiltShift.getY() * getImageShowingHeight(), 2));
				// Both distances are measured to the band centre in local pixels, from the press
				// point and from the press point plus the drag.
				double newDist = Math.sqrt(Math.pow(pressLocal.x + x - tiltShift.getX() * getImageShowingWidth(), 2) + //
						Math.pow(pressLocal.y + y - tiltShift.getY() * getImageShowingHeight(), 2));

				if (newDist < prevDist) {
					sizeOffset = -sizeOffset;
				}

				updateUi();
			}

		});

		bindButtons(new Button[] { //
				controllable.getBtnTsCenter() //
		}, new Delegs.IntIntObserver() {

			@Override
			public void invoke(final int x, final int y) {
				dragOffset.x = x;
				dragOffset.y = y;
				updateUi();
			}

		});

	}

	/**
	 * While isUpdatingFilters is set, one call clears it and returns without updating. Otherwise
	 * the mat is cloned, downsized and shown. The finally block releases the clone in every case.
	 */
	public void setImage(final Image2Process i2pc) {

		Mat updateMat = null;
		try {
			if (isUpdatingFilters) {
				isUpdatingFilters = false;
				return;
			}
			this.i2p = i2pc;

			if (!observerAdded) {
				observerAdded = true;
				// The observer reads the i2p field when it fires, not the argument of this first
				// call.
				this.i2p.getJob().observersDataChanged.add(new Delegs.VoidObserver() {

					@Override
					public void invoke() {
						updatePreview(i2p);
					}

				});
			}

			if (controllable.isSetImage()) {

				updateMat = CvTools.clone(this.i2p.getMat());

				updateMat = downsizeMat(updateMat);
				final Image fxImg = FxCvTools.getImage(updateMat);

				getImageView().setImage(fxImg);
			}

		} finally {
			CvTools.release(updateMat);
		}

	}

	public void updatePreview(final Image2Process i2p) {
		try {
			// The cut section is applied before re-rendering. Any exception ends the update
			// without reaching the caller.
			i2p.setCutSection(controllable.getCutSection());
			setImage(i2p);
			updateUi();
		} catch (final Exception e) {
		}
	}

	final void updateUi() {

		final JobPartTiltShift tiltShift = getTiltShift();
		if (null != tiltShift) {

			controllable.getHboxTiltShift1().setRotate(tiltShift.getAlpha() + angleOffset);
			controllable.getHboxTiltShift2().setRotate(tiltShift.getAlpha() + angleOffset);
			controllable.getHboxTiltShift3().setRotate(tiltShift.getAlpha() + angleOffset);

			// X = 0.5 means no shift. On a 400 px image, X = 0.75 gives dx = 100 plus any pending
			// drag.
			final double dx = getImageShowingWidth() * (tiltShift.getX() - .5) + dragOffset.x;
			final double dy = getImageShowingHeight() * (tiltShift.getY() - .5) + dragOffset.y;

			controllable.getHboxTiltShift1().setTranslateX(dx);
			controllable.getHboxTiltShift1().setTranslateY(dy);

			controllable.getHboxTiltShift2().setTranslateX(dx);
			controllable.getHboxTiltShift2().setTranslateY(dy);

			controllable.getHboxTiltShift3().setTranslateX(dx);
			controllable.getHboxTiltShift3().setTranslateY(dy);

			// The display clamps size to 0.01..0.99, while release clamps to 0..1. With size 0.2
			// on a 300 px image, the handles sit 60 px above and below the centre.
			final double height = MathTools.clamp(tiltShift.getSize() + sizeOffset, .01, .99);
			controllable.getBtnTsTop().setTranslateY(-height * getImageShowingHeight());
			controllable.getBtnTsBottom().setTranslateY(height * getImageShowingHeight());
		}

	}

}
