package org.op.video.job;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyInteger;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.codec.CodecGif;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecJpg;
import org.op.video.job.codec.CodecMjpegMov;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecPng;
import org.op.video.job.codec.CodecProres422HqMov;
import org.op.video.job.codec.CodecUncompressedAvi;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.CodecWmv;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.job.codec.OutputCodecVideoAsFramesJpg;
import org.op.video.job.codec.OutputCodecVideoAsFramesPng;
import org.op.video.job.codec.OutputCodecVideoCompressed;
import org.op.video.job.codec.OutputMeta;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;
import org.opencv.core.Size;

/**
 * The export settings of one job: codecs (the first is the main one), quality, size, frame rate,
 * audio, metadata and where the output goes.
 */
public class OutputSettings {
	/**
	 * Shared instances offered as choices. A job takes its own instance through copyOf.
	 */
	public static final OutputCodec[] OUT_CODECS_IMG = { new CodecJpg(), new CodecPng() };
	public static final OutputCodec[] OUT_CODECS_VID = { new CodecH264Mp4(), new CodecMjpegMov(),
			new CodecProres422HqMov(), new CodecUncompressedAvi(), new CodecWmv(), new CodecWebm(), new CodecOgg(),
			new CodecGif(), new OutputCodecVideoAsFramesJpg(), new OutputCodecVideoAsFramesPng() };

	public static final double DEFAULT_FPS = 25.0;
	public static final double DEFAULT_IMAGE_AS_VIDEO_DURATION_S = 1.0;

	private final Job job;

	/**
	 * The first entry is the main codec. Iterating needs the list's lock.
	 */
	private final List<OutputCodec> outCodecs = Collections.synchronizedList(new ArrayList<OutputCodec>());

	private int outWidth = 0;
	private int outHeight = 0;
	private boolean keepAspectRatio = true;
	// the input size the output size was set for
	private Size sizeFor = null;

	private double outFps = DEFAULT_FPS;
	private boolean exportSectionsIndividually = false;
	private double imageOutputAsVideoDurationS = DEFAULT_IMAGE_AS_VIDEO_DURATION_S;
	private double audioVolume = 1.0;
	private String musicStream = null;
	private OutputMeta meta = new OutputMeta();
	private int loopCount = 0;
	private int finalDelayMs = 0;
	private boolean bounce = false;

	private String outputFolder = null;
	private String explicitOutputFile = null;
	private final HashMap<String, String> writtenOutputFiles = new HashMap<>();

	private final NpPropertyListener changeListener = new NpPropertyListener() {
		@Override
		public final void invoke(NpProperty property, Object newValue) {
			changed();
		}
	};

	private final NpPropertyBoolean removeAudio = new NpPropertyBoolean(changeListener, false);

	/**
	 * The frame rate as whole frames per second for the UI; setting it replaces the exact rate.
	 */
	private final NpPropertyInteger outFpsRounded = new NpPropertyInteger(new NpPropertyListener() {
		// Only a whole-number change counts. With 29.97 fps, setting 30 keeps 29.97, while setting
		// 25 replaces it.
		@Override
		public final void invoke(NpProperty property, Object newValue) {
			int fps = ((Number) newValue).intValue();
			if (fps != (int) Math.round(outFps)) {
				outFps = fps;
				changed();
			}
		}
	}, (int) Math.round(DEFAULT_FPS));

	public OutputSettings(Job job) {
		this.job = job;
		// H.264 MP4 is the codec until setDefaultsFromInput knows the input.
		outCodecs.add(new CodecH264Mp4());
	}

	private void changed() {
		// job may be null, and then no change is reported.
		if (job != null) {
			job.changed(false);
		}
	}

	/**
	 * Takes the defaults from the input: size, frame rate and the main codec for photos or videos.
	 */
	public void setDefaultsFromInput() {
		Size size = job.getOriginalSize();
		if (size != null) {
			outWidth = (int) size.width;
			outHeight = (int) size.height;
			sizeFor = size;
			fixSizeForCodec();
		}
		if (!job.getInputFile().isImage() && job.getFps() > 0) {
			// The input's rate is taken only for a video with a known rate; otherwise 25 fps is
			// used.
			setOutFpsInternal(job.getFps());
		} else {
			setOutFpsInternal(DEFAULT_FPS);
		}
		OutputCodec oc = job.getInputFile().isImage() ? new CodecJpg() : new CodecH264Mp4();
		// An equal main codec is kept with its instance and its quality.
		if (!oc.equals(getOutCodec())) {
			outCodecs.clear();
			outCodecs.add(oc);
		}
	}

