package np.app.lqdlite.control;

import static org.junit.jupiter.api.Assertions.*;
import static org.op.TestMedia.*;

import java.util.HashMap;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.Test;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.opencv.core.Size;

/** The merger's rules: the merged size and fps, photo sections, the jobs map and hasJobs. */
class JobMergerTest {

	/** A fresh job, uncached as on the merge screen. */
	static Job job(String file) throws Exception {
		// Turned off and left off, so each call here gives a new job. Changes made in one test
		// then don't reach the jobs of another.
		JobFactory.useCache = false;
		return JobFactory.getJob(file);
	}

	static ObservableList<Job> list(Job... jobs) {
		return FXCollections.observableArrayList(jobs);
	}

	/** Videos give the smallest video size and lowest fps (photos then don't count), typed width and height win; else the photos' size. */
	@Test
	void mergerJobSizeAndFps() throws Exception {
		Job a = job(video("merger-a.mp4", "320x240", 25, 1, false));
		Job b = job(video("merger-b.mp4", "640x360", 30, 1, false));
		Job p = job(image("merger-p.jpg", "160x120"));
		// The order is b, p, a. Sections keep the list order, while size and fps come from a, the
		// smallest and slowest video.
		ObservableList<Job> jobs = list(b, p, a);
		JobMerger merger = new JobMerger();

		Job m = merger.getMergerJob(jobs, 0, 0, false);
		assertEquals(new Size(320, 240), m.getOutputSettings().getOutSize());
		assertEquals(25.0, m.getOutputSettings().getOutFps());
		assertFalse(m.getOutputSettings().isKeepAspectRatio());
		List<CutSection> cs = m.getCutSections().getList();
		assertEquals(List.of(b, p, a), cs.stream().map(CutSection::getJob).toList());
		// A photo section spans frames 0 to 1.
		assertEquals(0, cs.get(1).getStartFrame());
		assertEquals(1, cs.get(1).getEndFrame());

		assertEquals(new Size(200, 100), merger.getMergerJob(jobs, 200, 100, false).getOutputSettings().getOutSize());
		// A typed size counts only when both width and height are set. 200 by 0 keeps the videos'
		// 320x240.
		assertEquals(new Size(320, 240), merger.getMergerJob(jobs, 200, 0, false).getOutputSettings().getOutSize());

		// photos alone: the smallest photo width and height, at 25 fps
		m = merger.getMergerJob(list(p, job(image("merger-q.png", "200x100"))), 0, 0, false);
		// 160 is the smaller width (of 160 and 200) and 100 the smaller height (of 120 and 100),
		// so the size matches neither photo.
		assertEquals(new Size(160, 100), m.getOutputSettings().getOutSize());
		assertEquals(25.0, m.getOutputSettings().getOutFps());
	}

	/** Without settings each job goes alone; with them one job holds every section, a photo lasting the set time. */
	@Test
	void jobsMapMergesSectionsWithPhotosAsTimedSections() throws Exception {
		Job a = job(video("merger-a.mp4", "320x240", 25, 1, false));
		Job p = job(image("merger-p.jpg", "160x120"));
		ObservableList<Job> jobs = list(a, p);
		JobMerger merger = new JobMerger();

		// With null settings there is one entry per job, each mapped to itself alone.
		HashMap<Job, List<Job>> single = merger.getJobsMaps(jobs, null);
		assertEquals(2, single.size());
		assertEquals(List.of(a), single.get(a));

		Job m = merger.getMergerJob(jobs, 0, 0, false);
		m.getOutputSettings().setImageOutputAsVideoDurationS(3);
		m.getOutputSettings().setOutSize(200, 100);
		// Set after the merger job is made. The merged section must still show it, since
		// getJobsMaps reads the jobs as they are then.
		a.getCutSections().get(0).setStartFrame(5);
		HashMap<Job, List<Job>> merged = merger.getJobsMaps(jobs, m.getOutputSettings());
		assertEquals(1, merged.size());
		Job out = merged.values().iterator().next().get(0);
		assertFalse(out.getInputFile().isImage());
		assertEquals(new Size(200, 100), out.getOriginalSize());
		List<CutSection> cs = out.getCutSections().getList();
		assertEquals(2, cs.size());
		assertEquals(5, cs.get(0).getStartFrame());
		assertTrue(cs.get(1).getJob().getInputFile().isImage());
		// 3 s of photo is 3000 ms.
		assertEquals(3000, cs.get(1).getDurationMs(false, cs.get(1).getJob().getOutputSettings().getImageOutputAsVideoDurationS()));
		assertTrue(cs.stream().allMatch(c -> c.getMergerJob() == m));
		// The section's job takes the merged size while a keeps 320x240, so the section's job is
		// not a itself.
		assertEquals(new Size(200, 100), cs.get(0).getJob().getOutputSettings().getOutSize());
		assertEquals(new Size(320, 240), a.getOutputSettings().getOutSize());
	}

	/** Something to export: a photo, or a video with an enabled section. */
	@Test
	void hasJobsNeedsAPhotoOrAnEnabledSection() throws Exception {
		Job a = job(video("merger-a.mp4", "320x240", 25, 1, false));
		JobMerger merger = new JobMerger();
		assertFalse(merger.hasJobs(list()));
		// A video whose only section is disabled has nothing to export.
		a.getCutSections().get(0).setEnabled(false);
		assertFalse(merger.hasJobs(list(a)));
		assertTrue(merger.hasJobs(list(a, job(image("merger-p.jpg", "160x120")))));
		a.getCutSections().get(0).setEnabled(true);
		assertTrue(merger.hasJobs(list(a)));
	}
}
