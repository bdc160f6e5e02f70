package org.op.video.job;

import java.util.Map;
import java.util.TreeMap;

import org.op.opencv.CvTools;
import org.opencv.core.Mat;

/**
 * Timeline thumbnails of a video job, by time in ms.
 */
public class VideoThumbnails {
	private final Job job;
	private final TreeMap<Long, Mat> thumbnails = new TreeMap<>();

	public VideoThumbnails(Job job) {
		this.job = job;
	}

	public Job getJob() {
		return job;
	}

	public synchronized void putTn(long timeMs, Mat tn) {
		Mat old = thumbnails.put(timeMs, tn);
		if (old != null && old != tn) {
			CvTools.release(old);
		}
	}

	/**
	 * The thumbnail stored nearest at or before the time, null if there is none.
	 */
	public synchronized Mat getTn(long timeMs) {
		Map.Entry<Long, Mat> lower = thumbnails.floorEntry(timeMs);
		return lower == null ? null : lower.getValue();
	}

	public synchronized boolean hasTn(long timeMs) {
		return thumbnails.containsKey(timeMs);
	}

	public synchronized int size() {
		return thumbnails.size();
	}

	public synchronized void clear() {
		CvTools.release(thumbnails.values());
		thumbnails.clear();
	}
}
