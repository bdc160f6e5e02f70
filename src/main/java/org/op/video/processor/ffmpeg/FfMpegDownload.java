package org.op.video.processor.ffmpeg;

import java.io.File;

import org.op.tools.app.JavaApplication;
import org.op.tools.os.OsTools;

/**
 * Where the ffmpeg download comes from (edition keys ffmpegdownload, ffmpegmd5, ffmpegsize) and
 * where it is saved (the app folder).
 */
public class FfMpegDownload {

	public static String getMd5() {
		return JavaApplication.getApp().getPropertyString("ffmpegmd5");
	}

	/**
	 * @return the local file the download is saved to
	 */
	public static String getSaveLocation() {
		String url = getUrl();
		// The file is named after the last path segment of the URL, e.g. a URL ending in /x/ff.zip
		// gives ff.zip; "ffmpeg" when there is no URL or it ends with '/'.
		String name = url == null ? "ffmpeg" : url.substring(url.lastIndexOf('/') + 1);
		if (name.isEmpty())
			name = "ffmpeg";
		return OsTools.getUserDir() + File.separator + "ffmpeg" + File.separator + name;
	}

	/**
	 * @return the size in bytes, -1 when unknown
	 */
	public static long getSize() {
		// A missing, blank or non-numeric value yields -1.
		try {
			return Long.parseLong(JavaApplication.getApp().getPropertyString("ffmpegsize").trim());
		} catch (Exception e) {
			return -1;
		}
	}

	public static String getUrl() {
		return JavaApplication.getApp().getPropertyString("ffmpegdownload");
	}
}
