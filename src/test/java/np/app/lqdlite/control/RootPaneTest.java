package np.app.lqdlite.control;

import static np.app.fixflick.control.filterpanels.FilterPanelsTest.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.op.TestMedia.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.FiltersPanel;
import np.app.fixflick.control.FiltersPanelBase;
import np.app.fixflick.control.VideoPlayerV;
import np.app.fixflick.control.filterpanels.FilterPanelBase;
import np.app.fixflick.control.filterpanels.SubPanel;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.lite.RootSceneLite;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.app.AppDescriptor;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.controlsfx.RangeSlider;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;

/**
 * Each edit-mode edition's RootPane on a tiny test video: the mode's panels, its analysis, the preview and the
 * export with the mode's filter; the lite editor's player and cut range once.
 */
class RootPaneTest {

	/**
	 * An edit-mode edition's app: its edition file as descriptor, the test JVM's main window. RootPane takes its mode
	 * (key effectclass) from the running app when it is built, so this is the running app only then; the edition is
	 * read once per JVM, and the merge app that the other tests start stays the JVM's app.
	 */
	static class EditionApp extends FxApp {
		/**
		 * Read by getAppDesc instead of the running app's descriptor.
		 */
		final AppDescriptor desc;

		EditionApp(String edition) {
			desc = new AppDescriptor("/editions/" + edition + ".properties", "/editions/" + edition + ".properties");
			// Borrows the running app's main window and overlay, so dialogs still open over the
			// main window.
			mainStage = FxApp.getApp().getMainStage();
			overlayPane = FxApp.getApp().getOverlayPane();
		}

		@Override
		public AppDescriptor getAppDesc() {
			return desc;
		}

		static RootPane build(String edition, Supplier<RootPane> make) {
			JavaApplication app = theInstance;
			// Swapped only while make runs; finally puts the merge app back even if the build
			// throws.
			theInstance = new EditionApp(edition);
			try {
				return make.get();
			} finally {
				theInstance = app;
			}
		}
	}

	/**
	 * Saved when the class loads, before a test can change it; restore() puts it back.
	 */
	static final String COLORPANEL = FiltersPanelBase.COLORPANEL_FXML;

	@TempDir
	Path dir;
	String src;
	Stage st;
	RootPane rp;
	VideoEditorLite ed;
	FiltersPanel fp;
	Job job;

	/** 2 s of a still testsrc frame whose brightness flickers, with a tone. */
	static String media() {
		// loop=-1:1 repeats the first frame, so only the eq brightness term changes from frame to
		// frame; -t 2 gives 50 frames at 25 fps and ends the endless sine.
		return make("modes.mp4", Arrays.asList("-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine",
				"-vf", "loop=-1:1,eq=brightness='0.12*sin(n*2.5)':eval=frame", "-t", "2", "-pix_fmt", "yuv420p"));
	}

	/**
	 * Shows the edition's RootPane in a window of its own and opens a copy of the media in it. Its save dialogs (native,
	 * not drivable under Xvfb) answer dir/out.mp4 and dir/web; the rest of the export runs as the program joins it.
	 */
	void open(String edition, String media) throws Exception {
		startApp();
		// The copy's name sets the html5 export's file names (clip.*).
		src = Files.copy(Path.of(media), dir.resolve("clip.mp4")).toString();
		job = JobFactory.getJob(src, JobPersistor.getInstance());
		rp = fx(() -> {
			FXMLLoader l = new FXMLLoader(RootPane.class.getResource(AppFace.get().getFxml("RootPane")), FxTools.labels);
			// The controller is built while the edition app is the running one, so it takes that
			// edition's mode.
			l.setControllerFactory(c -> EditionApp.build(edition, () -> new RootPane() {
				@Override
				protected String getOutFile() {
					return dir.resolve("out.mp4").toString();
				}

				@Override
				protected String getOutFolder() {
					// Made on demand; mkdir just returns false when the folder exists.
					dir.resolve("web").toFile().mkdir();
					return dir.resolve("web").toString();
				}
			}));
			st = new Stage();
			st.setScene(new Scene((Parent) l.load(), 1100, 760));
			st.show();
			RootPane r = l.getController();
			// the main window's scene, which the preview clip and the dialogs use as the program's
			r.setRootScene((RootSceneLite) FxApp.getApp().getMainStage().getScene());
			r.setJobs(List.of(job));
			return r;
		});
		ed = (VideoEditorLite) rp.getActiveEditor();
		fp = ed.getFiltersPanel();
		// Waits until the player has decoded a first image.
		waitFor(() -> ed.getPlayer().getImageView().getImage() != null);
	}

	@AfterEach
	void close() {
		// ed stays null when open failed before the editor was read.
		if (ed != null) run(() -> {
			st.hide();
			ed.dispose();
		});
	}

	@AfterAll
	static void restore() {
		FiltersPanelBase.COLORPANEL_FXML = COLORPANEL;
	}

