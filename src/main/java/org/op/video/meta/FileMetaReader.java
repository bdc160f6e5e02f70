package org.op.video.meta;

import java.io.File;

import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.meta.MediaFileAnalysis;
import org.op.video.processor.ffmpeg.meta.VideoFrameReader;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Reads the meta data of a job's file: photos with OpenCV, videos with ffprobe. Sets the job's
 * meta, original size and thumbnail (at most THUMB_SIZE on each side).
 */
public class FileMetaReader {
	/**
	 * videos are read only while this is set
	 */
	public static boolean ALLOWVIDEO = true;

	public static final int THUMB_SIZE = 640;

	/**
	 * @param cacheRead
	 *            asked first for a video's meta, may be null
	 * @param cacheWrite
	 *            receives a video's meta once read, may be null
	 * @return true if the file could be read
	 */
	public boolean readMeta(Job job, ICachedFileMetaReader cacheRead, ICachedFileMetaWriter cacheWrite) {
		String name = job.getInputFile().getFileName();
		String file = job.getInputFile().getReadFileName();
		// Existence is checked on the file name, while the pixels are read from the read file
		// name.
		if (!new File(name).isFile()) {
			return false;
		}

		if (job.getInputFile().isImage()) {
			Mat img = CvTools.readImage(file, org.opencv.imgcodecs.Imgcodecs.IMREAD_COLOR);
			if (CvTools.isEmpty(img)) {
				return false;
			}
			// a photo is described like a file without streams, so code reading the job's video
			// info finds no video and no audio
			job.setMeta(new VideoInfo(name, 0, null, null));
			job.setOriginalSize(img.size());
			job.setThumbnail(getThumbnail(img));
			return true;
		}

		// Photos are read regardless of ALLOWVIDEO; only videos stop here.
		if (!ALLOWVIDEO) {
			return false;
		}
		// The cache is used only for videos, and only a cached VideoInfo counts.
		MetaInfo cached = cacheRead != null ? cacheRead.getCachedMeta(name) : null;
		VideoInfo info = cached instanceof VideoInfo ? (VideoInfo) cached : new MediaFileAnalysis().analyze(file);
		// A file without a video stream, or with width 0 or less, counts as unreadable.
		if (info == null || info.getVideo() == null || info.getVideo().getWidth() <= 0) {
			return false;
		}
		// A reference comparison: only freshly analysed info is written to the cache.
		if (cacheWrite != null && cached != info) {
			cacheWrite.putCachedMeta(name, info);
		}
		job.setMeta(info);
		job.setOriginalSize(new Size(info.getVideo().getWidth(), info.getVideo().getHeight()));
		// Only sets interlacing, never clears it.
		if (info.getVideo().isInterlaced()) {
			job.setInterlaced(true);
		}
		// If the frame read fails, false is returned with the meta and size already set on the
		// job.
		Mat frame = new VideoFrameReader(job).getFrame("0");
		if (CvTools.isEmpty(frame)) {
			return false;
		}
		job.setThumbnail(getThumbnail(frame));
		return true;
	}

	/**
	 * the image fitted into THUMB_SIZE (never enlarged); the given image is released when a smaller
	 * copy is made
	 */
	private static Mat getThumbnail(Mat img) {
		// A small image is returned as it is. Either way, the caller receives the Mat to keep.
		if (img.width() <= THUMB_SIZE && img.height() <= THUMB_SIZE) {
			return img;
		}
		Mat tn = CvTools.resize(img, CvTools.fitIn(img.width(), img.height(), THUMB_SIZE, THUMB_SIZE));
		CvTools.release(img);
		return tn;
	}
}
