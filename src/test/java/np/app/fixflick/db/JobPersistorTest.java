/*
 * Checks that JobPersistor keeps a job's settings, analysis data and cut sections, and that undo
 * and redo walk its change history. The test edits a job from the store, then closes the options
 * connection and turns the JobFactory cache off so that a second getJob has to rebuild the job
 * from the store. It then compares the values and steps through the history with undo and redo.
 */
package np.app.fixflick.db;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.TestMedia;
import org.op.tools.db.options.AppOptionsStore;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;

class JobPersistorTest {

	/** Settings and analysis data come back from a reopened store; undo and redo walk the history. */
	@Test
	void keepsSettingsAndHistoryOfAFile(@TempDir Path dir) throws Exception {
		String file = Files.copy(Path.of(TestMedia.video("persist.mp4", "160x120", 25, 2, true)), dir.resolve("p.mp4"))
				.toString();
		JobPersistor store = JobPersistor.getInstance();
		Job job = JobFactory.getJob(file, store);
		job.getJobParts().getSharpen().setStrength(0.6);
		job.getOutputSettings().setQuality(33);
		job.getAnalysisData().setHistogramHist(new long[] { 1, 2, 3 });
		job.getCutSections().get(0).setStartFrame(12);

		// Closing the connection and skipping the cache make getJob read back what the store
		// wrote, as assertNotSame confirms; the finally block turns the cache back on for later
		// tests.
		AppOptionsStore.closeConnection();
		JobFactory.useCache = false;
		Job again;
		try {
			again = JobFactory.getJob(file, store);
		} finally {
			JobFactory.useCache = true;
		}
		assertNotSame(job, again);
		assertEquals(0.6, again.getJobParts().getSharpen().getStrength(), 1e-9);
		assertEquals(33, again.getOutputSettings().getQuality());
		assertArrayEquals(new long[] { 1, 2, 3 }, again.getAnalysisData().getHistogramHist());
		assertEquals(12, again.getCutSections().get(0).getStartFrame());

		// One undo reverts only the newest change: the start frame set last goes back to 0, while
		// the quality set before it stays 33.
		assertTrue(store.undo(again));
		assertEquals(0, again.getCutSections().get(0).getStartFrame());
		assertEquals(33, again.getOutputSettings().getQuality());
		assertTrue(store.redo(again));
		assertEquals(12, again.getCutSections().get(0).getStartFrame());
		// A second redo returns false because the history is already at its newest entry.
		assertFalse(store.redo(again));

		// a change after an undo drops the entries redo could reach
		assertTrue(store.undo(again));
		again.getOutputSettings().setQuality(50);
		assertFalse(store.redo(again));
		assertTrue(store.undo(again));
		assertEquals(33, again.getOutputSettings().getQuality());
		assertEquals(0, again.getCutSections().get(0).getStartFrame());
	}
}
