package np.app.lqdlite.control;

import static org.junit.jupiter.api.Assertions.*;
import static org.op.TestMedia.*;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import np.app.fixflick.control.VideoPlayerBase;
import np.app.fixflick.lite.RootSceneLite;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.controlsfx.RangeSlider;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.player.VideoPlayerC;

/** The merge screen in the main window: two silent videos of other sizes and rates (the wider first), and music. */
class RootPaneMergeTest {

	/**
	 * Shared by all tests of the class: the app's main window is started once per test JVM.
	 */
	static RootSceneLite scene;
	static RootPaneMerge rp;
	static Job a, b;
	static String music;

	@BeforeAll
	static void addVideosAndMusic() throws Exception {
		scene = (RootSceneLite) startApp().getMainStage().getScene();
		rp = (RootPaneMerge) scene.getRp();
		music = audio("screen-music.mp3", 4);
		List<File> files = List.of(new File(video("screen-b.mp4", "640x360", 30, 2, false)),
				new File(video("screen-a.mp4", "320x240", 25, 2, false)), new File(music));
		fx(() -> {
			// The main window outlives test classes, so jobs left by another test would shift the
			// indexes read below.
			rp.jobs.clear();
			scene.createJobs(files);
			return null;
		});
		// Jobs keep the order of the dropped files: the 640x360 video is first, the 320x240 one
		// second.
		b = rp.jobs.get(0);
		a = rp.jobs.get(1);
		// The row widgets are built later on the FX thread; the frame-link tests need a's row.
		waitFor(() -> ListCellJobsViewMerge.getWidget(a) != null);
	}

	/**
	 * Polls up to 300 × 50 ms = 15 s, then asserts once more so a timeout fails here.
	 */
	static void waitFor(Callable<Boolean> c) throws InterruptedException {
		for (int i = 0; i < 300 && !fx(c); i++) Thread.sleep(50);
		assertTrue(fx(c));
	}

	/**
	 * Wraps the runnable as a Callable so fx waits for it to finish.
	 */
	static void run(Runnable r) {
		fx(() -> {
			r.run();
			return null;
		});
	}

	/** Dropped videos and music, ranges set, exported: one MP4 of the smallest size, lowest fps, summed ranges, music at the volume. */
	@Test
	void exportJoinsTheRangesWithTheMusic() throws Exception {
		// The output box and rate start at the smaller video's 320x240 and the lower of 30 and 25
		// fps.
		assertEquals(List.of("320", "240", 25.0), fx(() -> List.of(rp.fxTxtWidth.getText(), rp.fxTxtHeight.getText(),
				Double.parseDouble(rp.fxTxtFps.getText()))));
		assertEquals(music, fx(() -> rp.fxHyMusic.getText()));
		run(() -> {
			section(a, 10, 35);
			section(b, 0, 45);
			rp.sldtxtAudioVolume.fxSlider.setValue(0.5);
		});
		File out = new File(DIR, "screen-merged.mp4");
		// A file left by an earlier run must not pass the probes below.
		out.delete();
		// below fxHandleBtnExport's save dialog: its merger job and output settings
		JobMerger merger = new JobMerger();
		Job mj = fx(() -> merger.getMergerJob(rp.jobs, Integer.parseInt(rp.fxTxtWidth.getText()),
				Integer.parseInt(rp.fxTxtHeight.getText()), false));
		Method apply = RootPaneMerge.class.getDeclaredMethod("applyOutputSettings", Job.class, String.class);
		// setAccessible lets the test call it whatever its access.
		apply.setAccessible(true);
		fx(() -> apply.invoke(rp, mj, out.getPath()));
		// Posted without waiting, so this thread can poll the export dialog while the merge runs.
		Platform.runLater(() -> merger.processMergeJob(rp.jobs, mj, scene));

		Stage dlg = window(JavaApplication.getLabel("export"));
		Label result = fx(() -> (Label) dlg.getScene().lookup("#fxLblResult"));
		// Up to 1200 × 50 ms = 60 s for the result label to be filled.
		for (int i = 0; i < 1200 && fx(result::getText).isEmpty(); i++) Thread.sleep(50);
		assertEquals(JavaApplication.getLabel("expdone"), fx(result::getText));
		// Closed here; a second dialog with the same title would otherwise find this one first.
		run(() -> ((Button) dlg.getScene().lookup("#fxBtnClose")).fire());

		String f = out.getPath();
		// the wider video's section comes first: the box is kept, not a 16:9 fit into it
		assertEquals("320\n240\n25/1", probe(f, "stream=width,height,r_frame_rate", "v:0"));
		// a: 25 frames at 25 fps, b: 45 frames at 30 fps
		assertEquals(1.0 + 1.5, Double.parseDouble(probe(f, "format=duration", null)), 0.1);
		// A gain of 0.5 lowers the mean by 20·log10(0.5) ≈ −6.0 dB, within 0.5 dB.
		assertEquals(20 * Math.log10(0.5), meanVolume(f) - meanVolume(music), 0.5);
	}

	/**
	 * Sets the first cut section; callers run it on the FX thread.
	 */
	static void section(Job job, int start, int end) {
		CutSection cs = job.getCutSections().get(0);
		cs.setStartFrame(start);
		cs.setEndFrame(end);
	}

