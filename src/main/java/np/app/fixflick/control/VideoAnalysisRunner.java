package np.app.fixflick.control;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.video.analyzer.VideoAnalyzer;
import org.op.video.job.Job;
import org.op.video.job.JobAnalysisData;
import org.op.video.job.jobparts.JobParts;

/**
 * Runs the analysis of a video (histogram, shake transforms) off the UI thread and reports back
 * on the UI thread.
 */
public class VideoAnalysisRunner {

	private final Job job;

	public VideoAnalysisRunner(Job job) {
		this.job = job;
	}

	/**
	 * Analyses the job in a worker; done gets true when the analysis left the data the job's
	 * parts need.
	 */
	public void analyzeVideo(final Delegs.BooleanObserver done) {
		// An array, so the worker lambda can set it; the second runnable reads it after the worker
		// ends.
		final boolean[] success = { false };
		FxTools.runInWorker(() -> {
			try {
				new VideoAnalyzer(job).process();
				// Success means no job part still needs analysis, not just that process()
				// returned.
				success[0] = !job.getJobParts().needsAnalysis();
			} catch (Exception e) {
				JavaApplication.log(e);
			}
		}, () -> {
			// done is also called after a failure, with false.
			if (done != null)
				done.invoke(success[0]);
		});
	}

	/**
	 * Turns off the fixes whose analysis data is missing after a run; true when a part changed, so
	 * the panels must show the job again.
	 */
	public boolean checkAnalysisResult(boolean shakeFixSelected, boolean colorFixSelected) {
		boolean changed = false;
		JobAnalysisData data = job.getAnalysisData();
		JobParts parts = job.getJobParts();
		// Only a fix that was selected and is still on gets turned off.
		if (shakeFixSelected && data.getFrameTransList() == null && parts.getShake().isEnabled()) {
			parts.getShake().setEnabled(false);
			changed = true;
		}
		if (colorFixSelected && data.getHistogramMinMax() == null && parts.getColor().isAutoLevelsRequested()) {
			parts.getColor().setAutoLevelsRequested(false);
			changed = true;
		}
		return changed;
	}

}
