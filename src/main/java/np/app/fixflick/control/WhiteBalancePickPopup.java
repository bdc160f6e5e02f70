package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

import org.controlsfx.control.PopOver;
import org.op.opencv.CvTools;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.numbers.MathTools;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * White balance picker (FXML "WhiteBalancePickPopup"), following the mouse over the player: shows
 * the pixels under the cursor, and a click takes them as neutral grey, setting temperature and
 * tint so that they come out grey.
 */
public class WhiteBalancePickPopup implements IImageDataProvider.ImageObserver, IPopOverCloseable {

	/**
	 * Range of the temperature and tint values.
	 */
	private static final int LIMIT = 50;

	@FXML public ImageView fxImgPick;
	@FXML public Pane fxPaneColor;
	@FXML public Label fxLblValues;

	private IImageDataProvider provider = null;
	private JobPartColor jobPart = null;

	/**
	 * Temperature and tint for the pixels seen last.
	 */
	private int pickedTemp = 0, pickedTint = 0;
	private boolean hasPick = false;

	/**
	 * Temperature and tint that make the colour (mean blue, green, red) grey, as the colour filter
	 * scales the channels: blue by 1-t+g/2, green by 1-g, red by 1+t+g/2, with t and g 0.5 per 100.
	 */
	static int[] getTempTint(double b, double g, double r) {
		// With a channel at zero or below there is no grey to solve for, so it returns no change,
		// 0 and 0.
		if (b <= 0 || g <= 0 || r <= 0)
			return new int[] { 0, 0 };
		// h is the harmonic mean of blue and red. Solving blue·(1-t+g/2) = green·(1-g) =
		// red·(1+t+g/2) gives the two lines below. Example: b 100, g 120, r 150 gives h 120, tint
		// 0, temperature -40, and every channel scales to 120.
		double h = 2 * b * r / (b + r);
		double tg = (g - h) / (g + h / 2);
		double tt = (1 + tg / 2) * (b - r) / (b + r);
		// At 0.5 per 100, a factor t becomes the value 200·t, so -0.2 becomes -40.
		return new int[] { (int) Math.round(tt / 0.5 * 100), (int) Math.round(tg / 0.5 * 100) };
	}

	@Override
	public void closePopOver() {
	}

	/**
	 * The click: the values go to the colour part and the picker closes.
	 */
	@Override
	public void confirm() {
		// A click before any pixels were seen changes nothing, but it still closes the picker.
		if (hasPick && jobPart != null) {
			jobPart.setTemp(pickedTemp);
			jobPart.setTint(pickedTint);
		}
		PopOverCreator.closeAllPops();
	}

	@Override
	public PopOver.ArrowLocation getArrowLocation() {
		return PopOver.ArrowLocation.TOP_LEFT;
	}

	@Override
	public Button getCancelButton() {
		return null;
	}

	@Override
	public Button getCloseButton() {
		return null;
	}

	@Override
	public boolean isNoArrow() {
		return true;
	}

	public void setImageDataProvider(IImageDataProvider provider) {
		// The old provider is dropped first so this picker is never observed twice. The new
		// provider must not be null.
		unsetImageDataProvider();
		this.provider = provider;
		provider.addImageDataObserver(this);
	}

	/**
	 * The pixels under the cursor. When the player shows the filtered picture, the present values
	 * are already in it, so the new ones add to them.
	 */
	@Override
	public void setImage(Image image) {
		if (image == null)
			return;
		fxImgPick.setImage(image);
		Mat mat = FxCvTools.getMat(image);
		try {
			Scalar mean = Core.mean(mat);
			int[] tt = getTempTint(mean.val[0], mean.val[1], mean.val[2]);
			// Only a PlayerAnchorPane that previews the filters shows the current values. The new
			// values then add to them.
			boolean filtered = provider instanceof PlayerAnchorPane && ((PlayerAnchorPane) provider).isPreviewFilters;
			// Both the temperature and the tint are clamped to -50..50.
			pickedTemp = MathTools.clamp(tt[0] + (filtered && jobPart != null ? jobPart.getTemp() : 0), -LIMIT, LIMIT);
			pickedTint = MathTools.clamp(tt[1] + (filtered && jobPart != null ? jobPart.getTint() : 0), -LIMIT, LIMIT);
			hasPick = true;
			// The mean is in blue, green, red order, so CSS red is val[2].
			if (fxPaneColor != null)
				fxPaneColor.setStyle(String.format("-fx-background-color: rgb(%d,%d,%d);", (int) mean.val[2], (int) mean.val[1],
						(int) mean.val[0]));
			if (fxLblValues != null)
				fxLblValues.setText(pickedTemp + " / " + pickedTint);
		} finally {
			// Releases the native Mat even when the calculation throws.
			CvTools.release(mat);
		}
	}

	public void setJobPart(JobPartColor jobPart) {
		this.jobPart = jobPart;
	}

	public void unsetImageDataProvider() {
		if (provider != null)
			provider.removeImageDataObserver(this);
		provider = null;
	}

}
