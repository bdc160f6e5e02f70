package org.op.video.job;

/**
 * One history entry of a job's settings: the job XML saved at a date.
 */
public class SavedJobData {
	/**
	 * All fields are final, so an entry never changes once it is built.
	 */
	private final long id;
	private final String date;
	private final String xml;

	public SavedJobData(long id, String date, String xml) {
		this.id = id;
		this.date = date;
		this.xml = xml;
	}

	public long getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public String getXml() {
		return xml;
	}
}
