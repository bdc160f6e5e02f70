package np.app.fixflick.control.filterpanels;

import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.IEditor;

import org.op.video.job.CutSection;

/**
 * Everything the tilt-shift drag handles need from their host: the handle buttons, the three band
 * layers they move, the preview image and the editor to refresh.
 */
public interface ITiltShiftControllable {

	/**
	 * The five handle buttons the helper drags over the preview.
	 */
	public Button		getBtnTsBottom();

	public Button		getBtnTsCenter();

	public Button		getBtnTsLeft();

	public Button		getBtnTsRight();

	public Button		getBtnTsTop();

	public CutSection	getCutSection();

	public IEditor		getEditor();

	/**
	 * The three band layers, moved along with the handles.
	 */
	public HBox			getHboxTiltShift1();

	public HBox			getHboxTiltShift2();

	public HBox			getHboxTiltShift3();

	/**
	 * Only written to when isSetImage() returns true.
	 */
	public ImageView	getTiltShiftImg();

	/**
	 * Whether the helper writes its preview image into getTiltShiftImg().
	 */
	public boolean		isSetImage();
}
