package np.app.fixflick.control;

import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

import np.app.fixflick.control.filterpanels.ICropControllable;

import org.ImageOverlayControl;
import org.op.opencv.CvTools;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.filter.FilterRotate;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.op.tools.numbers.MathTools;

/**
 * Rotate and crop over a preview of the frame: the frame is shown turned (not cropped), the crop
 * rectangle is drawn over it with handles at its corners and sides and a drag button in its
 * middle, and the angle has a slider. Changes go to the host's rotate part.
 */
public class ImageRotateCrop extends ImageOverlayControl {

	/** Smallest crop side, as a fraction of the frame. */
	private static final double MIN_SIDE = 0.05;

	/** The aspect presets offered, "original" first. */
	private static final int[][] ASPECTS = { { 0, 0 }, { 16, 9 }, { 4, 3 }, { 3, 2 }, { 1, 1 }, { 9, 16 }, { 3, 4 } };

	public SliderWithTextField sldtxtRotAngle = null;

	private final ICropControllable host;
	private boolean setSizeToOutputSettings = false;
	private boolean initialized = false;

	/** Set while the controls follow the part, so their listeners do not write back. */
	private boolean updating = false;

	/** The crop being dragged (fractions of the frame), and where the drag began. */
	private Rectangle4d dragRect = null;
	private Rectangle4d pressRect = null;
	private Point2D pressPoint = null;

	private final Rectangle[] shades = new Rectangle[4];
	private final Line[] thirds = new Line[4];

	public ImageRotateCrop(ICropControllable host) {
		this.host = host;
	}

	/**
	 * Moves the rectangle's sides as the handle says (dl, dt, dr, db tell which sides follow the
	 * mouse), keeps it in the frame and, when asked, at the aspect ratio (frame w/h given).
	 */
	static Rectangle4d dragRect(Rectangle4d r, double dx, double dy, boolean dl, boolean dt, boolean dr, boolean db, double aspect,
			double frameAspect) {
		// Work on edges in frame fractions (x1..x2, y1..y2), so each handle moves only its own
		// sides.
		double x1 = r.x, y1 = r.y, x2 = r.x + r.w, y2 = r.y + r.h;
		// The middle button moves the whole rectangle at its size, clamped into the frame. E.g. x
		// 0.5, w 0.4, dx 0.3 gives 0.8, clamped to 0.6.
		if (dl && dt && dr && db) {
			double x = MathTools.clamp(r.x + dx, 0, 1 - r.w), y = MathTools.clamp(r.y + dy, 0, 1 - r.h);
			return new Rectangle4d(x, y, r.w, r.h);
		}
		// A moved side stops at the frame edge and MIN_SIDE short of the opposite side, so no side
		// gets shorter than 5% of the frame.
		if (dl)
			x1 = MathTools.clamp(x1 + dx, 0, x2 - MIN_SIDE);
		if (dr)
			x2 = MathTools.clamp(x2 + dx, x1 + MIN_SIDE, 1);
		if (dt)
			y1 = MathTools.clamp(y1 + dy, 0, y2 - MIN_SIDE);
		if (db)
			y2 = MathTools.clamp(y2 + dy, y1 + MIN_SIDE, 1);
		Rectangle4d n = new Rectangle4d(x1, y1, x2 - x1, y2 - y1);
		if (aspect > 0) {
			// Height (as a fraction) that gives the aspect for the width; a side handle moves one
			// side only, so the other dimension follows it.
			boolean widthLeads = (dl || dr) && !(dt || db) || (dl || dr) && Math.abs(dx) >= Math.abs(dy);
			if (widthLeads) {
				// The aspect is in pixels, so fractions are scaled by frameAspect. E.g. a 16:9
				// frame (1.78), a 1:1 crop and w 0.5 give h 0.89.
				n.h = n.w * frameAspect / aspect;
				// If the height would pass the frame, it is capped at the full height and the
				// width shrinks to match.
				if (n.h > 1) {
					n.h = 1;
					n.w = aspect / frameAspect;
				}
			} else {
				n.w = n.h * aspect / frameAspect;
				if (n.w > 1) {
					n.w = 1;
					n.h = frameAspect / aspect;
				}
			}
			// The side opposite a moved one stays put. With neither side of an axis moved, the
			// rectangle keeps its old centre on that axis.
			if (dl)
				n.x = x2 - n.w;
			else if (!dr)
				n.x = r.x + (r.w - n.w) / 2;
			if (dt)
				n.y = y2 - n.h;
			else if (!db)
				n.y = r.y + (r.h - n.h) / 2;
			// The final clamps keep the rectangle in the frame, even if this shifts an anchored
			// side.
			n.x = MathTools.clamp(n.x, 0, 1 - n.w);
			n.y = MathTools.clamp(n.y, 0, 1 - n.h);
		}
		return n;
	}

