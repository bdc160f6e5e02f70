/*
 * Contract for a video editor: binding a job, stopping, resuming and disposing it, refreshing the
 * filter cache with an immediate or delayed redraw, and reporting analysis to a boolean observer.
 */
package np.app.fixflick.control;

import javafx.stage.Stage;

import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public interface IEditor {

	void setJobsView(JobsViewAdvanced view);
	boolean setJob(Job job);
	Job getJob();
	FiltersPanel getFiltersPanel();

	void stop();
	void resume();
	void dispose();
	PlayerAnchorPane getPlayer();

	Stage getEditorDialogStage();
	void updateFilterCacheAndShowCurrentFrame();
	void updateFilterCacheAndShowCurrentFrameDelayed();
	void analyzeVideo(Delegs.BooleanObserver observer);
}