	/**
	 * Back to the defaults of the input.
	 */
	public void reset() {
		removeAudio.set(false);
		exportSectionsIndividually = false;
		imageOutputAsVideoDurationS = DEFAULT_IMAGE_AS_VIDEO_DURATION_S;
		audioVolume = 1.0;
		musicStream = null;
		meta = new OutputMeta();
		loopCount = 0;
		finalDelayMs = 0;
		bounce = false;
		keepAspectRatio = true;
		// Cleared first, so setDefaultsFromInput always adds a fresh default codec.
		outCodecs.clear();
		setDefaultsFromInput();
		// Runs after the codec is set, because it works on the main codec.
		setQualityToMatchInputSize();
		changed();
	}

	public Job getJob() {
		return job;
	}

	// --------------------------------------------------
	// codecs and quality
	// --------------------------------------------------

	public OutputCodec getOutCodec() {
		synchronized (outCodecs) {
			// null when there is no codec.
			return outCodecs.isEmpty() ? null : outCodecs.get(0);
		}
	}

	/**
	 * All codecs to write, the main codec first.
	 */
	public List<OutputCodec> getOutCodecs() {
		return outCodecs;
	}

	/**
	 * Makes the codec the only one. A codec of the same name as the current one keeps the current
	 * instance (and its quality); null is ignored.
	 */
	public void setOutCodec(OutputCodec oc) {
		if (oc == null) {
			return;
		}
		OutputCodec current = getOutCodec();
		boolean same = oc.equals(current);
		OutputCodec keep = same ? current : copyOf(oc);
		outCodecs.clear();
		outCodecs.add(keep);
		if (!same) {
			// A new codec may need even sides where the old one did not.
			fixSizeForCodec();
			changed();
		}
	}

	/**
	 * A new instance of the same codec, so codec instances (and their quality) are never shared
	 * between jobs.
	 */
	private static OutputCodec copyOf(OutputCodec oc) {
		OutputCodec copy = OutputCodec.getCodec(oc.getDisplayName());
		if (copy == null) {
			// A codec that cannot be found by name keeps the given instance, so that instance is
			// shared.
			return oc;
		}
		copy.setQuality(oc.getQuality());
		return copy;
	}

	public int getQuality() {
		OutputCodec oc = getOutCodec();
		return oc != null ? oc.getQuality() : OutputCodec.DEFAULT_QUALITY;
	}

	/**
	 * Sets the quality of every active codec.
	 */
	public void setQuality(int quality) {
		boolean change = false;
		synchronized (outCodecs) {
			for (OutputCodec oc : outCodecs) {
				int before = oc.getQuality();
				oc.setQuality(quality);
				// Compares the value the codec actually holds after the set.
				change |= before != oc.getQuality();
			}
		}
		if (change) {
			changed();
		}
	}

	/**
	 * Picks the lowest quality whose bitrate reaches the bitrate of the input video, so the output
	 * is about as large as the input. Photos and codecs without a quality choice keep theirs.
	 */
	public void setQualityToMatchInputSize() {
		OutputCodec oc = getOutCodec();
		if (job.getInputFile().isImage() || !(oc instanceof OutputCodecVideoCompressed) || !oc.canChooseQuality()) {
			return;
		}
		try {
			long durationMs = job.getDurationMs(false, false);
			long bytes = new File(job.getInputFile().getFileName()).length();
			if (durationMs <= 0 || bytes <= 0) {
				return;
			}
			// Bytes * 8 / ms gives kbit/s. For example, 50,000,000 bytes over 100,000 ms give 4000
			// kbit/s.
			double inKbits = bytes * 8.0 / durationMs; // kbit/s
			OutputCodecVideo codec = (OutputCodecVideo) oc;
			int before = codec.getQuality();
			int quality = 100;
			// Finds the lowest quality from 1 to 100 that reaches the input rate; if none does,
			// 100 is used.
			for (int q = 1; q <= 100; q++) {
				codec.setQuality(q);
				if (codec.getOutputBitratePerSecond(job) >= inKbits) {
					quality = q;
					break;
				}
			}
			// The probed codec goes back to its old quality first, so setQuality sees the change
			// and applies it to every codec.
			codec.setQuality(before);
			setQuality(quality);
		} catch (Exception e) {
			// keeps the quality
		}
	}

