package np.app.lqdlite.control;

import static np.app.fixflick.control.filterpanels.FilterPanelsTest.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.op.TestMedia.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.FiltersPanelBase;
import np.app.fixflick.control.PhotoPreview;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.lite.RootSceneLite;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.video.job.DefaultExportSettingsStore;
import org.op.video.job.JobFactory;
import org.op.video.job.OutputSettings;
import org.opencv.core.Mat;

/**
 * A photo in the edit-mode editions whose filters work on stills (effects, fisheye): RootPane shows it in the lite
 * photo editor; the export takes the Settings dialog's default export (artist, photo format).
 */
class PhotoEditorLiteTest {

	/**
	 * Saved so restore can put it back, because opening an edition may change it.
	 */
	static final String COLORPANEL = FiltersPanelBase.COLORPANEL_FXML;

	@TempDir
	Path dir;
	Stage st;
	RootPane rp;
	PhotoEditorLite ed;
	PhotoPreview pp;

	/** Shows the edition's RootPane (RootPaneTest's seam) in a window of its own with a fresh copy of a 400x300 photo. */
	void open(String edition) throws Exception {
		startApp();
		String src = Files.copy(Path.of(image("t10-photo.jpg", "400x300")), dir.resolve("photo.jpg")).toString();
		rp = fx(() -> {
			FXMLLoader l = new FXMLLoader(RootPane.class.getResource(AppFace.get().getFxml("RootPane")), FxTools.labels);
			// the save dialog (native) answers the name it offers, in dir
			l.setControllerFactory(c -> RootPaneTest.EditionApp.build(edition, () -> new RootPane() {
				@Override
				protected String getOutFile() {
					// Only the name of the default out file is kept, so every export lands in the
					// temp dir.
					return dir.resolve(new File(getDefaultOutFile()).getName()).toString();
				}
			}));
			st = new Stage();
			st.setScene(new Scene((Parent) l.load(), 1100, 760));
			st.show();
			RootPane r = l.getController();
			// The RootPane uses the app's main scene as its root scene, though it is shown in a
			// stage of its own.
			r.setRootScene((RootSceneLite) FxApp.getApp().getMainStage().getScene());
			r.setJobs(List.of(JobFactory.getJob(src, JobPersistor.getInstance())));
			return r;
		});
		ed = (PhotoEditorLite) rp.getActiveEditor();
		pp = (PhotoPreview) ed.getPlayer();
		waitFor(() -> pp.fxImgPhoto.getImage() != null);
	}

	@AfterEach
	void close() {
		// Reset after every test, so a default export setting from one test can't carry into the
		// next.
		DefaultExportSettingsStore.getInstance().setOption(3, false);
		DefaultExportSettingsStore.getInstance().setOption(7, false);
		// ed is still null if open was never called or failed, and then there is no window to
		// hide.
		if (ed != null) run(() -> {
			st.hide();
			ed.dispose();
		});
	}

	@AfterAll
	static void restore() {
		FiltersPanelBase.COLORPANEL_FXML = COLORPANEL;
	}

	/** Fit and 100% only (no fill, no 200%): fit fills the view, 100% shows the photo's pixels. */
	@Test
	void photoOpensWithFitAnd100PercentZoom() throws Exception {
		open("effects");
		// A null parent means the control is removed from the scene, not just hidden.
		assertNull(fx(pp.fxRbFill::getParent));
		assertNull(fx(pp.fxRb200::getParent));
		// Fit makes the 400 px photo wider than 600 in the 1100 px window.
		waitFor(() -> pp.fxImgPhoto.getBoundsInParent().getWidth() > 600);
		run(pp.fxRb100::fire);
		// At 100% the view is 400 photo pixels divided by the UI scale; at scale 2 it is 200 wide.
		// The double is compared exactly.
		waitFor(() -> pp.fxImgPhoto.getBoundsInParent().getWidth() == 400 / FxApp.getApp().getUiScale());
		run(pp.fxRbFit::fire);
		waitFor(() -> pp.fxImgPhoto.getBoundsInParent().getWidth() > 600);
	}

