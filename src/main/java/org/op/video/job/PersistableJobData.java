package org.op.video.job;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.tools.observers.Delegs.VoidObserver;

/**
 * Data of a job that the persistor stores in its own column; only dirty data is written.
 */
public abstract class PersistableJobData {
	private boolean dirty = false;

	/**
	 * called after the data became dirty, e.g. so a persistor writes it
	 */
	public final List<VoidObserver> obsDirty = new CopyOnWriteArrayList<>();

	public PersistableJobData() {
	}

	public abstract String getDbColumn();

	public abstract HashMap<String, Object> getPersistableData();

	public abstract void setPersistedData(HashMap<String, Object> map);

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Observers run on every call with true, even if the data was already dirty; clearing the flag
	 * notifies no one.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		if (dirty) {
			// The copy-on-write list lets an observer remove itself or add another while it is
			// being called.
			for (VoidObserver o : obsDirty) {
				o.invoke();
			}
		}
	}

	/**
	 * Takes over the values of another data object of the same kind.
	 */
	public void copyFrom(PersistableJobData pjd) {
		// Goes through the map form, so this works only if the other object's map has the keys
		// setPersistedData reads.
		setPersistedData(pjd.getPersistableData());
	}
}