	/** The mode's panels in order, the first expanded and its filter on. */
	void panels(SubPanel... shown) {
		fx(() -> {
			List<Node> all = fp.fxVboxFilters.getChildren();
			assertEquals(shown.length, all.size());
			// Compared by identity and position, so the order of the panels counts.
			for (int i = 0; i < shown.length; i++) assertSame(shown[i].fxTpRoot, all.get(i));
			FilterPanelBase first = (FilterPanelBase) shown[0];
			assertTrue(first.fxTpRoot.isExpanded() && first.fxChkFix.isSelected() && first.getJobPart().isEnabled());
			return null;
		});
	}

	/** Presses Export, waits for the dialog's result and closes it. */
	void export() throws Exception {
		// Not waited on: the export runs while the dialog is shown.
		Platform.runLater(rp.fxBtnExport::fire);
		Stage d = window(JavaApplication.getLabel("export"));
		Button close = fx(() -> (Button) d.getScene().lookup("#fxBtnClose"));
		// Close stays disabled until the export ends; up to 60 s.
		for (int i = 0; i < 1200 && fx(close::isDisabled); i++) Thread.sleep(50);
		assertEquals(JavaApplication.getLabel("expdone"), fx(() -> ((Label) d.getScene().lookup("#fxLblResult")).getText()));
		run(close::fire);
	}