	/**
	 * The largest rectangle of the aspect ratio inside r, centred in it.
	 */
	static Rectangle4d fitAspect(Rectangle4d r, double aspect, double frameAspect) {
		// E.g. r 0.8 x 0.6 in a 16:9 frame at 1:1: h would be 1.42 > 0.6, so h is 0.6 and w is
		// 0.34, centred in r.
		double w = r.w, h = w * frameAspect / aspect;
		if (h > r.h) {
			h = r.h;
			w = h * aspect / frameAspect;
		}
		return new Rectangle4d(r.x + (r.w - w) / 2, r.y + (r.h - h) / 2, w, h);
	}

	/**
	 * Crop aspect (w/h) if it is locked, else 0.
	 */
	private double getLockedAspect() {
		JobPartRotate part = host.getIccJobPart();
		// 0 means "no aspect" to dragRect and updateAspectRatio. Non-positive parts also give 0,
		// so nothing divides by zero.
		if (!part.isAspectRatioLocked() || part.getAspectW() <= 0 || part.getAspectH() <= 0)
			return 0;
		return (double) part.getAspectW() / part.getAspectH();
	}

	private double getFrameAspect() {
		double w = getImageShowingWidth(), h = getImageShowingHeight();
		// Before an image is shown the height is 0. Using 1 keeps the aspect formulas finite.
		return h > 0 ? w / h : 1;
	}

	@Override
	protected ImageView getImageView() {
		return host.getRotCropImg();
	}

	/**
	 * Crop rectangle to nothing cropped.
	 */
	public void fxHandleBtnNoCrop() {
		writeCrop(new Rectangle4d(0, 0, 1, 1));
	}

