/*
 * Builds an HTML5 page whose video element lists the exported mp4, webm and ogv files recorded in
 * the job's OutputSettings. writeHtml gathers the files that exist and takes the page name and
 * folder from the first one. It turns Html5Options into element attributes and may have
 * writePoster extract a JPG with FFmpeg, then writes the page as UTF-8. writtenFile keeps the path
 * of the last page written successfully.
 */
package org.op.video.html5;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Writes the HTML5 page for the videos an export wrote (mp4, webm, ogv), next to them, with a
 * poster image when one is asked for.
 */
public class Html5CodeWriter {
	/**
	 * This order fixes the order of the source tags, which browsers try first to last, and which
	 * file names the page.
	 */
	private static final String[][] TYPES = { { "mp4", "video/mp4" }, { "webm", "video/webm" }, { "ogv", "video/ogg" } };

	private String writtenFile = null;

	/**
	 * @return the page written last, or null
	 */
	public String getWrittenFile() {
		return writtenFile;
	}

	private static String esc(String s) {
		// Ampersands are replaced first, so the entities added by the later replacements are not
		// escaped again.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Writes the page for the job's written videos; nothing when none was written.
	 */
	public void writeHtml(Job job, Html5Options options) {
		OutputSettings os = job.getOutputSettings();
		StringBuilder sources = new StringBuilder();
		File first = null;
		for (String[] t : TYPES) {
			String f = os.getWrittenOutputFile(t[0]);
			// Files that were recorded but no longer exist are left out of the page.
			if (f == null || !new File(f).exists())
				continue;
			if (first == null)
				first = new File(f);
			sources.append("  <source src=\"").append(esc(new File(f).getName())).append("\" type=\"").append(t[1]).append("\">\n");
		}
		if (first == null) {
			JavaApplication.log("HTML5: no video written for " + job.getInputFile().getFileName());
			return;
		}
		// Cut at the last dot, e.g. clip_1.mp4 gives clip_1.html and clip_1_poster.jpg.
		String base = first.getName().substring(0, first.getName().lastIndexOf('.'));
		File dir = first.getAbsoluteFile().getParentFile();

		StringBuilder attrs = new StringBuilder();
		if (options.getWidth() > 0)
			attrs.append(" width=\"").append(options.getWidth()).append("\"");
		if (options.getHeight() > 0)
			attrs.append(" height=\"").append(options.getHeight()).append("\"");
		if (options.isControls())
			attrs.append(" controls");
		if (options.isAutoplay())
			attrs.append(" autoplay");
		// preload is always written, as either auto or none.
		attrs.append(options.isPreload() ? " preload=\"auto\"" : " preload=\"none\"");
		if (options.isLoop())
			attrs.append(" loop");
		if (options.isMuted())
			attrs.append(" muted");
		if (options.isPlaysInline())
			attrs.append(" playsinline");
		int posterFrame = options.getPosterFrameIndex();
		if (posterFrame >= 0) {
			File poster = new File(dir, base + "_poster.jpg");
			// Converts the frame index to seconds, e.g. frame 50 at 25 fps gives 2.000 s; the
			// floor of 1 avoids dividing by zero when the rate is unknown.
			if (writePoster(first, posterFrame / Math.max(1.0, job.getFps()), poster))
				attrs.append(" poster=\"").append(esc(poster.getName())).append("\"");
		}

		String html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + esc(base) + "</title>\n</head>\n<body>\n<video"
				+ attrs + ">\n" + sources + "</video>\n</body>\n</html>\n";
		File page = new File(dir, base + ".html");
		try {
			Files.write(page.toPath(), html.getBytes(StandardCharsets.UTF_8));
			// Set only after a successful write; a failed write leaves the previous value.
			writtenFile = page.getAbsolutePath();
			JavaApplication.log("HTML5 page written: " + writtenFile);
		} catch (IOException e) {
			JavaApplication.log(e);
		}
	}

	/**
	 * Grabs the frame at the time from the written video into a JPG.
	 */
	private boolean writePoster(File video, double timeS, File poster) {
		FfMpegExecutor ff = new FfMpegExecutor();
		// -ss before -i seeks in the input, -frames:v 1 stops after one frame, and -y overwrites
		// an earlier poster; Locale.ROOT keeps a dot as the decimal separator.
		for (String a : new String[] { "-y", "-v", "error", "-ss", String.format(Locale.ROOT, "%.3f", timeS), "-i", video.getAbsolutePath(),
				"-frames:v", "1", "-q:v", "2", poster.getAbsolutePath() })
			ff.addArgument(a);
		try {
			// Succeeds only when FFmpeg exits with 0 and the JPG exists; otherwise no poster
			// attribute is added.
			return ff.execute() == 0 && poster.exists();
		} catch (Exception e) {
			JavaApplication.log(e);
			return false;
		}
	}
}
