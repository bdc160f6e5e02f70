package org.op.video.job;

/**
 * Thrown when a file cannot be turned into a job.
 */
public class JobCreateException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String msg;

	public JobCreateException(String msg) {
		super(msg);
		// The message is kept apart from the exception so getMsg returns it.
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