	private void bindHandle(Button b, final boolean dl, final boolean dt, final boolean dr, final boolean db) {
		b.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			// Offsets are measured from the press point against the crop at press time, not step
			// by step, so small moves do not add up errors.
			pressPoint = new Point2D(e.getSceneX(), e.getSceneY());
			pressRect = host.getIccJobPart().getCropRect();
			dragRect = pressRect;
			e.consume();
		});
		b.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			// A drag with no recorded press is ignored.
			if (pressRect == null)
				return;
			double w = getImageShowingWidth(), h = getImageShowingHeight();
			if (w <= 0 || h <= 0)
				return;
			// The mouse offset becomes a fraction of the shown image. E.g. 40 px on an 800 px wide
			// image gives dx 0.05.
			double dx = (e.getSceneX() - pressPoint.getX()) / w, dy = (e.getSceneY() - pressPoint.getY()) / h;
			dragRect = dragRect(pressRect, dx, dy, dl, dt, dr, db, getLockedAspect(), getFrameAspect());
			// During a drag only the overlay changes. The part is written once, on release.
			showCrop(dragRect);
			e.consume();
		});
		b.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
			// A press without a drag leaves dragRect identical to pressRect, so nothing is
			// written.
			if (dragRect != null && dragRect != pressRect)
				writeCrop(dragRect);
			// Clearing pressRect lets updateUiCrop draw from the part again.
			pressRect = null;
			dragRect = null;
			e.consume();
		});
	}

	/**
	 * Wires the handles, the angle slider and the aspect presets; once per control.
	 */
	public void initialize() {
		// Without this guard, handlers, listeners and aspect items would be added a second time.
		if (initialized)
			return;
		initialized = true;
		// The flags tell which sides follow the mouse: left, top, right, bottom.
		bindHandle(host.getBtnCropTL(), true, true, false, false);
		bindHandle(host.getBtnCropT(), false, true, false, false);
		bindHandle(host.getBtnCropTR(), false, true, true, false);
		bindHandle(host.getBtnCropR(), false, false, true, false);
		bindHandle(host.getBtnCropBR(), false, false, true, true);
		bindHandle(host.getBtnCropB(), false, false, false, true);
		bindHandle(host.getBtnCropBL(), true, false, false, true);
		bindHandle(host.getBtnCropL(), true, false, false, false);
		// All four sides follow the mouse, which dragRect treats as a move of the whole rectangle.
		bindHandle(host.getBtnRotCropDrag(), true, true, true, true);

		sldtxtRotAngle = SliderWithTextField.create(1, 1, -180, 180, 0, 0, false, false, false, 1);
		sldtxtRotAngle.setDoubleClickDefaultValue(0);
		sldtxtRotAngle.fxSlider.valueProperty().addListener((o, was, is) -> {
			// While the thumb is dragged nothing is written. The value is applied once, when
			// dragging ends, by the next listener. The updating check stops updateUiAngle from
			// writing back.
			if (updating || sldtxtRotAngle.fxSlider.isValueChanging())
				return;
			applyAngle(is.doubleValue());
		});
		sldtxtRotAngle.fxSlider.valueChangingProperty().addListener((o, was, is) -> {
			if (!is && !updating)
				applyAngle(sldtxtRotAngle.fxSlider.getValue());
		});
		Pane angleBox = host.getHboxSldRotAngle();
		angleBox.getChildren().add(sldtxtRotAngle.fxRoot);
		HBox.setHgrow(sldtxtRotAngle.fxRoot, Priority.ALWAYS);

		ChoiceBox<String> cb = host.getCbAspect();
		for (int[] ar : ASPECTS)
			cb.getItems().add(ar[0] == 0 ? "Original" : ar[0] + ":" + ar[1]);
		cb.getSelectionModel().selectedIndexProperty().addListener((o, was, is) -> {
			int i = is.intValue();
			// The index is -1 when the selection is cleared.
			if (updating || i < 0)
				return;
			JobPartRotate part = host.getIccJobPart();
			if (i == 0)
				part.setOriginalSize();
			else
				part.setAspect(ASPECTS[i][0], ASPECTS[i][1]);
			part.setAspectRatioLocked(true);
			host.getChkLockAspectRatio().setSelected(true);
			host.getTxtAspectW().setText(StringTools.toString(part.getAspectW()));
			host.getTxtAspectH().setText(StringTools.toString(part.getAspectH()));
			updateAspectRatio();
		});

		Pane cover = host.getRotCropPaneCover();
		for (int i = 0; i < shades.length; i++) {
			shades[i] = new Rectangle();
			shades[i].setFill(Color.rgb(0, 0, 0, 0.55));
			shades[i].setMouseTransparent(true);
			cover.getChildren().add(shades[i]);
		}
		initLinesOverlay();
		GridPane inner = host.getRotCropGpInner();
		// The grid is unmanaged so showCrop can place it over the crop by hand. Without
		// pick-on-bounds, only its drawn children take the mouse.
		inner.setManaged(false);
		inner.setPickOnBounds(false);
	}

	private void applyAngle(double angle) {
		JobPartRotate part = host.getIccJobPart();
		// Changes under 0.001 degrees are ignored, which also skips a write when the slider only
		// repeats the part's angle.
		if (Math.abs(part.getAngle() - angle) < 0.001)
			return;
		part.setAngle(angle);
		// Setting an angle switches the rotate part on.
		part.setEnabled(true);
		changed();
		if (i2p != null)
			updatePreview(i2p);
	}

	/**
	 * Thirds lines inside the crop rectangle.
	 */
	public void initLinesOverlay() {
		Pane cover = host.getRotCropPaneCover();
		for (int i = 0; i < thirds.length; i++) {
			// Lines are made once and added again only if missing, so repeated calls do not
			// duplicate them.
			if (thirds[i] == null) {
				thirds[i] = new Line();
				thirds[i].setStroke(Color.rgb(255, 255, 255, 0.6));
				thirds[i].setMouseTransparent(true);
			}
			if (!cover.getChildren().contains(thirds[i]))
				cover.getChildren().add(thirds[i]);
		}
		updateUiCrop();
	}

	/**
	 * Stores whether a crop change also sets the job's output size to the cropped size.
	 */
	public void setSetSizeToOutputSettings(boolean setSizeToOutputSettings) {
		this.setSizeToOutputSettings = setSizeToOutputSettings;
	}

	/**
	 * Draws the rectangle (fractions of the frame) over the preview.
	 */
	private void showCrop(Rectangle4d r) {
		double w = getImageShowingWidth(), h = getImageShowingHeight();
		// Nothing is drawn before the image has a size or before initialize has made the shades.
		if (w <= 0 || h <= 0 || shades[0] == null)
			return;
		double x = r.x * w, y = r.y * h, cw = r.w * w, ch = r.h * h;
		Pane cover = host.getRotCropPaneCover();
		cover.setMinSize(w, h);
		cover.setPrefSize(w, h);
		cover.setMaxSize(w, h);
		// The top and bottom shades span the full width. The left and right shades span only the
		// crop height, so no two shades overlap.
		setRect(shades[0], 0, 0, w, y);
		setRect(shades[1], 0, y + ch, w, h - y - ch);
		setRect(shades[2], 0, y, x, ch);
		setRect(shades[3], x + cw, y, w - x - cw, ch);
		for (int i = 0; i < 2; i++) {
			// Lines sit at 1/3 and 2/3 of the crop. thirds[0..1] are vertical and thirds[2..3] are
			// horizontal.
			double lx = x + cw * (i + 1) / 3, ly = y + ch * (i + 1) / 3;
			setLine(thirds[i], lx, y, lx, y + ch);
			setLine(thirds[i + 2], x, ly, x + cw, ly);
		}
		// At least 1 px, so the grid never gets a zero size.
		host.getRotCropGpInner().resizeRelocate(x, y, Math.max(cw, 1), Math.max(ch, 1));
		java.awt.Rectangle px = host.getIccJobPart().getRotCropRectCoordinates();
		host.getLblRotCropActualSize().setText(StringTools.toSizeString(px.width, px.height));
	}

	private static void setLine(Line l, double x1, double y1, double x2, double y2) {
		if (l == null)
			return;
		l.setStartX(x1);
		l.setStartY(y1);
		l.setEndX(x2);
		l.setEndY(y2);
	}

	private static void setRect(Rectangle r, double x, double y, double w, double h) {
		r.setX(x);
		r.setY(y);
		// Negative sizes are drawn as 0.
		r.setWidth(Math.max(0, w));
		r.setHeight(Math.max(0, h));
	}

	/**
	 * With the aspect ratio locked, the crop is made the largest rectangle of that ratio inside
	 * the present one.
	 */
	public void updateAspectRatio() {
		double aspect = getLockedAspect();
		if (aspect > 0) {
			Rectangle4d r = host.getIccJobPart().getCropRect();
			Rectangle4d n = fitAspect(r, aspect, getFrameAspect());
			// The crop is written only when the fitted size differs by more than 0.001, which
			// avoids a needless write and re-render.
			if (Math.abs(n.w - r.w) > 0.001 || Math.abs(n.h - r.h) > 0.001)
				writeCrop(n);
		}
		updateUiCrop();
	}

	/**
	 * Shows the frame turned but not cropped.
	 */
	public void updatePreview(Image2Process image) {
		if (image == null)
			return;
		Mat view = null;
		// i2p is kept so applyAngle can render the preview again.
		try {
			image.setCutSection(host.getCutSection());
			i2p = image;
			// The turn is done on a clone, so the caller's Mat is left untouched.
			Image2Process turned = new Image2Process(image.getFrameIndex(), 0, CvTools.clone(image.getMat()), image.getJob());
			turned.setCutSection(image.getCutSection());
			FilterRotate rotate = new FilterRotate(host.getIccJobPart());
			// Crop is off here: the preview shows the whole turned frame and the overlay marks the
			// crop.
			rotate.setCrop(false);
			rotate.process(turned);
			view = downsizeMat(turned.getMat());
			getImageView().setImage(FxCvTools.getImage(view));
			updateUiAngle();
			updateUiCrop();
		} catch (Exception e) {
			org.op.tools.app.JavaApplication.log(e);
		} finally {
			// view is released on every path, including after an exception.
			CvTools.release(view);
		}
	}

	/**
	 * Angle slider to the part's angle.
	 */
	public void updateUiAngle() {
		if (sldtxtRotAngle == null)
			return;
		// While updating is set, the slider listener does not write the angle back.
		updating = true;
		try {
			sldtxtRotAngle.set(host.getIccJobPart().getAngle());
		} finally {
			updating = false;
		}
	}

	/**
	 * Crop rectangle, handles and size to the part's crop.
	 */
	public void updateUiCrop() {
		// While a handle is pressed the overlay shows the drag, so drawing from the part waits
		// until release. Drawing runs on the FX thread.
		if (pressRect == null)
			FxTools.runInFx(() -> showCrop(host.getIccJobPart().getCropRect()));
	}

	private void changed() {
		JobPartRotate part = host.getIccJobPart();
		// The output size follows the crop only when this option is on and both the adjusted size
		// and the job model exist.
		if (setSizeToOutputSettings && part.getAdjustedSize() != null && host.getJobModel() != null)
			host.getJobModel().getOutputSettings().setOutSize(part.getAdjustedSize());
		host.updateUi();
		if (host.getEditor() != null)
			host.getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
	}

	private void writeCrop(Rectangle4d r) {
		JobPartRotate part = host.getIccJobPart();
		part.setCropRect(r);
		part.setEnabled(true);
		changed();
		updateUiCrop();
	}

}
