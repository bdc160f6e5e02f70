package np.app.fixflick.control;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;

import org.op.video.job.Job;

/**
 * Controller of a jobs list: shows the jobs, and keeps the listed jobs' settings bound together
 * through the binders while two or more are listed.
 */
public class JobsView {

	@FXML public ListView<Job> fxListJobs;

	protected ObservableList<Job> jobs = null;

	private volatile boolean showing = false;

	private JobsPaneJobsBinder jobsBinder = null;
	private JobsPaneSectionsBinder sectionsBinder = null;

	private final ListChangeListener<Job> listListener = new ListChangeListener<Job>() {
		@Override
		public void onChanged(Change<? extends Job> c) {
			// Any change to the list (add, remove, replace) rebinds every job.
			bindJobs();
		}
	};

	protected void bindJobs() {
		if (jobs == null)
			return;
		// Each binder may be absent and is skipped on its own.
		if (jobsBinder != null)
			jobsBinder.doBinding(jobs);
		if (sectionsBinder != null)
			sectionsBinder.doBinding(jobs);
	}

	/**
	 * Previews are refreshed only while the view is showing.
	 */
	public boolean isShowing() {
		return showing;
	}

	public void setJobList(ObservableList<Job> jobs) {
		// The listener moves to the new list, so the old list no longer triggers rebinding.
		if (this.jobs != null)
			this.jobs.removeListener(listListener);
		this.jobs = jobs;
		fxListJobs.setItems(jobs);
		// jobs must not be null here.
		jobs.addListener(listListener);
		bindJobs();
	}

	public void setJobsBinder(JobsPaneJobsBinder jobsBinder, JobsPaneSectionsBinder sectionsBinder) {
		this.jobsBinder = jobsBinder;
		this.sectionsBinder = sectionsBinder;
		bindJobs();
	}

	public void setShowing(boolean showing) {
		this.showing = showing;
	}

}
