/*
 * Checks the merge edition's main window and what happens to dropped files. The first test reads
 * the stage, the scene and the toolbar on the FX thread. The second test posts createJobs with
 * files that cannot all be imported and dismisses the import error dialog. Once createJobs has
 * returned, it compares the job list and the music link with the dropped files.
 */
package np.app.fixflick.lite;

import static org.junit.jupiter.api.Assertions.*;
import static org.op.TestMedia.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import np.app.fixflick.control.Toolbar;
import np.app.lqdlite.LqdLiteApp;
import np.app.lqdlite.control.RootPaneMerge;

import org.junit.jupiter.api.Test;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;

class RootSceneLiteTest {

	/** The merge edition's window: the toolbar (with DEMO and the key link) above the merge list. */
	@Test
	void startShowsToolbarAboveMergeList() {
		LqdLiteApp app = startApp();
		// All the assertions run inside fx, so they read the JavaFX nodes on the FX thread.
		fx(() -> {
			Stage st = app.getMainStage();
			assertTrue(st.isShowing());
			assertEquals("Video Merger", st.getTitle());
			RootSceneLite scene = (RootSceneLite) st.getScene();
			assertTrue(scene.getRp() instanceof RootPaneMerge);
			Toolbar tb = scene.getToolbar();
			Node list = scene.lookup("#fxListJobs");
			assertSame(scene, tb.fxBtnOpen.getScene());
			// Comparing the scene Y of the Open button's origin with the list's origin shows the
			// toolbar lies above the list.
			assertTrue(tb.fxBtnOpen.localToScene(0, 0).getY() < list.localToScene(0, 0).getY());
			// The licence box holds the DEMO label first and the key-entry hyperlink second.
			assertEquals("DEMO", ((Label) tb.fxHbLicense.getChildren().get(0)).getText());
			assertEquals(JavaApplication.getLabel("lickeyenter"), ((Hyperlink) tb.fxHbLicense.getChildren().get(1)).getText());
			return null;
		});
	}

	/** Dropped files: videos become jobs in the list, the mp3 the music, a text file the import error. */
	@Test
	@SuppressWarnings("unchecked")
	void droppedFilesBecomeJobsMusicAndImportError() throws Exception {
		RootSceneLite scene = (RootSceneLite) startApp().getMainStage().getScene();
		File txt = new File(DIR, "merge-notes.txt");
		List<File> files = new ArrayList<>(List.of(new File(video("merge-1.mp4", "160x120", 25, 1, true)),
				new File(video("merge-2.mp4", "160x120", 25, 1, false)), new File(audio("merge-music.mp3", 1)), txt));
		Files.writeString(txt.toPath(), "not a video"); // in the media folder, which video() makes
		ListView<Job> list = fx(() -> (ListView<Job>) scene.lookup("#fxListJobs"));
		int before = fx(() -> list.getItems().size());

		CountDownLatch done = new CountDownLatch(1);
		// createJobs is posted without waiting so this thread stays free to find and dismiss the
		// import error dialog. The latch, awaited for up to 30 seconds after OK, shows createJobs
		// has returned before the list is read.
		Platform.runLater(() -> {
			scene.createJobs(files);
			done.countDown();
		});
		Stage err = window(JavaApplication.getLabel("importerrt"));
		String msg = fx(() -> ((DialogPane) err.getScene().getRoot()).getContentText());
		// The error message must name the text file and not the mp3, which is taken as music
		// rather than refused.
		assertTrue(msg.contains(txt.getAbsolutePath()) && !msg.contains("merge-music"), msg);
		press(err, ButtonType.OK);
		assertTrue(done.await(30, TimeUnit.SECONDS));

		fx(() -> {
			// The list may already hold jobs from before, so only the entries added after the
			// earlier count are checked. Two videos come in drop order, and neither the mp3 nor
			// the text file adds a job.
			List<Job> items = list.getItems().subList(before, list.getItems().size());
			assertEquals(2, items.size());
			assertEquals(files.get(0).getAbsolutePath(), items.get(0).getInputFile().getFileName());
			assertEquals(files.get(1).getAbsolutePath(), items.get(1).getInputFile().getFileName());
			// The mp3's absolute path shows as the text of the merge pane's music hyperlink.
			assertEquals(files.get(2).getAbsolutePath(), ((RootPaneMerge) scene.getRp()).fxHyMusic.getText());
			return null;
		});
	}
}