	static double meanVolume(String file) throws Exception {
		// volumedetect writes its report to stderr, which is merged into the read stream.
		Process p = new ProcessBuilder("ffmpeg", "-i", file, "-map", "0:a", "-af", "volumedetect", "-f", "null", "-")
				.redirectErrorStream(true).start();
		// All output is read before waitFor so a full pipe cannot stall ffmpeg.
		Matcher m = Pattern.compile("mean_volume: (\\S+) dB").matcher(new String(p.getInputStream().readAllBytes()));
		p.waitFor();
		assertTrue(m.find(), "no audio in " + file);
		return Double.parseDouble(m.group(1));
	}

	/** Each ±1-frame link moves its end of the section, and the row's player shows the frame it names. */
	@Test
	void frameLinksMoveTheSectionAndShowTheFrame() throws Exception {
		ListWidgetJobsViewMerge w = (ListWidgetJobsViewMerge) fx(() -> ListCellJobsViewMerge.getWidget(a));
		CutSection cs = a.getCutSections().get(0);
		run(() -> section(a, 10, 30));
		// Each row: action, expected start, expected end, frame shown. The steps build on each
		// other from 10–30, and the shown frame is one below the bound just moved.
		Object[][] steps = { { (Runnable) w::fxHandleHyFromNext, 11, 30, 10 }, { (Runnable) w::fxHandleHyFromPrev, 10, 30, 9 },
				{ (Runnable) w::fxHandleHyTillPrev, 10, 29, 28 }, { (Runnable) w::fxHandleHyTillNext, 10, 30, 29 } };
		for (Object[] s : steps) {
			run((Runnable) s[0]);
			assertEquals(List.of(s[1], s[2]), List.of(cs.getStartFrame(), cs.getEndFrame()));
			// The player changes frame asynchronously.
			waitFor(() -> ((VideoPlayerBase) VideoPlayerC.getInstance().getUi()).getShowingFrameIndex() == (int) s[3]);
			assertTrue(fx(w.fxLblRange::getText).matches(".*\\(" + s[1] + "\\) - .*\\(" + s[2] + "\\)"));
		}
	}

	/** Moving a row's start handle leaves the section's (exclusive) end at the frames count. */
	@Test
	void startHandleKeepsTheEnd() throws Exception {
		ListWidgetJobsViewMerge w = (ListWidgetJobsViewMerge) fx(() -> ListCellJobsViewMerge.getWidget(a));
		CutSection cs = a.getCutSections().get(0);
		// a has 2 s at 25 fps = 50 frames, so 0–50 is the whole video.
		run(() -> section(a, 0, 50));
		run(() -> ((RangeSlider) w.fxHbRange.lookup(".range-slider")).setLowValue(12));
		assertEquals(List.of(12, 50), fx(() -> List.of(cs.getStartFrame(), cs.getEndFrame())));
		assertTrue(fx(w.fxLblRange::getText).endsWith("(50)"));
	}

	/**
	 * Takes "number unit", e.g. "2.5 MB" → 2.5 × 1024² = 2621440.
	 */
	static long bytes(String size) {
		String[] p = size.split(" ");
		return (long) (Double.parseDouble(p[0]) * Math.pow(1024, " KMG".indexOf(p[1].charAt(0))));
	}

	/** The expected size grows with the quality and with the typed size. */
	@Test
	void expectedSizeFollowsQualityAndSize() {
		// One FX call: the label is read right after each setter, so it must follow them at once.
		long[] s = fx(() -> {
			rp.sldtxtQuality.fxSlider.setValue(30);
			long q30 = bytes(rp.fxLbExpectedSize.getText());
			rp.sldtxtQuality.fxSlider.setValue(90);
			long q90 = bytes(rp.fxLbExpectedSize.getText());
			rp.fxTxtWidth.setText("160");
			rp.fxTxtHeight.setText("120");
			long small = bytes(rp.fxLbExpectedSize.getText());
			// Restores size and quality so the other tests see the defaults.
			rp.fxHandleBtnResetSize();
			rp.sldtxtQuality.fxSlider.setValue(75);
			return new long[] { q30, q90, small };
		});
		// Quality 90 against 30: about three times the size.
		assertEquals(3.0, (double) s[1] / s[0], 0.2);
		// 160x120 is a quarter of the pixels of 320x240.
		assertEquals(0.25, (double) s[2] / s[1], 0.05);
	}

	/** Text that is no number, committed in the width or fps field, keeps the value (and the expected size), which the field shows again. */
	@Test
	void textInNumberFieldsKeepsTheValue() {
		List<String> before = fx(() -> List.of(rp.fxTxtWidth.getText(), rp.fxTxtFps.getText(), rp.fxLbExpectedSize.getText()));
		assertEquals(before, fx(() -> {
			for (TextField t : List.of(rp.fxTxtWidth, rp.fxTxtFps)) {
				t.selectAll();
				t.replaceSelection("abc");
				t.commitValue();
			}
			return List.of(rp.fxTxtWidth.getText(), rp.fxTxtFps.getText(), rp.fxLbExpectedSize.getText());
		}));
	}

	/** The merge screen takes no photos: a dropped JPG goes to the import error dialog. */
	@Test
	void photoGoesToTheImportError() throws Exception {
		String jpg = image("screen-photo.jpg", "160x120");
		Platform.runLater(() -> scene.createJobs(List.of(new File(jpg))));
		Stage err = window(JavaApplication.getLabel("importerrt"));
		assertTrue(fx(() -> ((DialogPane) err.getScene().getRoot()).getContentText()).contains(jpg));
		press(err, ButtonType.OK);
		assertEquals(List.of(b, a), fx(() -> List.copyOf(rp.jobs)));
	}
}
