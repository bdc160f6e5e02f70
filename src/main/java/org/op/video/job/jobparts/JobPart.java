/*
 * Base class for one processing stage of a job, such as color, noise or overlay. Each stage holds
 * an enabled flag and its own settings and supplies the filters to run. Subclasses bind their
 * setting properties to jobChange or jobChangeNoTn. Every setting change then calls Job.changed,
 * with or without a thumbnail refresh. Enabled changes also notify the observers in
 * obsEnabledChanged before the job is marked changed.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.observers.Delegs;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.opencv.core.Size;

public abstract class JobPart
{
	protected Job job;

	/**
	 * Listener for property changes in derived classes; marks the job as changed
	 */
	protected final NpPropertyListener jobChange = new NpPropertyListener()
	{
		// doUpdateJobThumbnail is read when the change happens, not when the listener is created.
		// Changing the flag later affects all properties bound here.
		@Override
		public final void invoke(NpProperty prop, Object newVal)
		{
			getJob().changed(doUpdateJobThumbnail);
		}
	};

	/**
	 * Listener for property changes in derived classes; marks the job as changed without updating the thumbnail
	 */
	protected final NpPropertyListener jobChangeNoTn = new NpPropertyListener()
	{
		@Override
		public final void invoke(NpProperty prop, Object newVal)
		{
			getJob().changed(false);
		}
	};

	/**
	 * Observers run before the job is notified, so they see the new enabled state first. Null
	 * entries in the list are skipped.
	 */
	private final NpPropertyListener enabledChangeListener = new NpPropertyListener()
	{
		@Override
		public final void invoke(NpProperty prop, Object newVal)
		{
			for (Delegs.VoidObserver l : obsEnabledChanged)
				if (l != null) l.invoke();
			getJob().changed(doUpdateJobThumbnail);
		}
	};

	public final List<Delegs.VoidObserver> obsEnabledChanged = new ArrayList<>();

	/**
	 * Starts disabled. The listener is attached here, so every setEnabled call that changes the
	 * value notifies observers and the job.
	 */
	protected NpPropertyBoolean enabled = new NpPropertyBoolean(enabledChangeListener, false);

	/**
	 * Defaults to true
	 */
	protected boolean doUpdateJobThumbnail = true;

	public JobPart(Job job, boolean doUpdateJobThumbnail)
	{
		setJob(job);
		this.doUpdateJobThumbnail = doUpdateJobThumbnail;
	}

	/**
	 * A null source size lets subclasses build their filters without knowing the frame size.
	 */
	public final List<FilterBase> getFilters(boolean preView) { return getFilters(preView, null); }

	public abstract List<FilterBase> getFilters(boolean preView, Size sourceSize);

	public Job getJob() { return job; }

	public NpPropertyBoolean enabledProperty() { return enabled; }

	public abstract boolean isAvailable();

	public boolean isEnabled() { return enabled.get(); }

	protected boolean isImageJob()
	{
		// Returns false when there is no job or input file yet, so early calls do not fail.
		return ((job != null && job.getInputFile() != null) ? job.getInputFile().isImage() : false);
	}

	public abstract boolean needsAnalysis();

	public abstract void reset();

	public void setEnabled(boolean enabled) { this.enabled.set(enabled); }

	public void setJob(Job job) { this.job = job; }
}
