/*
 * Base for job parts whose output size can change when a setting changes.
 * adjustSizeAffectingSetting reads the size, runs the setting change, reads the size again, and
 * then fires every obsSizeChanged observer if the part is enabled and not fixed in size.
 */
package org;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPart;
import org.opencv.core.Size;

public abstract class AdjustableSizePart extends JobPart {
	private boolean fixedSize = false;
	public List<Delegs.VoidObserver> obsSizeChanged = new ArrayList<>();

	public AdjustableSizePart(Job job, boolean multi, boolean fixedSize) {
		super(job, multi);
		this.fixedSize = fixedSize;
	}

	public abstract Size getAdjustedSize();

	public void adjustSizeAffectingSetting(Runnable r) {
		Size size0 = null;
		try {
			// An exception here only means the old size is unknown, so size0 stays null.
			size0 = getAdjustedSize();
		} catch (Exception e) {
		}

		r.run();

		// notify size observers if the size could be determined before the change
		if (size0 != null) {
			getAdjustedSize();
			// Old and new sizes are not compared, so observers fire even when the size did not
			// change. An exception from the second read above propagates to the caller.
			if (isEnabled() && !fixedSize) {
				for (Delegs.VoidObserver l : obsSizeChanged) {
					l.invoke();
				}
			}
		}
	}

}
