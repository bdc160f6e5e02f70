/*
 * Starts a helper server from stubs/StandInServer.java in a separate Java process once for the
 * class, then starts the app, and drives the shared Toolbar's handlers. The tests cover the
 * settings dialog and the options it stores, the about dialog, the contact form posting to the
 * server, the newer-version link, and copy, paste, reset, undo and redo on jobs. The toolbar and
 * the folder of received posts are static, so each test restores what it changes.
 */
package np.app.fixflick.control;

import static org.junit.jupiter.api.Assertions.*;
import static org.op.TestMedia.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import np.app.fixflick.db.JobPersistor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;

/** The toolbar's jobs in the merge window, with the stand-in server (answering version 2.0) on the edition's port. */
class ToolbarTest {

	/**
	 * Static, so one folder serves the whole class; received posts land here as files.
	 */
	@TempDir
	static Path received;

	static Process standIn;

	static Toolbar tb;

	@BeforeAll
	static void startStandInAndApp() throws Exception {
		String line = null;
		// Up to ten tries, one second apart, until the first line of the process's merged output
		// begins with the expected startup text.
		for (int i = 0; i < 10 && (line == null || !line.startsWith("stand-in server on")); i++) {
			if (i > 0) Thread.sleep(1000);
			// The server's arguments are port 8765, the version it answers with (2.0) and the
			// folder for received posts.
			standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java", "8765", "2.0",
					received.toString()).redirectErrorStream(true).start();
			line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		}
		assertTrue(line != null && line.startsWith("stand-in server on"), "stand-in not started (port 8765 busy?): " + line);
		tb = startApp().getToolbar();
	}

	@AfterAll
	static void stopStandIn() {
		standIn.destroy();
	}

	/**
	 * Adapts a Runnable to fx, which takes a value-returning task, by returning null.
	 */
	static void run(Runnable r) {
		fx(() -> {
			r.run();
			return null;
		});
	}

	static void closeWindow(Stage st) {
		// Fires a close request event, as the window's close button would send; the settings test
		// shows the option being stored only after it.
		run(() -> st.fireEvent(new WindowEvent(st, WindowEvent.WINDOW_CLOSE_REQUEST)));
	}

	static void waitFor(Callable<Boolean> c) throws InterruptedException {
		// Polls up to 300 times at 50 ms, about 15 seconds, then asserts once more, so a condition
		// that never holds fails.
		for (int i = 0; i < 300 && !fx(c); i++) Thread.sleep(50);
		assertTrue(fx(c));
	}

	@Test
	void settingsStoreLanguageWithNoticeAndOption79() throws Exception {
		AppOptionsStore options = AppOptionsStore.getInstance();
		// Language option empty and option 79 false, so the dialog starts at the automatic
		// language and the later change of option 79 can be seen.
		options.setOption(55, "");
		options.setOption(79, false);
		run(tb::fxHandleBtnSettings);
		Stage st = window(JavaApplication.getLabel("cset"));
		@SuppressWarnings("unchecked")
		ListView<String> langs = (ListView<String>) st.getScene().lookup("#fxLstLang");
		CheckBox hw = (CheckBox) st.getScene().lookup("#fxChkHwDecode");
		assertEquals(JavaApplication.getLabel("auto"), fx(() -> langs.getSelectionModel().getSelectedItem()));

		Platform.runLater(() -> langs.getSelectionModel().select("Deutsch"));
		Stage notice = window(JavaApplication.getLabel("lang"));
		assertEquals(JavaApplication.getLabel("langmsg"), fx(() -> ((DialogPane) notice.getScene().getRoot()).getContentText()));
		press(notice, ButtonType.OK);
		assertEquals("de", options.getOption(55));
		options.setOption(55, ""); // the next runs start in English again

		// Ticking the box does not store option 79 at once; it is stored only when the window
		// closes.
		run(() -> hw.setSelected(true));
		assertFalse(options.getOptionBool(79));
		closeWindow(st);
		assertTrue(options.getOptionBool(79));
		assertFalse(fx(st::isShowing));
	}

	@Test
	void aboutShowsVersionAndDemo() throws Exception {
		run(tb::fxHandleBtnAbout);
		Stage st = window(JavaApplication.getLabel("about"));
		assertEquals(JavaApplication.getApp().getFullVersionInfo(), fx(() -> ((Label) st.getScene().lookup("#fxLblVersion")).getText()));
		// The app reports version 1.0, older than the 2.0 the server answers, which the
		// version-link test depends on.
		assertTrue(JavaApplication.getApp().getFullVersionInfo().contains(" 1.0 "));
		assertEquals("DEMO", fx(() -> ((Label) st.getScene().lookup("#fxLblLicense")).getText()));
		closeWindow(st);
	}

	static List<TextInputControl> form(Stage st) {
		// Text inputs of the dialog's grid in child order; the contact test uses indices 0 to 3 as
		// name, email, subject and message, as the post's fields show.
		return fx(() -> ((GridPane) ((DialogPane) st.getScene().getRoot()).getContent()).getChildren().stream()
				.filter(n -> n instanceof TextInputControl).map(n -> (TextInputControl) n).toList());
	}

	/** A bad address gives the error and reopens the form with the entries; a good one is posted and stored. */
	@Test
	void contactPostsToTheStandIn() throws Exception {
		String title = JavaApplication.getLabel("cmsg");
		Platform.runLater(tb::fxHandleBtnMail);
		Stage st = window(title);
		List<TextInputControl> f = form(st);
		run(() -> {
			f.get(0).setText("Ann");
			// An address without an at sign, which the app rejects with an error window before the
			// form comes back.
			f.get(1).setText("ann.example.com");
			f.get(2).setText("Hi");
			f.get(3).setText("Hello");
		});
		press(st, ButtonType.OK);
		press(window(JavaApplication.getLabel("cmsgerrt")), ButtonType.OK);

		Stage again = window(title);
		List<TextInputControl> g = form(again);
		assertEquals(List.of("Ann", "ann.example.com", "Hi", "Hello"), fx(() -> g.subList(0, 4).stream().map(TextInputControl::getText).toList()));
		run(() -> g.get(1).setText("ann@example.com"));
		press(again, ButtonType.OK);
		press(window(JavaApplication.getLabel("cmsgsentt")), ButtonType.OK);

		File[] posts = received.toFile().listFiles();
		// Exactly one file means the rejected first attempt posted nothing; it also needs no other
		// test of the class to post into the shared folder.
		assertEquals(1, posts.length);
		String post = Files.readString(posts[0].toPath());
		assertTrue(post.contains("name: Ann\n") && post.contains("email: ann@example.com\n") && post.contains("subject: Hi\n")
				&& post.contains("msg: Hello\n\nAPPLOG:\n"), post);
		// Option 70 keeps the accepted address after sending.
		assertEquals("ann@example.com", AppOptionsStore.getInstance().getOption(70));
	}

	@Test
	void versionLinkShowsWhenTheStandInAnswersANewerVersion() throws Exception {
		// A freshly loaded Toolbar; its link may turn visible only some time after loading, so
		// waitFor polls rather than checking once.
		FxRootControl<Toolbar> rc = fx(() -> FxTools.load(AppFace.get().getFxml("Toolbar")));
		waitFor(() -> rc.controller.fxHypNewerVersion.isVisible());
		assertEquals(JavaApplication.getLabel("cnewversion"), fx(() -> rc.controller.fxHypNewerVersion.getText()));
	}

	/** Sharpen, saturation and exposure of the job, in hundredths. */
	static List<Long> parts(Job j) {
		// Rounding to hundredths avoids floating-point noise: strength 0.6, saturation 1.5 and
		// exposure 0.5 give 60, 150 and 50.
		return List.of(j.getJobParts().getSharpen().getStrength(), j.getJobParts().getColor().getSaturation(),
				j.getJobParts().getColor().getExposure()).stream().map(v -> Math.round(v * 100)).toList();
	}

	/** Copy from one job, paste and reset on another; one undo (or redo) takes back (or does again) a whole reset or paste, or one edit. */
	@Test
	void copyPasteResetUndoRedoChangeTheSelectedJob(@TempDir Path dir) throws Exception {
		String v = video("toolbar.mp4", "160x120", 25, 1, false);
		Job a = JobFactory.getJob(Files.copy(Path.of(v), dir.resolve("a.mp4")).toString(), JobPersistor.getInstance());
		Job b = JobFactory.getJob(Files.copy(Path.of(v), dir.resolve("b.mp4")).toString(), JobPersistor.getInstance());
		a.getJobParts().getSharpen().setStrength(0.6);
		a.getJobParts().getColor().setSaturation(1.5);
		a.getJobParts().getColor().setExposure(0.5);
		List<Long> copied = List.of(60L, 150L, 50L);
		// A one-element array lets the anonymous provider see the later switch from job a to job
		// b.
		Job[] selected = { a };
		tb.setDataProvider(new IToolbarDataProvider() {
			public Job getSelectedJobForCopy() { return selected[0]; }
			public Job[] getSelectedJobsForPasteReset() { return selected; }
			public IEditor getActiveEditor() { return null; }
		});
		try {
			run(tb::fxHandleBtnCopy);
			Stage st = window(JavaApplication.getLabel("copy"));
			run(() -> st.getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n)
					.filter(btn -> "Copy".equals(btn.getText())).findFirst().get().fire());
			assertFalse(fx(tb.fxBtnPaste::isDisabled));

			selected[0] = b;
			List<Long> plain = parts(b);
			// The copied values must differ from b's defaults, or paste and reset could not be
			// told apart.
			assertNotEquals(copied, plain);
			run(tb::fxHandleBtnPaste);
			assertEquals(copied, parts(b));
			run(tb::fxHandleBtnReset);
			assertEquals(plain, parts(b));
			// The first undo takes back the whole reset, the second the whole paste, and redo
			// repeats the paste.
			run(tb::fxHandleBtnUndo);
			assertEquals(copied, parts(b));
			run(tb::fxHandleBtnUndo);
			assertEquals(plain, parts(b));
			run(tb::fxHandleBtnRedo);
			assertEquals(copied, parts(b));

			// An edit made straight on the job still forms one undo step, undone back to the
			// pasted values and redone to 0.9.
			b.getJobParts().getSharpen().setStrength(0.9);
			run(tb::fxHandleBtnUndo);
			assertEquals(copied, parts(b));
			run(tb::fxHandleBtnRedo);
			assertEquals(0.9, b.getJobParts().getSharpen().getStrength(), 1e-9);
		} finally {
			// The toolbar is shared by every test, so the provider is removed even when an
			// assertion fails.
			tb.setDataProvider(null);
		}
	}
}
