package org.op.video.job;

/**
 * Loads and saves the settings of a job.
 */
public interface IJobPersistor {
	/**
	 * @param undoingOrRedoing
	 *            true when the save comes from walking the history, so no history entry is added
	 */
	void saveSettings(Job job, boolean undoingOrRedoing);

	/**
	 * @return true if settings were stored for the job's file and have been applied
	 */
	boolean loadSettings(Job job) throws Exception;
}
