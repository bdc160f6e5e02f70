package org.op.video.processor;

import java.util.List;
import java.util.Locale;

import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Second pass of a GIF export: encodes the processed frames with the palette of the first pass
 * (ffmpeg paletteuse), played forward then backward when bounce is set.
 */
public class VideoProcessorPaletteUse extends VideoProcessor {
	private final String palettePng;

	public VideoProcessorPaletteUse(Job job, String palettePng) {
		super(job);
		this.palettePng = palettePng;
	}

	@Override
	protected void putOutput(FfMpegExecutor ff, OutputCodecVideo codec, List<Part> parts, double outFps, String outFile) {
		// The palette is the second input, so it is [1:v] in the filter graph while the frames are
		// [0:v].
		ff.addArgument("-i");
		ff.addArgument(palettePng);
		ff.addArgument("-filter_complex");
		// With bounce the stream is split, one copy reversed and appended, so the palette is
		// applied to forward then backward playback; reverse holds every frame in memory.
		if (job.getOutputSettings().isBounce())
			ff.addArgument("[0:v]split[a][b];[b]reverse[r];[a][r]concat=n=2:v=1:a=0[v];[v][1:v]paletteuse");
		else
			ff.addArgument("[0:v][1:v]paletteuse");
		ff.addArgument("-an");
		codec.putVideoParams(ff, job);
		codec.putMetaParams(ff, job);
		ff.addArgument("-r");
		// Locale.ROOT keeps a dot as decimal separator whatever the default locale, e.g.
		// 29.970030.
		ff.addArgument(String.format(Locale.ROOT, "%.6f", outFps));
		ff.addArgument(outFile);
	}
}