	public OutputMeta getMeta() {
		return meta;
	}

	// --------------------------------------------------
	// size
	// --------------------------------------------------

	public int getOutWidth() {
		return outWidth;
	}

	public int getOutHeight() {
		return outHeight;
	}

	public Size getOutSize() {
		return new Size(outWidth, outHeight);
	}

	public void setOutSize(Size size) {
		if (size != null) {
			setOutSize((int) size.width, (int) size.height);
		}
	}

	/**
	 * Sets the output size. With the aspect ratio kept, the side that changed decides the other one
	 * (the width when both changed); when none changed but the input size did (rotating, cropping),
	 * the output follows the input at the same scale. Codecs that need it get even sides.
	 */
	public void setOutSize(int width, int height) {
		// Sizes of zero or below are ignored.
		if (width <= 0 || height <= 0) {
			return;
		}
		Size in = getInputSize();
		if (keepAspectRatio && in != null && in.width > 0 && in.height > 0) {
			double ar = in.width / in.height;
			// Only the input size changed, so the old scale is kept. For example, 960x540 set for
			// 1920x1080, after cropping to 1440x1080, gives a scale of 0.5 and 720x540.
			if (width == outWidth && height == outHeight && sizeFor != null && !in.equals(sizeFor)) {
				double scale = outWidth / sizeFor.width;
				width = Math.max(1, (int) Math.round(in.width * scale));
				height = Math.max(1, (int) Math.round(in.height * scale));
			} else if (width == outWidth && height != outHeight) {
				// Only the height changed. With a 16:9 input, a height of 720 gives a width of
				// 1280.
				width = Math.max(1, (int) Math.round(height * ar));
			} else {
				height = Math.max(1, (int) Math.round(width / ar));
			}
			// sizeFor is updated only while the aspect ratio is kept.
			sizeFor = in;
		}
		int w0 = outWidth, h0 = outHeight;
		outWidth = width;
		outHeight = height;
		// Fixing the sides after the ratio is applied can change a side by 1, e.g. 853x480 becomes
		// 852x480.
		fixSizeForCodec();
		// Reports a change only when the final size differs.
		if (w0 != outWidth || h0 != outHeight) {
			changed();
		}
	}

	/**
	 * The size of the frames that reach the encoder before resizing: the original size after
	 * rotating and cropping, null when unknown.
	 */
	private Size getInputSize() {
		Size size = job.getOriginalSize();
		try {
			if (size != null && job.getJobParts().getRotateCrop().isEnabled()) {
				size = job.getJobParts().getRotateCrop().getAdjustedSize();
			}
		} catch (Exception e) {
		}
		return size;
	}

	private void fixSizeForCodec() {
		Size s = getOutSizeFixedForCodec();
		outWidth = (int) s.width;
		outHeight = (int) s.height;
	}

