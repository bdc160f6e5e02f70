package org.op;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import np.app.lqdlite.LqdLiteApp;

import org.op.opencv.CvLib;

/**
 * Test media made with ffmpeg at run time (never committed), and the FX toolkit started once.
 */
public class TestMedia {

	/**
	 * Relative to the working directory.
	 */
	public static final File DIR = new File("target/test-media");

	/** A video of testsrc frames, with a sine tone when audio is set; made once per name. */
	public static String video(String name, String size, int fps, double seconds, boolean audio) {
		List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i",
				"testsrc=size=" + size + ":rate=" + fps + ":duration=" + seconds));
		if (audio) args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
		// -shortest stops at the shorter input; yuv420p keeps the video readable by common
		// players.
		args.addAll(Arrays.asList("-pix_fmt", "yuv420p", "-shortest"));
		return make(name, args);
	}

	/** A photo of a testsrc frame. */
	public static String image(String name, String size) {
		return make(name, Arrays.asList("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=1", "-frames:v", "1"));
	}

	/** A sine tone. */
	public static String audio(String name, double seconds) {
		return make(name, Arrays.asList("-f", "lavfi", "-i", "sine=frequency=660:duration=" + seconds));
	}

	/** Runs ffmpeg with the given input/filter args into DIR/name unless it is there. */
	public static String make(String name, List<String> args) {
		File out = new File(DIR, name);
		// Made only once per name: a changed recipe needs a new name, or the old file is reused.
		if (!out.exists()) {
			DIR.mkdirs();
			List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
			cmd.addAll(args);
			cmd.add(out.getPath());
			try {
				Process p = new ProcessBuilder(cmd).inheritIO().start();
				if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg failed for " + name);
			} catch (Exception e) {
				// Also wraps the failed-exit exception thrown above.
				throw new IllegalStateException(e);
			}
		}
		CvLib.loadLibrary();
		return out.getAbsolutePath();
	}

	/** ffprobe's value of one entry, e.g. ("stream=width", "v:0") or ("format=duration", null). */
	public static String probe(String file, String entry, String stream) {
		List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-show_entries", entry,
				"-of", "default=nw=1:nk=1"));
		if (stream != null) cmd.addAll(Arrays.asList("-select_streams", stream));
		cmd.add(file);
		try {
			// With -v error, any error text ends up in the returned value.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String s = new String(p.getInputStream().readAllBytes()).trim();
			p.waitFor();
			return s;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean fxStarted = false;

	/** Starts the FX toolkit once per test JVM. */
	public static synchronized void startFx() {
		// Platform.startup throws if the toolkit is already running, hence the flag.
		if (fxStarted) return;
		CountDownLatch l = new CountDownLatch(1);
		Platform.startup(l::countDown);
		// Without this, closing the last window would shut the toolkit down for the later tests.
		Platform.setImplicitExit(false);
		try {
			l.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		fxStarted = true;
	}

	private static boolean appStarted = false;

	/** Shows the app's main window (default edition: merge) once per test JVM; closing it would end the JVM. */
	public static synchronized LqdLiteApp startApp() {
		if (!appStarted) {
			startFx();
			LqdLiteApp.getApp().start();
			appStarted = true;
		}
		return LqdLiteApp.getApp();
	}

	/** Runs the call on the FX thread and waits for its result. */
	public static <T> T fx(Callable<T> call) {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		try {
			// After 30 s a timeout is thrown while the call may still run on the FX thread.
			// Runtime exceptions are rethrown as they are; other causes, AssertionError among
			// them, come wrapped.
			return task.get(30, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the shown window (a dialog) with this title. */
	public static Stage window(String title) throws InterruptedException {
		// Up to 300 × 50 ms = 15 s; the window list is read on the FX thread.
		for (int i = 0; i < 300; i++) {
			Stage st = fx(() -> (Stage) Window.getWindows().stream()
					.filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).findFirst().orElse(null));
			if (st != null) return st;
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + title);
	}

	/** Presses a button of a dialog (Alert or input form) shown in window st. */
	public static void press(Stage st, ButtonType button) {
		fx(() -> {
			((Button) ((DialogPane) st.getScene().getRoot()).lookupButton(button)).fire();
			return null;
		});
	}
}
