package org.op.video.job;

import java.util.Map;
import java.util.TreeMap;

import org.op.opencv.CvTools;
import org.opencv.core.Mat;

/**
 * Timeline thumbnails of a video job, by time in ms.
 */
public class VideoThumbnails {
	private final TreeMap<Long, Mat> thumbnails = new TreeMap<>();

	public VideoThumbnails(Job job) {
	}

	public synchronized void putTn(long timeMs, Mat tn) {
		// The replaced Mat is released, except when the same Mat is put again, which would free
		// the stored thumbnail.
		Mat old = thumbnails.put(timeMs, tn);
		if (old != null && old != tn) {
			CvTools.release(old);
		}
	}

	/**
	 * The thumbnail stored nearest at or before the time, null if there is none.
	 */
	public synchronized Mat getTn(long timeMs) {
		// A time before the first thumbnail gives null.
		Map.Entry<Long, Mat> lower = thumbnails.floorEntry(timeMs);
		return lower == null ? null : lower.getValue();
	}

}
