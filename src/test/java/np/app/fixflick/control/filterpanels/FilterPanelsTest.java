package np.app.fixflick.control.filterpanels;

import static org.junit.jupiter.api.Assertions.*;
import static org.op.TestMedia.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import np.app.fixflick.control.FiltersPanel;
import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.PhotoEditor;
import np.app.fixflick.control.VideoEditor;
import np.app.fixflick.usercalib.UserCameras;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.analyzer.MinMax;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.JobXml;
import org.op.video.storedimages.StoredImage;
import org.op.video.storedimages.StoredImageLibrary;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * The filter panels of the full video editor, as the editor builds them: each control changes its job part (read
 * through the job's XML) and the preview frame.
 */
public class FilterPanelsTest {

	/**
	 * One editor and one job serve every test in the class. resetParts puts the job's parts back
	 * before each test, so no test depends on another's settings.
	 */
	static Job job;
	static VideoEditor ed;
	static FiltersPanel fp;

	/** A 320x240 test video with a warm grey box (100x80) at the top left, and a tone. */
	public static String media() {
		// The warm box is what the white-balance test measures. -shortest ends the output with the
		// shorter of the two 2 s inputs.
		return make("panels.mp4", Arrays.asList("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2", "-f", "lavfi", "-i",
				"sine=duration=2", "-vf", "drawbox=x=0:y=0:w=100:h=80:color=0x9a8070:t=fill", "-pix_fmt", "yuv420p", "-shortest"));
	}

	/** Shows the editor of the FXML view on a new job of the file, in a window of its own. */
	public static <T extends IEditor> T open(String view, String file) throws Exception {
		startApp();
		T e = fx(() -> {
			FxRootControl<T> rc = FxTools.load(AppFace.get().getFxml(view));
			Stage st = new Stage();
			st.setScene(new Scene((Parent) rc.root, 1200, 850));
			st.show();
			// No store is passed here, unlike JobPersistorTest.
			rc.controller.setJob(JobFactory.getJob(file, null));
			return rc.controller;
		});
		// Returns only once a first frame is in the view, since hash and boxColour read that
		// image.
		waitFor(() -> e.getPlayer().getImageView().getImage() != null);
		return e;
	}

	@BeforeAll
	static void openEditor() throws Exception {
		startApp();
		StoredImageLibrary lib = StoredImageLibrary.getInstance();
		// The watermark test selects the first stored watermark, so one is added only when the
		// library has none. Later runs don't add another.
		if (lib.getImages(StoredImage.TYPE_WATERMARK).isEmpty()) lib.addNew(new File(image("logo.png", "64x48")), StoredImage.TYPE_WATERMARK);
		ed = open("VideoEditor", media());
		job = ed.getJob();
		fp = ed.getFiltersPanel();
	}

	@AfterAll
	static void closeEditor() {
		close(ed);
	}

	public static void close(IEditor e) {
		run(() -> {
			e.getPlayer().getImageView().getScene().getWindow().hide();
			e.dispose();
		});
	}

	@BeforeEach
	void resetParts() {
		run(() -> {
			// The order matters: parts first, then the panel from the job, then the preview. Each
			// test then starts from the same settings with a preview that matches them.
			job.getJobParts().reset();
			fp.updateUiFromJob();
			ed.updateFilterCacheAndShowCurrentFrame();
		});
	}

	public static void run(Runnable r) {
		fx(() -> {
			r.run();
			return null;
		});
	}

	public static void waitFor(Callable<Boolean> c) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about 10 s. It then asserts once more, so a timeout
		// fails on the condition's last value.
		for (int i = 0; i < 200 && !fx(c); i++) Thread.sleep(50);
		assertTrue(fx(c));
	}

	/**
	 * The value of a child (or with null, the enabled flag) of a part in the job's XML: the job's own part, or with
	 * "section " before its name, the first cut section's.
	 */
	public static String val(Job j, String part, String child) {
		// This is a text search in the serialised XML. It takes the first matching tag after the
		// cut point.
		String x = fx(() -> new JobXml().getXml(j));
		// The 9 is the length of "<section>", so the search starts inside the first section.
		if (part.startsWith("section ")) x = x.substring(x.indexOf("<section>") + 9);
		part = part.replace("section ", "");
		// A part written with attributes is found by "<part " and otherwise by "<part>". With
		// child null a space is always used, because the flag is read from an attribute.
		x = x.substring(x.indexOf("<" + part + (child == null || x.contains("<" + part + " ") ? " " : ">")));
		// Returns the first quoted attribute value of the part's tag as its enabled flag.
		if (child == null) return x.substring(x.indexOf('"') + 1, x.indexOf('"', x.indexOf('"') + 1));
		// The 2 skips the "<" and ">" around the child's name.
		x = x.substring(x.indexOf("<" + child + ">") + child.length() + 2);
		return x.substring(0, x.indexOf("</" + child + ">"));
	}

	static long hash(IEditor e) {
		return fx(() -> {
			Image img = e.getPlayer().getImageView().getImage();
			// Seeding with the width makes images of different widths differ. Only every third
			// pixel in each direction is read, so a change that falls only between samples goes
			// unseen. The long may overflow, which is fine for a value that is only compared.
			long h = (long) img.getWidth();
			PixelReader pr = img.getPixelReader();
			for (int y = 0; y < img.getHeight(); y += 3)
				for (int x = 0; x < img.getWidth(); x += 3) h = h * 31 + pr.getArgb(x, y);
			return h;
		});
	}

	/** Once the preview has settled, runs the change on the FX thread and waits until the preview shows another picture. */
	public static void previewChanges(IEditor e, Runnable change) throws InterruptedException {
		long before = hash(e);
		// Waits up to 20 x 400 ms for two equal hashes in a row, so a render still running from an
		// earlier change isn't taken as this change's effect.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(400);
			// The old value is read before the assignment. The loop stops when two reads 400 ms
			// apart match, and before is left holding the latest hash.
			if (before == (before = hash(e))) break;
		}
		run(change);
		// Waits up to 100 x 50 ms, about 5 s, for the picture to differ.
		for (int i = 0; i < 100 && hash(e) == before; i++) Thread.sleep(50);
		assertNotEquals(before, hash(e), "preview unchanged");
	}

	public static Slider slider(Parent p) {
		// lookup gives the first node with the class, so each panel part passed here must hold a
		// single slider.
		return (Slider) p.lookup(".slider");
	}

	static MouseEvent mouse(EventType<MouseEvent> t, double x, double y) {
		// The primary button counts as held for press, drag and click, but not for release or
		// move. Scene and screen coordinates are the same, stillSincePress is true, and there is
		// no pick result.
		return new MouseEvent(t, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, t != MouseEvent.MOUSE_RELEASED
				&& t != MouseEvent.MOUSE_MOVED, false, false, false, false, true, null);
	}

	/** Presses the node at its centre, drags it by dx, dy and releases it (on the FX thread). */
	public static void drag(Node n, double dx, double dy) {
		// Scene coordinates, so the press lands where the handle is drawn in the window.
		Bounds b = n.localToScene(n.getBoundsInLocal());
		double x = b.getCenterX(), y = b.getCenterY();
		Event.fireEvent(n, mouse(MouseEvent.MOUSE_PRESSED, x, y));
		// A halfway step comes before the end point, so the drag arrives as two moves.
		Event.fireEvent(n, mouse(MouseEvent.MOUSE_DRAGGED, x + dx / 2, y + dy / 2));
		Event.fireEvent(n, mouse(MouseEvent.MOUSE_DRAGGED, x + dx, y + dy));
		Event.fireEvent(n, mouse(MouseEvent.MOUSE_RELEASED, x + dx, y + dy));
	}

	/** Mean blue, green, red of the preview inside the grey box. */
	static double[] boxColour() {
		return fx(() -> {
			Image img = ed.getPlayer().getImageView().getImage();
			double[] m = new double[3];
			int n = 0;
			// The box covers x 0-100 of 320 (31%) and y 0-80 of 240 (33%). Sampling 5%-26% by
			// 5%-28% keeps a margin inside it: at 320x240 that is x 16-83 and y 12-67.
			for (int y = (int) (img.getHeight() * 0.05); y < img.getHeight() * 0.28; y++)
				for (int x = (int) (img.getWidth() * 0.05); x < img.getWidth() * 0.26; x++, n++) {
					int c = img.getPixelReader().getArgb(x, y);
					// ARGB keeps blue in the low byte, so m holds blue, green and red in that
					// order.
					m[0] += c & 255;
					m[1] += (c >> 8) & 255;
					m[2] += (c >> 16) & 255;
				}
			for (int i = 0; i < 3; i++) m[i] /= n;
			return m;
		});
	}

	/**
	 * Vignette and a tint, then the white-balance pick: a click in the warm box sets temperature and tint (sliders and
	 * job) that make it grey; the white-balance reset sets both to 0.
	 */
	@Test
	void colourAndWhiteBalancePick() throws Exception {
		FilterPanelBasicColor c = fp.fpColor;
		previewChanges(ed, () -> {
			c.fxChkFix.setSelected(true);
			slider(((FilterPanelColor) c).fxHbVignette).setValue(60);
			c.sldtxtTint.set(30);
		});
		assertEquals("true", val(job, "jpColor", null));
		assertEquals("60", val(job, "jpColor", "vignette"));
		assertEquals("30", val(job, "jpColor", "tint"));

		double[] warm = boxColour();
		// Before the pick the box must be clearly warm, with red over blue by more than 25.
		// Otherwise the grey check afterwards would prove nothing.
		assertTrue(warm[2] - warm[0] > 25, Arrays.toString(warm));
		run(fp.fpColor::fxHandleBtnWbPicker);
		ImageView iv = fx(() -> ed.getPlayer().getImageView());
		// The move puts the pointer at 15% across and down the view, inside the box. The click
		// below carries 0,0, so the pick point depends on this move.
		run(() -> {
			Bounds b = iv.localToScene(iv.getBoundsInLocal());
			Event.fireEvent(iv, mouse(MouseEvent.MOUSE_MOVED, b.getMinX() + b.getWidth() * 0.15, b.getMinY() + b.getHeight() * 0.15));
		});
		previewChanges(ed, () -> Event.fireEvent(iv, mouse(MouseEvent.MOUSE_CLICKED, 0, 0)));
		List<String> wb = List.of(val(job, "jpColor", "temp"), val(job, "jpColor", "tint"));
		assertNotEquals("0", wb.get(0));
		// The pick must replace the tint of 30 set above.
		assertNotEquals("30", wb.get(1));
		assertEquals(wb, fx(() -> List.of(c.sldtxtTemp.intVal() + "", c.sldtxtTint.intVal() + "")));
		double[] grey = boxColour();
		// Grey means red and blue within 8 of each other, and green within 8 of their mean.
		assertTrue(Math.abs(grey[2] - grey[0]) < 8 && Math.abs(grey[1] - (grey[0] + grey[2]) / 2) < 8, Arrays.toString(grey));

		previewChanges(ed, c::fxHandleBtnResetWb);
		assertEquals(List.of("0", "0"), List.of(val(job, "jpColor", "temp"), val(job, "jpColor", "tint")));
		assertEquals(List.of(0, 0), fx(() -> List.of(c.sldtxtTemp.intVal(), c.sldtxtTint.intVal())));
	}

	/** After the analysis of a dim video, Auto levels puts the histogram's three levels in the job; unticked, the neutral ones. */
	@Test
	void autoLevels() throws Exception {
		VideoEditor ve = open("VideoEditor", make("dim.mp4", Arrays.asList("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2",
				"-vf", "eq=contrast=0.5", "-pix_fmt", "yuv420p")));
		Job j = ve.getJob();
		FilterPanelColor c = (FilterPanelColor) ve.getFiltersPanel().fpColor;
		run(() -> ve.getFiltersPanel().analyzeVideo(true, true));
		// The histogram image appears when the analysis is done, so the min and max read next are
		// filled in.
		waitFor(() -> c.fxColorImgHistogram.getImage() != null);
		MinMax mm = j.getAnalysisData().getHistogramMinMax();
		previewChanges(ve, () -> {
			c.fxChkFix.setSelected(true);
			c.fxColorChkAuto.setSelected(true);
		});
		List<String> levels = List.of("levelsLow", "levelsMid", "levelsHigh");
		assertEquals(List.of(mm.min + "", mm.mid + "", mm.max + ""), levels.stream().map(l -> val(j, "jpColor", l)).toList());
		run(() -> c.fxColorChkAuto.setSelected(false));
		// Unticked, the levels go back to the neutral 0, 0.5 and 1.
		assertEquals(List.of("0.0", "0.5", "1.0"), levels.stream().map(l -> val(j, "jpColor", l)).toList());
		close(ve);
	}

	/** On a photo (whose editor drops the video-only panels): an effect from the grid, then a blend mode. */
	@Test
	void effectOnPhoto() throws Exception {
		PhotoEditor pe = open("PhotoEditor", image("panels.png", "320x240"));
		FiltersPanel pf = pe.getFiltersPanel();
		// The speed panel is video-only, so the photo editor must not list it.
		assertFalse(fx(() -> pf.fxVboxFilters.getChildren().contains(pf.fpSpeed.fxTpRoot)));
		// The grid's second toggle. Its text is what the job stores as the effect.
		ToggleButton second = fx(() -> (ToggleButton) pf.fpEffect.fxApContainerEffects.lookupAll(".toggle-button").toArray()[1]);
		previewChanges(pe, () -> {
			pf.fpEffect.fxChkFix.setSelected(true);
			second.fire();
		});
		assertEquals(second.getText(), val(pe.getJob(), "jpEffect", "effect"));
		previewChanges(pe, () -> pf.fpEffect.fxCbBlendMode.getSelectionModel().select(2));
		assertEquals("2", val(pe.getJob(), "jpEffect", "blend"));
		close(pe);
	}

	/** A built-in camera and strength; then a profile made in the calibration dialog is listed after the library is read again. */
	@Test
	void fisheyeAndCameraProfile() throws Exception {
		FilterPanelFishEye fe = fp.fpFisheye;
		previewChanges(ed, () -> {
			fe.fxChkFix.setSelected(true);
			fe.fxFisheyeCbCamera.getSelectionModel().select("Generic Fisheye 170°");
			slider(fe.fxHbCamStrength).setValue(0.6);
		});
		assertEquals("Generic Fisheye 170°", val(job, "jpFisheye", "camera"));
		assertEquals("0.6", val(job, "jpFisheye", "strength"));

		List<String> boards = new ArrayList<>();
		for (int i = 0; i < 3; i++) boards.add(chessboard(i));
		String title = JavaApplication.getLabel("ccreatecamprof");
		run(fe::fxHandleBtnCamera);
		Stage st = window(title);
		run(() -> {
			Scene sc = st.getScene();
			((ListView<String>) sc.lookup("#fxLstImages")).getItems().setAll(boards);
			((TextField) sc.lookup("#fxTxtMake")).setText("T9");
			((TextField) sc.lookup("#fxTxtModel")).setText("Board " + System.nanoTime());
			((Button) sc.lookup("#fxBtnCreate")).fire();
		});
		// Read before the dialog closes. The nanoTime suffix gives a new model on each run, so a
		// profile from an earlier run can't match.
		String model = fx(() -> ((TextField) st.getScene().lookup("#fxTxtModel")).getText());
		waitFor(() -> !st.isShowing());
		// The create dialog closes and a message with the same title follows, which needs OK.
		press(window(title), ButtonType.OK);

		// The user cameras are emptied first and then reloaded from what UserCameras stored. The
		// new profile can only be listed if it was saved.
		CameraLibrary.getInstance().setCamsUser(new ArrayList<>());
		CameraLibrary.getInstance().setCamsUser(new UserCameras().loadCameras());
		// Setting the model again makes the panel's camera list come from the reloaded library.
		run(() -> fe.setModel(job, job.getJobParts()));
		// Listed as make, a space, then model.
		run(() -> fe.fxFisheyeCbCamera.getSelectionModel().select("T9 " + model));
		assertEquals("T9 " + model, val(job, "jpFisheye", "camera"));
	}

	/** Writes a photo of a 10x7 chessboard, seen from a slightly different angle each time. */
	static String chessboard(int view) {
		Mat board = new Mat(360, 480, CvType.CV_8UC3, Scalar.all(255));
		// Squares are 30 px in a 10 by 7 grid from 90,75. The board spans 90-389 by 75-284 of the
		// 480x360 image, leaving a white margin.
		for (int r = 0; r < 7; r++)
			for (int c = 0; c < 10; c++)
				if ((r + c) % 2 == 0) Imgproc.rectangle(board, new Point(90 + c * 30, 75 + r * 30), new Point(119 + c * 30, 104 + r * 30), Scalar.all(0), -1);
		// View 0 maps each corner to itself. Higher views move three corners in by multiples of
		// the view number; for example, view 2 moves the top left to 30,0.
		Mat warp = Imgproc.getPerspectiveTransform(new MatOfPoint2f(new Point(0, 0), new Point(480, 0), new Point(480, 360), new Point(0, 360)),
				new MatOfPoint2f(new Point(view * 15, 0), new Point(480 - view * 10, view * 12), new Point(480, 360), new Point(view * 8, 360 - view * 10)));
		// Parts left uncovered by the warp are filled white, like the background.
		Imgproc.warpPerspective(board, board, warp, board.size(), Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, Scalar.all(255));
		String f = new File(DIR, "board" + view + ".png").getAbsolutePath();
		Imgcodecs.imwrite(f, board);
		return f;
	}

	/** A flip and an angle, then a drag of the top-left crop handle. */
	@Test
	void rotateAndCropDrag() throws Exception {
		FilterPanelRotateCrop rc = fp.fpRotate;
		previewChanges(ed, () -> {
			rc.fxChkFix.setSelected(true);
			rc.fxRotChkFlipH.setSelected(true);
			rc.getRotCropControl().sldtxtRotAngle.fxSlider.setValue(10);
		});
		assertEquals("true", val(job, "jpRotate", "flipH"));
		assertEquals("10.0", val(job, "jpRotate", "angle"));
		// x and y are fractions of the frame. The 40 by 30 drag must come out near 0.1 of each,
		// within 0.02.
		previewChanges(ed, () -> drag(rc.fxBtnCropTL, 40, 30));
		assertEquals(0.1, Double.parseDouble(val(job, "jpRotate", "x")), 0.02);
		assertEquals(0.1, Double.parseDouble(val(job, "jpRotate", "y")), 0.02);
	}

	/** Drags of the tilt-shift band: its centre moves it, a side handle turns it. */
	@Test
	void tiltShiftDrags() throws Exception {
		FilterPanelTiltShift ts = fp.fpTiltShift;
		previewChanges(ed, () -> {
			ts.fxChkFix.setSelected(true);
			drag(ts.fxBtnTsCenter, 40, 30);
		});
		assertEquals("true", val(job, "jpTiltShift", null));
		// The band is moved right and down from the centre, so both fractions pass 0.55.
		assertTrue(Double.parseDouble(val(job, "jpTiltShift", "x")) > 0.55 && Double.parseDouble(val(job, "jpTiltShift", "y")) > 0.55);
		double alpha = Double.parseDouble(val(job, "jpTiltShift", "alpha"));
		previewChanges(ed, () -> drag(ts.fxBtnTsRight, 30, 0));
		// A 30 px drag of the right handle must change alpha by exactly 15.
		assertEquals(alpha + 15, Double.parseDouble(val(job, "jpTiltShift", "alpha")));
	}

	/** A new text opens its popover, whose edits go to the text in the job and the frame. */
	@Test
	void textAndPopoverEdit() throws Exception {
		previewChanges(ed, () -> {
			fp.fpText.fxChkFix.setSelected(true);
			fp.fpText.fxHandleBtnTextAdd();
		});
		assertEquals(JavaApplication.getLabel("newtext"), val(job, "textpiece", "text"));
		// The popover is the showing popup window that holds the text field.
		Scene pop = fx(() -> Window.getWindows().stream().filter(w -> w instanceof PopupWindow && w.isShowing()
				&& w.getScene().lookup("#fxTxtText") != null).findFirst().get().getScene());
		previewChanges(ed, () -> {
			((TextArea) pop.lookup("#fxTxtText")).setText("Hello T9");
			((ToggleButton) pop.lookup("#fxTbTL")).fire();
		});
		assertEquals("Hello T9", val(job, "textpiece", "text"));
		assertEquals("0", val(job, "textpiece", "halign"));
		assertEquals("3", val(job, "textpiece", "valign"));
		// Closes the popover so it can't catch input in later tests.
		run(fp::closeOpenPops);
	}

	/** A stored image as watermark, then its place. */
	@Test
	void watermark() throws Exception {
		FilterPanelWatermark wm = fp.fpWatermark;
		previewChanges(ed, () -> {
			wm.fxChkFix.setSelected(true);
			wm.fxCbWatermark.getSelectionModel().select(0);
		});
		assertNotEquals("-1", val(job, "watermark", "id"));
		previewChanges(ed, wm.fxTbTL::fire);
		assertEquals("0", val(job, "watermark", "halign"));
		assertEquals("3", val(job, "watermark", "valign"));
	}

	/** Output size (the height and the expected file size follow), mute, and the artist committed by Enter. */
	@Test
	void outputAndMeta() throws Exception {
		OutPanelOutput out = fp.opOutput;
		// Read before the change, to show the estimate is worked out again.
		String size = fx(out.fxLbExpectedSize::getText);
		run(() -> {
			out.fxTxtWidth.setText("160");
			out.fxAudioChkMute.setSelected(true);
			fp.fpMeta.fxChkFix.setSelected(true);
			fp.fpMeta.fxTxtMetaArtist.setText("Ann T9");
			// The artist is only committed on Enter's key release, so setText alone would leave
			// the job unchanged.
			Event.fireEvent(fp.fpMeta.fxTxtMetaArtist, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
		});
		assertEquals("160", val(job, "output", "width"));
		// A width of 160 out of 320 keeps 4:3, so the height follows as 120.
		assertEquals("120", val(job, "output", "height"));
		assertEquals("true", val(job, "output", "remaudio"));
		assertEquals("Ann T9", val(job, "output", "metaartist"));
		assertNotEquals(size, fx(out.fxLbExpectedSize::getText));
	}

	/** Sharpness, noise, rounded corners, shake, flicker and speed each write their part; all but the last two show in the frame. */
	@Test
	void otherFilters() throws Exception {
		previewChanges(ed, () -> {
			fp.fpSharpness.fxChkFix.setSelected(true);
			slider(fp.fpSharpness.fxHbSharpness).setValue(2.5);
		});
		previewChanges(ed, () -> {
			fp.fpNoise.fxChkFix.setSelected(true);
			slider(fp.fpNoise.fxHbNoise).setValue(8);
		});
		previewChanges(ed, () -> {
			fp.fpRounded.fxChkFix.setSelected(true);
			slider(fp.fpRounded.fxHbRadius).setValue(0.3);
		});
		previewChanges(ed, () -> {
			fp.fpShake.fxChkFix.setSelected(true);
			slider(fp.fpShake.fxHbShakeStrength).setValue(0.3);
		});
		// Flicker and speed don't change a single frame, so they are set without waiting on the
		// preview.
		run(() -> {
			fp.fpFlicker.fxChkFix.setSelected(true);
			slider(fp.fpFlicker.fxHbFlickerWindow).setValue(7);
			fp.fpSpeed.fxChkFix.setSelected(true);
			slider(fp.fpSpeed.fxHbSpeed).setValue(2);
		});
		assertEquals("2.5", val(job, "jpSharpen", "strength"));
		assertEquals("8.0", val(job, "jpNoise", "strength"));
		assertEquals("0.3", val(job, "jpRoundedCorners", "radius"));
		assertEquals("0.3", val(job, "jpShake", "strength"));
		assertEquals("7", val(job, "jpFlicker", "window"));
		assertEquals("2.0", val(job, "jpSpeed", "speed"));
		for (String part : new String[] { "jpSharpen", "jpNoise", "jpRoundedCorners", "jpShake", "jpFlicker", "jpSpeed" })
			assertEquals("true", val(job, part, null), part);
	}
}
