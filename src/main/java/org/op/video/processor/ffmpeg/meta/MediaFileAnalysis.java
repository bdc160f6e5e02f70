/*
 * Runs ffprobe on one file, asking for a fixed set of format and stream fields in its default text
 * output, and parses the bracketed sections into one key-value map per stream plus one for the
 * format. The first video stream and the first audio stream found become VideoStreamInfo and
 * AudioStreamInfo, and the format map supplies the fallback duration. A failure to run or parse
 * yields null rather than an exception.
 */
package org.op.video.processor.ffmpeg.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Reads what a media file holds with ffprobe.
 */
public class MediaFileAnalysis {

	/**
	 * @return the file's description, null if ffprobe cannot read it
	 */
	public VideoInfo analyze(String path) {
		List<HashMap<String, String>> streams = new ArrayList<>();
		HashMap<String, String> format = null;
		try {
			FfMpegExecutor probe = new FfMpegExecutor(FfMpegExecutor.getFfProbeBinary());
			probe.addArgument("-v");
			probe.addArgument("error");
			probe.addArgument("-show_entries");
			// Only these fields are printed; rotation can arrive as a stream tag (TAG:rotate) or
			// as side data (rotation), and both are read below.
			probe.addArgument("format=duration:stream=codec_type,codec_name,width,height,avg_frame_rate,"
					+ "r_frame_rate,sample_rate,channels,duration,field_order:stream_tags=rotate:stream_side_data=rotation");
			probe.addArgument("-of");
			probe.addArgument("default");
			probe.addArgument(path);
			String out = probe.executeForOutput();
			if (out == null) {
				return null;
			}
			HashMap<String, String> section = null;
			for (String line : out.split("\\R")) {
				line = line.trim();
				if (line.equals("[STREAM]")) {
					// Each [STREAM] opens a fresh map, and key=value lines go into whichever
					// section is open.
					streams.add(section = new HashMap<>());
				} else if (line.equals("[FORMAT]")) {
					format = section = new HashMap<>();
				} else if (line.startsWith("[/")) {
					// A closing tag such as [/STREAM] ends the section, so lines between sections
					// are dropped.
					section = null;
				} else if (section != null && line.indexOf('=') > 0) {
					int eq = line.indexOf('=');
					String key = line.substring(0, eq);
					// the side data's rotation must not overwrite a value of the stream
					if (!section.containsKey(key)) {
						section.put(key, line.substring(eq + 1));
					}
				}
			}
		} catch (Exception e) {
			JavaApplication.log(e);
			return null;
		}
		// Without a [FORMAT] section there is no file duration, so the file counts as unreadable.
		if (format == null) {
			return null;
		}

		VideoStreamInfo video = null;
		AudioStreamInfo audio = null;
		for (HashMap<String, String> s : streams) {
			String type = s.get("codec_type");
			if ("video".equals(type) && video == null) {
				int w = toInt(s.get("width")), h = toInt(s.get("height"));
				// Side data wins over the tag, and the absolute value makes -90 and 90 alike; 270
				// % 180 is also 90, so a 1920x1080 stream with rotation -90 reports 1080x1920.
				int rot = (int) Math.abs(toDouble(s.containsKey("rotation") ? s.get("rotation") : s.get("TAG:rotate")));
				if (rot % 180 == 90) {
					int t = w;
					w = h;
					h = t;
				}
				// The average rate is preferred; the nominal rate is used only when the average
				// parses to zero or below, or fails to parse.
				double fps = toRate(s.get("avg_frame_rate"));
				if (fps <= 0) {
					fps = toRate(s.get("r_frame_rate"));
				}
				double dur = toDouble(s.get("duration"));
				String fo = s.get("field_order");
				boolean interlaced = fo != null && (fo.equals("tt") || fo.equals("bb") || fo.equals("tb") || fo.equals("bt"));
				// rounded up, so that floor(ms * fps / 1000) counts the last frame (1.001 s at 29.97 fps: 30)
				video = new VideoStreamInfo(w, h, fps, dur > 0 ? (long) Math.ceil(dur * 1000.0) : -1, interlaced);
			} else if ("audio".equals(type) && audio == null) {
				audio = new AudioStreamInfo(s.get("codec_name"), toInt(s.get("channels")), toInt(s.get("sample_rate")));
			}
		}
		// A missing or unparsable format duration gives 0 here.
		long durationMs = (long) Math.ceil(toDouble(format.get("duration")) * 1000.0);
		if (video != null && video.getDurationMs() > 0) {
			durationMs = video.getDurationMs();
		}
		return new VideoInfo(path, durationMs, video, audio);
	}

	/**
	 * @return the duration in ms, 0 if the file is no readable media
	 */
	public long getDuration(String path) {
		VideoInfo info = analyze(path);
		return info == null ? 0 : Math.max(0, info.getDuration());
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static double toDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * "30000/1001" as a number, 0 if unknown
	 */
	private static double toRate(String s) {
		// Splits on the slash: "30000/1001" gives about 29.97, a plain "25" gives 25, and null or
		// text throws and returns 0.
		try {
			String[] p = s.split("/");
			double r = Double.parseDouble(p[0]);
			return p.length > 1 ? r / Double.parseDouble(p[1]) : r;
		} catch (Exception e) {
			return 0;
		}
	}
}