	/** The RGB bytes of each frame (at 160x120). */
	static List<byte[]> frames(String file) throws Exception {
		// Scaled to 160x120 so source and export frames compare byte for byte.
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file, "-vf", "scale=160:120", "-f", "rawvideo", "-pix_fmt",
				"rgb24", "-").start();
		byte[] all = p.getInputStream().readAllBytes();
		p.waitFor();
		List<byte[]> l = new ArrayList<>();
		// One frame is 160 × 120 × 3 = 57600 bytes; a trailing partial frame is dropped.
		for (int i = 0, n = 160 * 120 * 3; i + n <= all.length; i += n) l.add(Arrays.copyOfRange(all, i, i + n));
		return l;
	}

	/** Mean absolute difference of two frames. */
	static double diff(byte[] a, byte[] b) {
		double s = 0;
		// & 255 reads the bytes as unsigned 0–255.
		for (int i = 0; i < a.length; i++) s += Math.abs((a[i] & 255) - (b[i] & 255));
		return s / a.length;
	}

	/** Mean brightness, or with chroma the mean spread between a pixel's channels. */
	static double mean(byte[] f, boolean chroma) {
		double s = 0;
		for (int i = 0; i < f.length; i += 3) {
			int r = f[i] & 255, g = f[i + 1] & 255, b = f[i + 2] & 255;
			s += chroma ? Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) : r + g + b;
		}
		// Dividing by f.length / 3 averages per pixel: r+g+b in 0–765, or a spread in 0–255.
		return s / f.length * 3;
	}

	/** Mean change from frame to frame: of the whole frame's brightness, or else pixel by pixel. */
	static double jitter(List<byte[]> fr, boolean brightness) {
		double s = 0;
		for (int i = 1; i < fr.size(); i++)
			s += brightness ? Math.abs(mean(fr.get(i), false) - mean(fr.get(i - 1), false)) : diff(fr.get(i), fr.get(i - 1));
		// Needs two frames or more; with one, 0 / 0 gives NaN.
		return s / (fr.size() - 1);
	}

	/** The RGB frames of the source and of the export (dir/out.mp4). */
	List<byte[]> in, out;

	void readFrames() throws Exception {
		in = frames(src);
		out = frames(dir.resolve("out.mp4").toString());
	}

	/** Stabilize: the shake panel first; the analysis leaves the frame transforms; a lower strength, yet a steadier export. */
	@Test
	void stabilize() throws Exception {
		// The 160x120 crop wanders by ±8 and ±6 pixels inside the 200x150 source, which reads as
		// camera shake.
		open("stabilize", make("modes-shake.mp4", Arrays.asList("-f", "lavfi", "-i", "testsrc=size=200x150:rate=25", "-vf",
				"loop=-1:1,crop=160:120:x='20+8*sin(n*1.7)':y='15+6*cos(n*2.3)'", "-t", "2", "-pix_fmt", "yuv420p")));
		panels(fp.fpShake, fp.fpColor);
		// The analysis runs in the background; it leaves one transform per frame.
		waitFor(() -> job.getAnalysisData().getFrameTransList() != null);
		assertEquals(job.getFramesCount(), job.getAnalysisData().getFrameTransList().size());
		previewChanges(ed, () -> slider(fp.fpShake.fxHbShakeStrength).setValue(0.02));
		export();
		readFrames();
		assertEquals(in.size(), out.size());
		assertTrue(jitter(out, false) < jitter(in, false) * 0.7);
	}

	/** Fisheye: the lens panel first; a camera bends preview and export, all but the centre. */
	@Test
	void fisheye() throws Exception {
		open("fisheye", media());
		panels(fp.fpFisheye, fp.fpColor);
		previewChanges(ed, () -> fp.fpFisheye.fxFisheyeCbCamera.getSelectionModel().select("Generic Fisheye 170°"));
		export();
		readFrames();
		byte[] a = in.get(20), b = out.get(20);
		// Byte offset of pixel (60, 60): 60 × 160 × 3 + 60 × 3 = 28980; the 120 bytes are the 40
		// pixels from x 60 to 99 on the middle row.
		int c = 160 * 3 * 60 + 60 * 3;
		assertTrue(diff(Arrays.copyOfRange(a, c, c + 120), Arrays.copyOfRange(b, c, c + 120)) < 3);
		assertTrue(diff(a, b) > 30);
	}

	/** Effects: the colour panel first, then the effects; a lower saturation greys preview and export. */
	@Test
	void effects() throws Exception {
		open("effects", media());
		panels(fp.fpColor, fp.fpEffect);
		previewChanges(ed, () -> slider(fp.fpColor.fxHbSaturation).setValue(0.2));
		export();
		readFrames();
		assertTrue(mean(out.get(20), true) < mean(in.get(20), true) * 0.4);
	}

	/**
	 * Deflicker, with the lite editor's jobs: play and pause, seek by the slider, the section's start and end set by the
	 * [ and ] buttons and by the range slider; the export holds the section, evened out.
	 */
	@Test
	void deflickerAndCutRange() throws Exception {
		open("deflicker", media());
		panels(fp.fpFlicker, fp.fpColor);
		VideoPlayerV p = (VideoPlayerV) ed.getPlayer();
		run(p.fxBtnPlay::fire);
		// Play, wait past frame 5, pause; the frame must then hold over 400 ms.
		waitFor(() -> p.getShowingFrameIndex() > 5);
		run(p.fxBtnPlay::fire);
		Thread.sleep(200);
		int at = fx(p::getShowingFrameIndex);
		Thread.sleep(400);
		assertEquals(at, fx(p::getShowingFrameIndex));
		// Pairs of frame to seek to and button: 0 for [, 1 for ]. Start lands one below the shown
		// frame (10 → 9); end is the shown frame.
		for (int[] s : new int[][] { { 10, 0 }, { 45, 1 } }) {
			run(() -> p.getSlider().setValue(s[0]));
			waitFor(() -> p.getShowingFrameIndex() == s[0] && p.fxLblFrame.getText().endsWith("(" + s[0] + ")"));
			run(((Button) ed.fxListCutSections.lookup(s[1] == 0 ? "#fxBtnStart" : "#fxBtnEnd"))::fire);
		}
		CutSection cs = job.getCutSections().get(0);
		assertEquals(9, cs.getStartFrame());
		assertEquals(45, cs.getEndFrame());
		String size = fx(rp.fxLbExpectedSize::getText);
		RangeSlider rs = fx(() -> (RangeSlider) ed.fxListCutSections.lookup(".range-slider"));
		// The assert below takes the max as the 50 frames: 0.4 × 50 = 20.
		run(() -> rs.setLowValue(rs.getMax() * 0.4));
		assertEquals(20, cs.getStartFrame());
		assertNotEquals(size, fx(rp.fxLbExpectedSize::getText));
		export();
		readFrames();
		// Frames 20 up to the exclusive end 45: 25 frames.
		assertEquals(25, out.size());
		assertTrue(jitter(out, true) < jitter(in.subList(20, 45), true) * 0.3);
	}

	/** HTML5: the colour panel and the preview clip, which renders and plays; the export writes three videos, the poster and the page. */
	@Test
	void html5() throws Exception {
		open("html5", media());
		panels(fp.fpColor, fp.opVideoPreview);
		Platform.runLater(fp.opVideoPreview.fxBtnPrerender3::fire);
		String[] clip = { null };
		// Polls up to 30 s for the preview player's process, takes the clip path from its last
		// argument and ends the player.
		for (int i = 0; i < 600 && clip[0] == null; i++, Thread.sleep(50))
			ProcessHandle.current().descendants().forEach(h -> {
				String c = h.info().commandLine().orElse("");
				if (c.contains("-window_title")) {
					clip[0] = c.substring(c.lastIndexOf(' ') + 1);
					h.destroy();
				}
			});
		assertEquals(1.96, Double.parseDouble(probe(clip[0], "format=duration", null)), 0.05);
		run(() -> ((CheckBox) st.getScene().lookup("#fxChkPoster")).setSelected(true));
		export();
		File web = dir.resolve("web").toFile();
		assertEquals(List.of("clip.html", "clip.mp4", "clip.ogv", "clip.webm", "clip_poster.jpg"),
				Arrays.stream(web.list()).sorted().toList());
		for (String[] e : new String[][] { { "clip.mp4", "h264" }, { "clip.ogv", "theora" }, { "clip.webm", "vp8" },
				{ "clip_poster.jpg", "mjpeg" } })
			assertEquals(e[1], probe(web + "/" + e[0], "stream=codec_name", "v:0"));
		String html = Files.readString(web.toPath().resolve("clip.html"));
		for (String s : new String[] { "src=\"clip.mp4\" type=\"video/mp4\"", "src=\"clip.webm\"", "src=\"clip.ogv\"",
				"poster=\"clip_poster.jpg\"" })
			assertTrue(html.contains(s), html);
	}
}
