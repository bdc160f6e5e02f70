package org.op.video.processor;

import java.util.List;

import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * First pass of a GIF export: the processed frames go through ffmpeg's palettegen into a palette
 * PNG, used by the second pass.
 */
public class VideoProcessorPaletteGen extends VideoProcessor {
	/**
	 * Path of the palette PNG; getOutputFile returns it, and the second pass reads the palette
	 * back from the same path.
	 */
	private final String palettePng;

	public VideoProcessorPaletteGen(Job job, String palettePng) {
		super(job);
		this.palettePng = palettePng;
	}

	@Override
	protected String getOutputFile(OutputCodecVideo codec, String base) {
		return palettePng;
	}

	@Override
	protected boolean isRecordOutput() {
		return false;
	}

	@Override
	protected void putOutput(FfMpegExecutor ff, OutputCodecVideo codec, List<Part> parts, double outFps, String outFile) {
		ff.addArgument("-vf");
		ff.addArgument("palettegen");
		// palettegen emits a single image, and -update 1 writes it to this one file name rather
		// than expecting an image sequence pattern.
		ff.addArgument("-frames:v");
		ff.addArgument("1");
		ff.addArgument("-update");
		ff.addArgument("1");
		ff.addArgument(outFile);
	}
}
