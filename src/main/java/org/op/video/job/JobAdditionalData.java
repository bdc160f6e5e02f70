/*
 * Keeps a job's masked-overlay mask as persistable data in its own database column, stored in maps
 * under MASKEDOVERLAY_MASK. Setting a mask reports a change to the owning job and marks the data
 * dirty, and marking it dirty notifies obsDataChanged.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.tools.misc.ArrayTools;
import org.op.tools.observers.Delegs.VoidObserver;

public class JobAdditionalData extends PersistableJobData {
	public final List<VoidObserver> obsDataChanged = new ArrayList<>();

	public final static String MASKEDOVERLAY_MASK = "maskedoverlay_mask_v2";

	private float[] overlayMask = null;

	private final Job job;

	public JobAdditionalData(Job j) {
		super();

		this.job = j;
	}

	@Override
	public void copyFrom(PersistableJobData pjd) {
		// A null mask in the source leaves this mask as it is.
		JobAdditionalData data = (JobAdditionalData) pjd;
		if (data.getOverlayMask() != null) {
			setOverlayMask(data.getOverlayMask());
		}
	}

	@Override
	public String getDbColumn() {
		return "S_DATA_ADDITIONAL";
	}

	public float[] getOverlayMask() {
		return overlayMask;
	}

	@Override
	public HashMap<String, Object> getPersistableData() {
		HashMap<String, Object> map = new HashMap<>();

		map.put(MASKEDOVERLAY_MASK, this.overlayMask);

		return map;
	}

	@Override
	public synchronized void setDirty(boolean dirty) {
		super.setDirty(dirty);

		if (dirty) {
			for (VoidObserver vo : obsDataChanged) {
				if (vo != null) {
					vo.invoke();
				}
			}
		}
	}

	public void setOverlayMask(float[] overlayMask) {
		// A mask can be set or replaced, but null is accepted only while no mask is set, so once
		// set the mask can't be cleared here.
		if (overlayMask != null || this.overlayMask == null) {
			this.overlayMask = overlayMask;

			if (job != null) {
				job.changed(false);
			}
			setDirty(true);
		}

	}

	@Override
	public void setPersistedData(HashMap<String, Object> map) {
		try {
			this.setOverlayMask((float[]) map.get(MASKEDOVERLAY_MASK));
		} catch (Exception e) {
			// A value of the wrong type falls back to null, which takes effect only if no mask is
			// set yet.
			setOverlayMask(null);
		}
	}

	public static boolean equals(JobAdditionalData data1, JobAdditionalData data2) {

		if (data1 == null && data2 == null) {
			return true;
		}

		// Exactly one null gives false; otherwise the masks are compared by ArrayTools.equals.
		if ((data1 != null || data2 != null) && (data1 == null || data2 == null)) {
			return false;
		}

		return ArrayTools.equals(data1.getOverlayMask(), data2.getOverlayMask());
	}

}