	/**
	 * The output size with even sides for codecs that require them (at least 2).
	 */
	public Size getOutSizeFixedForCodec() {
		OutputCodec oc = getOutCodec();
		int w = outWidth, h = outHeight;
		if (oc != null && oc.isSizeFixRequired()) {
			// Odd sides go down to even, and the result is at least 2, so 853 gives 852 and 1
			// gives 2.
			w = Math.max(2, w - w % 2);
			h = Math.max(2, h - h % 2);
		}
		return new Size(w, h);
	}

	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	public void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
	}

	/**
	 * true if the output size differs from the size the frames have after rotating and cropping
	 */
	public boolean isResize() {
		Size in = getInputSize();
		if (in == null || outWidth <= 0 || outHeight <= 0) {
			return false;
		}
		// Compares the input size truncated to whole pixels.
		return (int) in.width != outWidth || (int) in.height != outHeight;
	}

	/**
	 * A photo turned by 90 degrees swaps its width and height.
	 */
	public boolean isPhotoSwitchWidthAndHeight() {
		return job.getInputFile().isImage() && isRotated90();
	}

	/**
	 * A vertical video turned by 90 degrees swaps its width and height; other videos keep their
	 * frame and are padded.
	 */
	public boolean isVideoSwitchWidthAndHeight() {
		return !job.getInputFile().isImage() && job.isVertical() && isRotated90();
	}

	private boolean isRotated90() {
		return job.getJobParts().getRotateCrop().isEnabled() && job.getJobParts().getRotateCrop().is90();
	}

	// --------------------------------------------------
	// frame rate, audio, sections
	// --------------------------------------------------

	public double getOutFps() {
		return outFps;
	}

	public void setOutFps(double fps) {
		// Rates of zero or below, and an unchanged rate, are ignored.
		if (fps > 0 && fps != outFps) {
			setOutFpsInternal(fps);
			changed();
		}
	}

	private void setOutFpsInternal(double fps) {
		outFps = fps;
		// The rounded rate matches the exact one, so the property's listener sees no change and
		// leaves outFps alone. Setting 29.97 keeps 29.97.
		outFpsRounded.set((int) Math.round(fps));
	}

	/**
	 * The frame rate in whole frames per second, as an observable value.
	 */
	public NpPropertyInteger outFpsProperty() {
		return outFpsRounded;
	}

	/**
	 * The frame rate written: the input's, unless speed is changed for the job or any section (or
	 * the input is a photo), then the chosen output rate.
	 */
	public double getEffectiveOutFps() {
		// Without any speed change, a 29.97 fps input is written at 29.97 whatever outFps is.
		if (job.getInputFile().isImage() || job.getFps() <= 0 || job.isChangeSpeed(false)
				|| job.getCutSections().isChangeSpeedForAnyEnabledSection()) {
			return outFps;
		}
		return job.getFps();
	}

	public boolean isRemoveAudio() {
		return removeAudio.get();
	}

	public void setRemoveAudio(boolean remove) {
		removeAudio.set(remove);
	}

	public NpPropertyBoolean removeAudioProperty() {
		return removeAudio;
	}

	/**
	 * true when the input audio can neither be decoded nor copied into the main codec's output
	 */
	public boolean hasNonDecodableAudioAndCannotCopy() {
		AudioStreamInfo audio = job.getVideoInfo().getAudio();
		// No audio, or audio that can be decoded, never blocks.
		if (audio == null || audio.isDecodable()) {
			return false;
		}
		OutputCodec oc = getOutCodec();
		// Only video codecs can copy undecodable audio, and only those that support it.
		return !(oc instanceof OutputCodecVideo) || !((OutputCodecVideo) oc).isNonDecodableAudioCopySupported();
	}

	public boolean isExportSectionsIndividually() {
		return exportSectionsIndividually;
	}

	public void setCutSectionsExportIndividually(boolean individually) {
		if (individually != exportSectionsIndividually) {
			exportSectionsIndividually = individually;
			changed();
		}
	}

	public double getImageOutputAsVideoDurationS() {
		return imageOutputAsVideoDurationS;
	}

	public void setImageOutputAsVideoDurationS(double durationS) {
		if (durationS != imageOutputAsVideoDurationS) {
			imageOutputAsVideoDurationS = durationS;
			changed();
		}
	}

	public double getAudioVolume() {
		return audioVolume;
	}

	public void setAudioVolume(double volume) {
		if (volume != audioVolume) {
			audioVolume = volume;
			changed();
		}
	}

	public String getMusicStream() {
		return musicStream;
	}

	/**
	 * @param path
	 *            audio file mixed into the output, null for none
	 */
	public void setMusicStream(String path) {
		// An empty path and the text "null" both mean no music.
		if (path != null && (path.isEmpty() || path.equals("null"))) {
			path = null;
		}
		// A null-safe comparison; only a real change is reported.
		if (path == null ? musicStream != null : !path.equals(musicStream)) {
			musicStream = path;
			changed();
		}
	}

	public boolean isMusicStreamFileReadable() {
		return musicStream != null && new File(musicStream).canRead();
	}

	// --------------------------------------------------
	// GIF
	// --------------------------------------------------

	public int getLoopCount() {
		return loopCount;
	}

	public void setLoopCount(int loopCount) {
		if (loopCount != this.loopCount) {
			this.loopCount = loopCount;
			changed();
		}
	}

	public int getFinalDelayMs() {
		return finalDelayMs;
	}

	public void setFinalDelayMs(int finalDelayMs) {
		if (finalDelayMs != this.finalDelayMs) {
			this.finalDelayMs = finalDelayMs;
			changed();
		}
	}

	public boolean isBounce() {
		return bounce;
	}

	public void setBounce(boolean bounce) {
		if (bounce != this.bounce) {
			this.bounce = bounce;
			changed();
		}
	}

	// --------------------------------------------------
	// output files
	// --------------------------------------------------

	/**
	 * @param folder
	 *            where output files go; null for the input file's folder
	 */
	public void setOutputFolder(String folder) {
		this.outputFolder = folder;
	}

	/**
	 * @param file
	 *            the exact output path, used as given; null or empty to name it after the input
	 */
	public void setExplicitOutputFile(String file) {
		this.explicitOutputFile = file;
	}

	public String getOutputFile(boolean unique) {
		OutputCodec oc = getOutCodec();
		return getOutputFile(unique, oc != null ? oc.getFileExtension() : "out");
	}

	/**
	 * The output path: the explicit file if one is set, else the input's name (with the job's naming
	 * suffix) in the output folder. With unique set, a number is added until no file has the name.
	 */
	public String getOutputFile(boolean unique, String extension) {
		if (explicitOutputFile != null && explicitOutputFile.length() > 0) {
			// An explicit file is returned as it is, even when unique is set.
			return explicitOutputFile;
		}
		File in = new File(job.getInputFile().getFileName());
		String folder = outputFolder;
		if (folder == null || folder.length() == 0) {
			folder = in.getAbsoluteFile().getParent();
		}
		String name = in.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with a dot whole.
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		name += job.getAdditionalNamingInfo();
		File out = new File(folder, name + "." + extension);
		// Tries clip.mp4, then clip_1.mp4, clip_2.mp4 and so on until a name is free.
		for (int i = 1; unique && out.exists(); i++) {
			out = new File(folder, name + "_" + i + "." + extension);
		}
		return out.getPath();
	}

	/**
	 * Records a file that an export wrote, by its extension.
	 */
	public void setWrittenOutputFile(String extension, String file) {
		synchronized (writtenOutputFiles) {
			// One file per extension; a later export with the same extension replaces the entry.
			writtenOutputFiles.put(extension, file);
		}
	}

	public String getWrittenOutputFile(String extension) {
		synchronized (writtenOutputFiles) {
			return writtenOutputFiles.get(extension);
		}
	}

	public void clearWrittenOutputData() {
		synchronized (writtenOutputFiles) {
			writtenOutputFiles.clear();
		}
	}

	/**
	 * Copies every export setting (not the job, not the written files, not the audio volume, which
	 * each merged source keeps).
	 */
	public static void copy(OutputSettings from, OutputSettings to) {
		to.keepAspectRatio = from.keepAspectRatio;
		// Each codec is copied, so the two settings never share codec instances or their quality.
		to.outCodecs.clear();
		synchronized (from.outCodecs) {
			for (OutputCodec oc : from.outCodecs) {
				to.outCodecs.add(copyOf(oc));
			}
		}
		// sizeFor is copied along with the size, so a later input size change scales from the same
		// base.
		to.sizeFor = from.sizeFor;
		to.outWidth = from.outWidth;
		to.outHeight = from.outHeight;
		// Goes through the internal setter so the rounded property stays in step.
		to.setOutFpsInternal(from.outFps);
		to.removeAudio.set(from.removeAudio.get());
		to.exportSectionsIndividually = from.exportSectionsIndividually;
		to.imageOutputAsVideoDurationS = from.imageOutputAsVideoDurationS;
		to.musicStream = from.musicStream;
		// A fresh meta object, so the two settings do not share one.
		OutputMeta m = new OutputMeta();
		m.setEnabled(from.meta.isEnabled());
		m.setArtist(from.meta.getArtist());
		m.setTitle(from.meta.getTitle());
		m.setCopyright(from.meta.getCopyright());
		m.setComment(from.meta.getComment());
		to.meta = m;
		to.loopCount = from.loopCount;
		to.finalDelayMs = from.finalDelayMs;
		to.bounce = from.bounce;
		to.outputFolder = from.outputFolder;
		to.explicitOutputFile = from.explicitOutputFile;
		// Reports a single change after all fields are copied.
		to.changed();
	}
}