	/**
	 * The colour panel (the effects mode's first, on): no saturation set while the preview's filters are off turns the
	 * preview grey once they are on again, and the preview before is freed; saturation back turns it to colour.
	 */
	@Test
	void colourChangeShowsInPreview() throws Exception {
		open("effects");
		// The photo must start well coloured, with a mean channel spread above 40.
		assertTrue(chroma() > 40);
		// Read by reflection, to check later that the frame filtered before the change is
		// released.
		Field f = PhotoPreview.class.getDeclaredField("filteredMat");
		f.setAccessible(true);
		Mat before = (Mat) f.get(pp);
		Slider sat = fx(() -> slider(ed.getFiltersPanel().fpColor.fxHbSaturation));
		double s0 = fx(sat::getValue);
		// With the preview's filters off, the saturation change must not show yet.
		run(pp.fxChkPreview::fire);
		run(() -> sat.setValue(0));
		// A fixed wait, because the check is for a change that must not happen.
		Thread.sleep(1000);
		assertTrue(chroma() > 40);
		run(pp.fxChkPreview::fire);
		// With the filters back on, grey means a mean spread below 3.
		for (int i = 0; i < 100 && chroma() >= 3; i++) Thread.sleep(50);
		assertTrue(chroma() < 3, "" + chroma());
		// Mat.empty() turns true once the old filtered frame has been released.
		waitFor(before::empty);
		previewChanges(ed, () -> sat.setValue(s0));
		assertTrue(chroma() > 40, "" + chroma());
	}

	/** Mean spread between the channels of the preview's pixels. */
	double chroma() {
		return fx(() -> {
			Image img = pp.fxImgPhoto.getImage();
			double s = 0;
			int n = 0;
			for (int y = 0; y < img.getHeight(); y += 4)
				for (int x = 0; x < img.getWidth(); x += 4, n++) {
					int c = img.getPixelReader().getArgb(x, y), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
					// Max minus min over the channels: 0 for any grey, and 255 for 255,0,0.
					s += Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
				}
			return s / n;
		});
	}

	/** Sets the Settings dialog's default export (from the toolbar) and closes it. */
	@SuppressWarnings("unchecked")
	static void defaults(String artist, String photoFormat) throws Exception {
		run(FxApp.getApp().getToolbar()::fxHandleBtnSettings);
		Stage s = window(JavaApplication.getLabel("cset"));
		run(() -> {
			Scene sc = s.getScene();
			if (artist != null) {
				((TextField) sc.lookup("#fxTxtMetaArtist")).setText(artist);
				((CheckBox) sc.lookup("#fxCbMetaArtist")).fire();
			}
			if (photoFormat != null) {
				((ChoiceBox<String>) sc.lookup("#fxLstFormatPhoto")).getSelectionModel().select(photoFormat);
				((CheckBox) sc.lookup("#fxCbFormatPhoto")).fire();
			}
			// A close request, the event the window's own close button sends, so the dialog's
			// close handling runs.
			s.fireEvent(new WindowEvent(s, WindowEvent.WINDOW_CLOSE_REQUEST));
		});
	}

	/** Presses Export, waits for the done dialog and closes it; returns the written file. */
	String export() throws Exception {
		// Posted, not waited for, so the export window can be found while the export runs.
		Platform.runLater(rp.fxBtnExport::fire);
		Stage d = window(JavaApplication.getLabel("export"));
		Button close = fx(() -> (Button) d.getScene().lookup("#fxBtnClose"));
		// Close stays disabled while the export runs. This waits up to 600 x 50 ms, about 30 s.
		for (int i = 0; i < 600 && fx(close::isDisabled); i++) Thread.sleep(50);
		run(close::fire);
		OutputSettings os = ed.getJob().getOutputSettings();
		// Asked with the codec's extension, which the endsWith checks in the test then compare.
		String f = os.getWrittenOutputFile(os.getOutCodec().getFileExtension());
		assertTrue(f.startsWith(dir.toString()) && new File(f).exists(), f);
		return f;
	}

	/**
	 * Default artist, then a photo opened in the fisheye edition: Export writes a JPG with the artist (and a title, which
	 * no lite view sets) in its IPTC meta; default format PNG and the toolbar's Reset: a PNG of the photo's size, then
	 * of a set size (which no lite view sets either).
	 */
	@Test
	void exportWritesJpgWithDefaultArtistThenPng() throws Exception {
		startApp();
		defaults("T10 Artist", null);
		open("fisheye");
		ed.getJob().getOutputSettings().getMeta().setTitle("T10 Title");
		String jpg = export();
		assertTrue(jpg.endsWith(".jpg"), jpg);
		String iptc = ((JpegImageMetadata) Sanselan.getMetadata(new File(jpg))).getPhotoshop().toString();
		assertTrue(iptc.contains("T10 Artist") && iptc.contains("T10 Title"), iptc);

		defaults(null, "PNG");
		// Reset comes after the new default, so the job picks up PNG as its format.
		run(rp.getToolbar()::fxHandleBtnReset);
		String png = export();
		assertTrue(png.endsWith(".png"), png);
		assertEquals("png", probe(png, "stream=codec_name", "v:0"));
		// The probe prints width and height on separate lines. 400x300 is the photo's own size.
		assertEquals("400\n300", probe(png, "stream=width,height", "v:0"));
		ed.getJob().getOutputSettings().setOutSize(80, 60);
		assertEquals("80\n60", probe(export(), "stream=width,height", "v:0"));
	}
}
