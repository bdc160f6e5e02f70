package org.op.video.converting;

import java.io.File;

import org.op.tools.app.JavaApplication;
import org.op.tools.os.OsTools;
import org.op.video.job.JobCreateException;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Transcodes an input that can't be read directly into an H.264/AAC proxy video in the app
 * folder (made once per file and modification time).
 */
public class VideoProxyMaker {

	/**
	 * @return the path of the proxy video
	 */
	public String getProxyVideo(String path) throws JobCreateException {
		File in = new File(path);
		File dir = new File(OsTools.getUserDir(), "proxy");
		dir.mkdirs();
		// The key changes when the input is modified, so an edited file gets a new proxy instead
		// of the old one.
		String key = Integer.toHexString((in.getAbsolutePath() + in.lastModified()).hashCode());
		File proxy = new File(dir, in.getName() + "_" + key + ".mp4");
		// An empty file is taken as unfinished and made again.
		if (proxy.exists() && proxy.length() > 0)
			return proxy.getAbsolutePath();
		// Written under a temporary name and renamed only on success, so a half-written file is
		// never taken for a finished proxy.
		File tmp = new File(dir, proxy.getName() + ".part.mp4");
		FfMpegExecutor ff = new FfMpegExecutor();
		// The trailing ? makes the audio map optional, so inputs without sound still convert.
		for (String a : new String[] { "-y", "-v", "error", "-i", path, "-map", "0:v:0", "-map", "0:a:0?", "-c:v", "libx264",
				"-preset", "veryfast", "-crf", "18", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "192k", tmp.getAbsolutePath() })
			ff.addArgument(a);
		try {
			int code = ff.execute();
			if (code != 0 || !tmp.exists() || !tmp.renameTo(proxy)) {
				JavaApplication.log("proxy failed: " + ff.getErrorOutput());
				tmp.delete();
				throw new JobCreateException(path);
			}
		} catch (JobCreateException e) {
			throw e;
		} catch (Exception e) {
			JavaApplication.log(e);
			tmp.delete();
			throw new JobCreateException(path);
		}
		return proxy.getAbsolutePath();
	}
}
