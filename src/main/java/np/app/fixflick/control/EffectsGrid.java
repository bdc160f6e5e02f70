package np.app.fixflick.control;

import java.util.HashMap;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import org.op.opencv.CvTools;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.effects.ImageBlending;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Grid of the effects, each shown as a thumbnail of the job with the effect; one can be selected.
 * Also holds the blend mode the effect is laid over the picture with.
 */
public class EffectsGrid {

	public final StringProperty selectedEffect = new SimpleStringProperty(null);
	public final IntegerProperty selectedBlendMode = new SimpleIntegerProperty(ImageBlending.NORMAL);

	private Pane container;
	private final int thumbWidth;
	private final int columns;

	private final ToggleGroup group = new ToggleGroup();
	private final HashMap<String, ToggleButton> buttons = new HashMap<String, ToggleButton>();

	/**
	 * Set while the selection follows the property, so the toggle listener does not write back.
	 */
	private boolean selecting = false;

	/**
	 * @param container where the grid goes (or null, to give it with createEffectsGrid)
	 * @param thumbWidth width of a thumbnail, -1 for the job's thumbnail width
	 * @param columns thumbnails in a row
	 */
	public EffectsGrid(Pane container, int thumbWidth, int columns) {
		this.container = container;
		this.thumbWidth = thumbWidth;
		this.columns = columns;
		// Clicks write the toggle's effect name to the property, unless select is driving the
		// toggles.
		group.selectedToggleProperty().addListener((o, was, is) -> {
			if (!selecting)
				selectedEffect.set(is == null ? null : (String) is.getUserData());
		});
		// A property change moves the toggles. Property listeners only fire on a real change, so
		// this cannot loop.
		selectedEffect.addListener((o, was, is) -> select(is));
	}

	/**
	 * Builds the grid of the effects for the job into the container.
	 */
	public void createEffectsGrid(Job job, AnchorPane container) {
		if (container != null)
			this.container = container;
		// Old buttons are dropped, since the grid is rebuilt for each job.
		buttons.clear();
		group.getToggles().clear();
		GridPane grid = new GridPane();
		grid.setHgap(4);
		grid.setVgap(4);
		List<String> names = new EffectsLibrary().getEffectNames();
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			ToggleButton tb = new ToggleButton(name);
			tb.setUserData(name);
			tb.setToggleGroup(group);
			tb.setContentDisplay(ContentDisplay.TOP);
			tb.setAlignment(Pos.CENTER);
			tb.setGraphic(new ImageView());
			buttons.put(name, tb);
			// Row-major layout, e.g. with 3 columns index 4 goes to column 1, row 1.
			grid.add(tb, i % columns, i / columns);
			setThumbnail(tb, job.getThumbnailEffect(name));
		}
		// setAll replaces any earlier grid in the container.
		this.container.getChildren().setAll(grid);
		AnchorPane.setTopAnchor(grid, 0.0);
		AnchorPane.setLeftAnchor(grid, 0.0);
		// The current selection is applied again to the new buttons. A name with no button leaves
		// no button selected.
		select(selectedEffect.get());
	}

	/**
	 * Offers the blend modes in the box, kept in step with selectedBlendMode.
	 */
	public void initBlendChoiceBox(ChoiceBox<String> cb) {
		cb.getItems().setAll(ImageBlending.MODES);
		// A negative mode shows the first entry.
		cb.getSelectionModel().select(Math.max(0, selectedBlendMode.get()));
		cb.getSelectionModel().selectedIndexProperty().addListener((o, was, is) -> {
			// An index of -1 (selection cleared) is ignored, so the mode stays.
			if (is.intValue() >= 0)
				selectedBlendMode.set(is.intValue());
		});
		// The box and the property follow each other. Setting an equal value fires no change, so
		// this cannot loop.
		selectedBlendMode.addListener((o, was, is) -> cb.getSelectionModel().select(is.intValue()));
	}

	/**
	 * Selects the effect (none for null or an unknown name).
	 */
	public void select(String effectName) {
		selecting = true;
		try {
			ToggleButton tb = effectName == null ? null : buttons.get(effectName);
			if (tb == null)
				group.selectToggle(null);
			else
				tb.setSelected(true);
		} finally {
			selecting = false;
		}
		// Called from the listener at construction with the new value, this is equal and does
		// nothing. Called directly, it brings the property in line.
		if (!java.util.Objects.equals(selectedEffect.get(), effectName))
			selectedEffect.set(effectName);
	}

	public IntegerProperty selectedBlendModeProperty() {
		return selectedBlendMode;
	}

	public StringProperty selectedEffectProperty() {
		return selectedEffect;
	}

	private void setThumbnail(ToggleButton tb, Mat mat) {
		if (mat == null)
			return;
		// A thumbWidth of 0 or less means half of Job.THUMB_WIDTH. The picture is fitted into a w
		// by w square.
		int w = thumbWidth > 0 ? thumbWidth : Job.THUMB_WIDTH / 2;
		Size size = CvTools.fitIn(mat.width(), mat.height(), w, w);
		Mat small = CvTools.resize(mat, size);
		Image img = FxCvTools.getImage(small);
		CvTools.release(small);
		((ImageView) tb.getGraphic()).setImage(img);
	}

	/**
	 * Renders the effect thumbnails again from the given frame (e.g. the player's).
	 */
	public void updatePreview(Job job, Mat frame) {
		if (frame == null)
			return;
		int w = thumbWidth > 0 ? thumbWidth : Job.THUMB_WIDTH / 2;
		Size size = CvTools.fitIn(frame.width(), frame.height(), w, w);
		final Mat small = CvTools.resize(frame, size);
		EffectsLibrary lib = new EffectsLibrary();
		for (final String name : buttons.keySet()) {
			// Each effect filters its own copy of the small frame, so the effects do not stack.
			Mat m = CvTools.clone(small);
			lib.getEffect(name).filter(m, 1.0);
			final Image img = FxCvTools.getImage(m);
			CvTools.release(m);
			final ToggleButton tb = buttons.get(name);
			// Image views are only changed on the FX thread, so this method may be called from a
			// worker.
			FxTools.runInFx(() -> ((ImageView) tb.getGraphic()).setImage(img));
		}
		CvTools.release(small);
	}

}
