package org.op.video.processor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.filter.FilterBase;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobPerformance;
import org.op.video.job.JobProgress;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.IFrameEncoder;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

/**
 * Exports a video job: decodes the enabled cut sections through ffmpeg, runs the queue filters and
 * the per-frame filters, and pipes the frames into one ffmpeg encoder per output codec, with the
 * audio (kept, removed or replaced by music) and the meta the codec writes. Sections are merged
 * into one file, or written one file each. Sections may come from other jobs (merging).
 */
public class VideoProcessor {
	public final List<JobProgress.JobProgressObserver> observersProgress = new CopyOnWriteArrayList<>();
	public final List<JobPerformance.JobPerformanceObserver> observersPerformance = new CopyOnWriteArrayList<>();

	protected final Job job;
	protected volatile boolean cancelled = false;
	private volatile QpVideoFramesReaderBase reader = null;
	private final List<Encoder> encoders = new CopyOnWriteArrayList<>();

	/** one piece of the output: frames start..end-1 of a job's video, or a photo shown for a time */
	protected static class Part {
		Job job;
		CutSection section;
		/**
		 * start is included and end is excluded, counted in the frames of the part's own job.
		 */
		int start, end;
		boolean image;
		double fps, speed = 1.0;

		/** output duration in seconds */
		double getDurationS() {
			if (image)
				return job.getOutputSettings().getImageOutputAsVideoDurationS();
			// For example, 300 frames at 30 fps and speed 2 give 5 s. Speed is never 0 here (see
			// getParts).
			return (end - start) / fps / speed;
		}
	}

	/** one ffmpeg encoder process and its output */
	private static class Encoder {
		OutputCodecVideo codec;
		String outFile;
		FfMpegExecutor ff;
		Process process;
		OutputStream in;
	}

	public VideoProcessor(Job job) {
		this.job = job;
	}

	/**
	 * Stops the export; process then returns null and leaves no half written file.
	 */
	public void cancel() {
		cancelled = true;
		QpVideoFramesReaderBase r = reader;
		if (r != null)
			r.cancel();
		// The ffmpeg processes are killed too, so writes to their pipes fail and the reading
		// stops.
		for (Encoder e : encoders)
			e.ff.destroy();
	}

	/**
	 * Runs the export, blocking.
	 * 
	 * @param justPrep
	 *            only prepare (check the job's sections and codecs), write nothing
	 * @return null on success (or cancel), else the error
	 */
	public Exception process(boolean justPrep) {
		try {
			List<Part> parts = getParts();
			List<OutputCodecVideo> codecs = getCodecs();
			if (parts.isEmpty())
				return new Exception("nothing to export: no enabled section");
			if (codecs.isEmpty())
				return new Exception("no video output codec");
			if (justPrep)
				return null;
			List<List<Part>> groups = new ArrayList<>();
			// One output per part is made only for several parts; a single part is written like a
			// merged output, with no number.
			if (job.getOutputSettings().isExportSectionsIndividually() && parts.size() > 1) {
				for (Part p : parts) {
					List<Part> g = new ArrayList<>();
					g.add(p);
					groups.add(g);
				}
			} else
				groups.add(parts);

			// A photo counts as one frame: two parts of 100 frames and a photo give 201.
			int totalFrames = 0;
			for (Part p : parts)
				totalFrames += p.image ? 1 : p.end - p.start;
			Progress progress = new Progress(totalFrames);
			for (int g = 0; g < groups.size() && !cancelled; g++) {
				// Number 0 leaves the file name without a suffix; several outputs are numbered
				// from 1.
				Exception e = processGroup(groups.get(g), codecs, groups.size() > 1 ? g + 1 : 0, progress);
				if (e != null)
					return e;
			}
			return null;
		} catch (Exception e) {
			// A cancel makes the pipes fail; the errors that follow are reported as null.
			if (cancelled)
				return null;
			JavaApplication.log(e);
			return e;
		} finally {
			// This runs on success too, when finishEncoders has already emptied the list. On an
			// error or cancel, the processes are killed here.
			for (Encoder e : encoders) {
				e.ff.destroy();
				if (cancelled) // no half written file is left
					new File(e.outFile).delete();
			}
			encoders.clear();
		}
	}

	/**
	 * The output codecs: every video codec of the job's list (HTML5 writes several), else the main
	 * codec.
	 */
	protected List<OutputCodecVideo> getCodecs() {
		List<OutputCodecVideo> codecs = new ArrayList<>();
		OutputSettings os = job.getOutputSettings();
		// A codec listed twice is added once, so it never writes its file twice.
		if (os.getOutCodecs() != null)
			for (OutputCodec oc : os.getOutCodecs())
				if (oc instanceof OutputCodecVideo && !codecs.contains(oc))
					codecs.add((OutputCodecVideo) oc);
		if (codecs.isEmpty() && os.getOutCodec() instanceof OutputCodecVideo)
			codecs.add((OutputCodecVideo) os.getOutCodec());
		return codecs;
	}

	/**
	 * The enabled cut sections (in order), or the whole video when the job has none.
	 */
	protected List<Part> getParts() {
		List<Part> parts = new ArrayList<>();
		for (CutSection cs : job.getCutSections().getList()) {
			if (cs == null || !cs.isEnabled())
				continue;
			// In merged jobs a section may name its own source job.
			Job src = cs.getJob() != null ? cs.getJob() : job;
			Part p = new Part();
			p.job = src;
			p.section = cs;
			p.image = src.getInputFile().isImage();
			p.fps = src.getFps();
			if (!p.image) {
				int count = src.getFramesCount();
				// With a 300-frame video, section 100..500 becomes 100..300. An empty or reversed
				// range is skipped. An unknown count keeps the end as set.
				p.start = Math.max(0, cs.getStartFrame());
				p.end = count > 0 ? Math.min(count, cs.getEndFrame()) : cs.getEndFrame();
				if (p.end <= p.start)
					continue;
			}
			JobParts jp = cs.isMergeOwnJobPartsWithJob() ? cs.getMergedJobParts() : src.getJobParts();
			// A speed of 0 or less keeps 1.0, so durations never divide by zero.
			if (jp.getSpeed().isEnabled() && jp.getSpeed().getSpeed() > 0)
				p.speed = jp.getSpeed().getSpeed();
			parts.add(p);
		}
		// The whole video is used only when the job has no sections at all. With only disabled
		// sections, nothing is exported and an error is reported.
		if (parts.isEmpty() && job.getCutSections().size() == 0 && !job.getInputFile().isImage()) {
			Part p = new Part();
			p.job = job;
			p.fps = job.getFps();
			p.start = 0;
			p.end = job.getFramesCount();
			if (job.getJobParts().getSpeed().isEnabled() && job.getJobParts().getSpeed().getSpeed() > 0)
				p.speed = job.getJobParts().getSpeed().getSpeed();
			// An unknown frame count (0) gives no part.
			if (p.end > 0)
				parts.add(p);
		}
		return parts;
	}

	/**
	 * The output frame rate: the one set (which starts as the input's), else the input's.
	 */
	protected double getOutFps() {
		double fps = job.getOutputSettings().getOutFps();
		return fps > 0 ? fps : job.getFps();
	}

	/**
	 * The output path without extension, the same for all codecs of one output (HTML5 writes
	 * several): the output file's, with the number of the output when there are several (sections
	 * written individually), and a counter when a file of that name exists.
	 */
	private String getOutputBase(List<OutputCodecVideo> codecs, int number) {
		String f = job.getOutputSettings().getOutputFile(false, codecs.get(0).getFileExtension());
		int dot = f.lastIndexOf('.');
		int sep = Math.max(f.lastIndexOf('/'), f.lastIndexOf(File.separatorChar));
		// A dot counts only after the last separator: "/a.b/out" stays whole. For example,
		// "/v/out.mp4" with number 2 gives "/v/out_2", or "/v/out_2_1" when that exists.
		String base = dot > sep ? f.substring(0, dot) : f;
		if (number > 0)
			base += "_" + number;
		String name = base;
		// All codecs share the base, so the counter checks every codec's file.
		for (int i = 1; exists(name, codecs); i++)
			name = base + "_" + i;
		return name;
	}

	private static boolean exists(String base, List<OutputCodecVideo> codecs) {
		for (OutputCodecVideo c : codecs)
			if (new File(base + "." + c.getFileExtension()).exists() || (c.isOutputAsIndividualFrames() && new File(base).exists()))
				return true;
		return false;
	}

	/**
	 * The file written for a codec; frame sequences go into a folder named as the output.
	 */
	protected String getOutputFile(OutputCodecVideo codec, String base) {
		String ext = "." + codec.getFileExtension();
		if (codec.isOutputAsIndividualFrames()) {
			new File(base).mkdirs();
			// For example, base "/v/out" and png give "/v/out/out_%06d.png"; ffmpeg puts the frame
			// number into the pattern.
			return base + File.separator + new File(base).getName() + "_%06d" + ext;
		}
		// The absolute path is used, so a bare file name also has a parent folder to make.
		new File(base + ext).getAbsoluteFile().getParentFile().mkdirs();
		return base + ext;
	}

	/**
	 * Whether the output gets the written file recorded in the output settings.
	 */
	protected boolean isRecordOutput() {
		return true;
	}

	private class Progress {
		final int total;
		int done = 0;
		final long startMs = System.currentTimeMillis();

		Progress(int total) {
			// The total is kept at least 1.
			this.total = Math.max(1, total);
		}

		void frameDone() {
			done++;
			// This reports every 5th frame and the last one, not each frame.
			if (done % 5 != 0 && done != total)
				return;
			JobProgress jp = new JobProgress(Math.min(done, total), total);
			for (JobProgress.JobProgressObserver o : observersProgress)
				o.invoke(jp);
			long ms = System.currentTimeMillis() - startMs;
			// The speed is in frames per second of export: 500 frames in 10000 ms give 50.
			JobPerformance perf = new JobPerformance(ms > 0 ? done * 1000.0 / ms : 0, ms);
			for (JobPerformance.JobPerformanceObserver o : observersPerformance)
				o.invoke(perf);
		}
	}

	private Exception processGroup(final List<Part> parts, final List<OutputCodecVideo> codecs, final int number, final Progress progress) throws Exception {
		final double outFps = getOutFps();
		// One-element arrays let the reader class below update these values. The size comes from
		// the first frame of the group, and every later frame is fitted into it.
		final Size[] outSize = { null };
		final double[] outTime = { 0 };
		final long[] written = { 0 };
		final Exception[] writeError = { null };
		// Filters are built once per section; the whole-video part uses the null key, which
		// HashMap allows.
		final Map<CutSection, List<FilterBase>> filterCache = new HashMap<>();

		for (final Part part : parts) {
			if (cancelled)
				return null;
			if (part.image) {
				Image2Process i2p = new ImageReader().read(part.job);
				if (i2p == null)
					return new IOException("can't read " + part.job.getInputFile().getReadFileName());
				i2p.setCutSection(part.section);
				new ImageFilterer(i2p.getJobParts().getFilters(false, null)).filter(i2p);
				Mat frame = i2p.getMat();
				if (outSize[0] == null)
					outSize[0] = getOutSize(frame.size(), codecs.get(0));
				// The encoders start at the first frame, because the size is known only after
				// filtering; later calls do nothing.
				startEncoders(parts, codecs, number, outSize[0], outFps);
				Mat fitted = fit(frame, outSize[0]);
				outTime[0] += part.getDurationS();
				// A photo is repeated for its duration: 3 s at 25 fps gives 75 frames, and always
				// at least one.
				long target = Math.max(written[0] + 1, Math.round(outTime[0] * outFps));
				for (; written[0] < target; written[0]++)
					write(fitted);
				progress.frameDone();
				continue;
			}
			final Size decodeSize = QpVideoFramesReaderBase.getDecodeSize(part.job, getProcessingWidth(part.job));
			QpVideoFramesReaderBase r = new QpVideoFramesReaderBase() {
				@Override
				protected boolean handleFrame(Image2Process i2p) {
					try {
						List<FilterBase> filters = filterCache.get(part.section);
						if (filters == null) {
							filters = i2p.getJobParts().getFilters(false, null);
							filterCache.put(part.section, filters);
						}
						new ImageFilterer(filters).filter(i2p);
						Mat frame = i2p.getMat();
						if (outSize[0] == null)
							outSize[0] = getOutSize(frame.size(), codecs.get(0));
						startEncoders(parts, codecs, number, outSize[0], outFps);
						// the speed filter sets how often a frame is shown; the times are then
						// resampled to the output rate
						outTime[0] += i2p.getOutMultiplyCount() / part.fps;
						// For example, at 30 fps in and 25 fps out, each frame adds 1/30 s; after
						// frame 6 the time is 0.2 s, so 5 frames are written. Frames that add no
						// output frame are skipped.
						long target = Math.round(outTime[0] * outFps);
						if (written[0] < target) {
							Mat fitted = fit(frame, outSize[0]);
							for (; written[0] < target; written[0]++)
								write(fitted);
							// fit may return the same Mat, so only a new one is released here.
							if (fitted != frame)
								fitted.release();
						}
						frame.release();
						progress.frameDone();
						return !cancelled;
					} catch (Exception e) {
						// handleFrame can't throw, so the error is kept and rethrown after
						// readFrames returns.
						writeError[0] = e;
						return false;
					}
				}
			};
			// The reader is published first and cancelled is checked after it, so a cancel in
			// between still stops it.
			reader = r;
			if (cancelled)
				return null;
			Exception e = r.readFrames(part.job, part.section, part.start, part.end, decodeSize);
			reader = null;
			if (writeError[0] != null)
				throw writeError[0];
			if (e != null)
				return e;
		}
		if (cancelled)
			return null;
		// No frame came at all, so no encoder was started.
		if (encoders.isEmpty())
			return new IOException("no frame to write");
		return finishEncoders();
	}

	/**
	 * Width the frames are decoded (and filtered) at: the job's optimum processing size, else the
	 * original.
	 */
	private int getProcessingWidth(Job src) {
		Size s = src.getOptimumProcessingSize();
		// 0 decodes at the video's own width.
		return s != null ? (int) s.width : 0;
	}

	/**
	 * The output frame size: the frame fitted into the output size (when one is set; the output
	 * size itself when the aspect is not kept), made even where the codec needs it.
	 */
	protected Size getOutSize(Size frame, OutputCodecVideo codec) {
		OutputSettings os = job.getOutputSettings();
		Size box = codec.isSizeFixRequired() ? os.getOutSizeFixedForCodec() : os.getOutSize();
		Size s = frame;
		// For example, 1920x1080 in a 1280x1024 box gives 1280x720 when the aspect is kept, else
		// 1280x1024.
		if (box != null && box.width >= 1 && box.height >= 1)
			s = os.isKeepAspectRatio() ? CvTools.fitIn(frame.width, frame.height, box.width, box.height) : box;
		int w = (int) Math.round(s.width), h = (int) Math.round(s.height);
		if (codec.isSizeFixRequired()) {
			// Codecs needing even sizes get them: 641x361 becomes 640x360, and never less than 2.
			w = Math.max(2, w / 2 * 2);
			h = Math.max(2, h / 2 * 2);
		}
		return new Size(Math.max(1, w), Math.max(1, h));
	}

	/**
	 * The frame resized into size, keeping its aspect (a black border fills the rest).
	 */
	private static Mat fit(Mat frame, Size size) {
		// A frame already fitting is returned as it is, so callers compare before releasing.
		if (frame.width() == (int) size.width && frame.height() == (int) size.height && frame.type() == CvType.CV_8UC3)
			return frame;
		Mat bgr = frame;
		// 4-channel and gray frames become BGR, because the pipe is declared bgr24.
		if (frame.channels() == 4)
			bgr = CvTools.convertColorMode(frame, org.opencv.imgproc.Imgproc.COLOR_BGRA2BGR);
		else if (frame.channels() == 1)
			bgr = CvTools.convertColorMode(frame, org.opencv.imgproc.Imgproc.COLOR_GRAY2BGR);
		Size fs = CvTools.fitIn(bgr.width(), bgr.height(), size.width, size.height);
		// The clamp keeps rounding from going past the box.
		int w = Math.min((int) size.width, Math.max(1, (int) Math.round(fs.width)));
		int h = Math.min((int) size.height, Math.max(1, (int) Math.round(fs.height)));
		Mat resized = CvTools.resize(bgr, new Size(w, h));
		if (w == (int) size.width && h == (int) size.height)
			return resized;
		// For example, 1280x720 fitted into 640x480 gives 640x360, placed at y 60 on black.
		Mat out = new Mat(size, CvType.CV_8UC3, new Scalar(0, 0, 0));
		Mat roi = out.submat(new Rect(((int) size.width - w) / 2, ((int) size.height - h) / 2, w, h));
		resized.copyTo(roi);
		resized.release();
		return out;
	}

	private void write(Mat frame) throws IOException {
		byte[] raw = null;
		for (Encoder e : encoders) {
			byte[] bytes;
			IFrameEncoder fe = e.codec.getFrameEncoder();
			if (fe != null)
				bytes = fe.encode(frame);
			else {
				if (raw == null) {
					// Raw bytes are made once per frame and shared by all raw encoders: 640x360x3
					// gives 691200 bytes.
					raw = new byte[(int) (frame.total() * frame.channels())];
					frame.get(0, 0, raw);
				}
				bytes = raw;
			}
			try {
				e.in.write(bytes);
			} catch (IOException ex) {
				// A write fails once ffmpeg has ended; its error output tells why.
				throw new IOException("ffmpeg stopped: " + e.ff.getErrorOutput(), ex);
			}
		}
	}

	private void startEncoders(List<Part> parts, List<OutputCodecVideo> codecs, int number, Size size, double outFps) throws IOException {
		// The encoders start once per output; finishEncoders empties the list between outputs.
		if (!encoders.isEmpty() || cancelled)
			return;
		String base = getOutputBase(codecs, number);
		for (OutputCodecVideo codec : codecs) {
			Encoder e = new Encoder();
			e.codec = codec;
			e.outFile = getOutputFile(codec, base);
			File dir = new File(e.outFile).getAbsoluteFile().getParentFile();
			// This is checked up front, so the error names the folder instead of leaving an ffmpeg
			// failure.
			if (dir == null || !dir.canWrite())
				throw new IOException("perm_denied_write: " + dir);
			e.ff = new FfMpegExecutor();
			FfMpegExecutor ff = e.ff;
			ff.addArgument("-y");
			ff.addArgument("-v");
			ff.addArgument("error");
			if (codec.getFrameEncoder() != null)
				codec.getFrameEncoder().putInputParams(ff);
			else {
				// A raw pipe has no header, so its format, pixel order and size must be given;
				// bgr24 matches OpenCV's BGR Mats.
				ff.addArgument("-f");
				ff.addArgument("rawvideo");
				ff.addArgument("-pix_fmt");
				ff.addArgument("bgr24");
				ff.addArgument("-s");
				ff.addArgument((int) size.width + "x" + (int) size.height);
			}
			// The input rate equals the output rate, because frames are already resampled in
			// processGroup.
			ff.addArgument("-framerate");
			ff.addArgument(fpsString(outFps));
			ff.addArgument("-i");
			// "-" reads stdin, which write feeds.
			ff.addArgument("-");
			putOutput(ff, codec, parts, outFps, e.outFile);
			e.process = ff.start();
			e.in = e.process.getOutputStream();
			encoders.add(e);
		}
	}

	private static String fpsString(double fps) {
		// Locale.ROOT keeps the dot: 29.97 gives "29.970000", never "29,970000".
		return String.format(Locale.ROOT, "%.6f", fps);
	}

	private static String sec(double s) {
		return String.format(Locale.ROOT, "%.4f", Math.max(0, s));
	}

	/**
	 * Puts the inputs and options after the piped video: the audio, the codec's video, audio and
	 * meta options, and the file.
	 */
	protected void putOutput(FfMpegExecutor ff, OutputCodecVideo codec, List<Part> parts, double outFps, String outFile) {
		// Input 0 is the piped video, so audio inputs start at 1.
		boolean audio = codec.isAudioSupported() && putAudioInputs(ff, codec, parts);
		if (!audio)
			ff.addArgument("-an");
		codec.putVideoParams(ff, job);
		// Copied audio gets no encoding options.
		if (audio && !audioCopy)
			codec.putAudioParams(ff, job);
		codec.putMetaParams(ff, job);
		ff.addArgument("-r");
		// Placed after the inputs, -r sets the output rate.
		ff.addArgument(fpsString(outFps));
		ff.addArgument(outFile);
	}

	/**
	 * putAudioInputs sets this per call, and putOutput reads it right after.
	 */
	private boolean audioCopy = false;

	private static boolean hasAudio(Job j) {
		return !j.getInputFile().isImage() && j.getVideoInfo() != null && j.getVideoInfo().getAudio() != null;
	}

	private static String atempo(double speed) {
		StringBuilder sb = new StringBuilder();
		double s = speed;
		// Each atempo factor stays within 0.5..100 by chaining. For example, 0.2 gives 0.5, 0.5
		// and 0.8, and 1 gives "". Speeds must be above 0 for the loops to end.
		while (s < 0.5) {
			sb.append(",atempo=0.5");
			s /= 0.5;
		}
		while (s > 100) {
			sb.append(",atempo=100");
			s /= 100;
		}
		if (Math.abs(s - 1.0) > 0.0001)
			sb.append(",atempo=").append(String.format(Locale.ROOT, "%.5f", s));
		return sb.toString();
	}

	/**
	 * Adds the audio inputs and the audio filter graph: the music stream (looped, cut to the
	 * video's length) when one is set; else, unless the audio is removed, the source audio of each
	 * part (cut, speed changed, at its job's volume; silence for parts without audio).
	 * 
	 * @return false when the output has no audio
	 */
	private boolean putAudioInputs(FfMpegExecutor ff, OutputCodecVideo codec, List<Part> parts) {
		OutputSettings os = job.getOutputSettings();
		audioCopy = false;
		double total = 0;
		for (Part p : parts)
			total += p.getDurationS();
		String music = os.getMusicStream();
		// Music replaces the source audio, even when removing the audio is set. It loops without
		// end and is cut to the total length of the parts.
		if (music != null && music.length() > 0 && new File(music).exists()) {
			ff.addArgument("-stream_loop");
			ff.addArgument("-1");
			ff.addArgument("-i");
			ff.addArgument(music);
			ff.addArgument("-filter_complex");
			// The music is input 1.
			ff.addArgument("[1:a]atrim=duration=" + sec(total) + ",asetpts=PTS-STARTPTS,volume="
					+ String.format(Locale.ROOT, "%.3f", getMusicVolume(parts)) + "[aout]");
			ff.addArgument("-map");
			ff.addArgument("0:v");
			ff.addArgument("-map");
			ff.addArgument("[aout]");
			return true;
		}
		if (os.isRemoveAudio())
			return false;
		boolean any = false;
		for (Part p : parts)
			any |= hasAudio(p.job);
		if (!any)
			return false;

		// audio the ffmpeg can't decode: copied unchanged where the codec allows, else dropped
		for (Part p : parts) {
			AudioStreamInfo a = hasAudio(p.job) ? p.job.getVideoInfo().getAudio() : null;
			if (a != null && !a.isDecodable()) {
				// Copy works only for one part, a codec that allows it, and no speed change;
				// otherwise the output has no sound.
				if (parts.size() != 1 || !codec.isNonDecodableAudioCopySupported() || Math.abs(p.speed - 1.0) > 0.0001)
					return false;
				// -ss before -i seeks in the input: frame 300 at 30 fps starts at 10 s.
				ff.addArgument("-ss");
				ff.addArgument(sec(p.start / p.fps));
				ff.addArgument("-t");
				ff.addArgument(sec(p.getDurationS()));
				ff.addArgument("-i");
				ff.addArgument(p.job.getInputFile().getReadFileName());
				ff.addArgument("-map");
				ff.addArgument("0:v");
				ff.addArgument("-map");
				ff.addArgument("1:a:0");
				ff.addArgument("-c:a");
				ff.addArgument("copy");
				audioCopy = true;
				return true;
			}
		}

		// Each file is added once, and inputs are numbered from 1 in the order the map keeps,
		// which matches the -i order below.
		Map<String, Integer> inputs = new LinkedHashMap<>();
		StringBuilder graph = new StringBuilder();
		StringBuilder concat = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			Part p = parts.get(i);
			if (hasAudio(p.job)) {
				String file = p.job.getInputFile().getReadFileName();
				Integer idx = inputs.get(file);
				if (idx == null) {
					idx = inputs.size() + 1;
					inputs.put(file, idx);
				}
				// For example, frames 60..150 at 30 fps cut 2 s..5 s of the file. Parts without
				// sound get 48 kHz stereo silence of their duration, so concat gets one stream per
				// part, in order.
				graph.append("[").append(idx).append(":a:0]atrim=start=").append(sec(p.start / p.fps)).append(":end=")
						.append(sec(p.end / p.fps)).append(",asetpts=PTS-STARTPTS").append(atempo(p.speed))
						.append(",volume=").append(String.format(Locale.ROOT, "%.3f", p.job.getOutputSettings().getAudioVolume()))
						.append("[a").append(i).append("];");
			} else
				graph.append("anullsrc=r=48000:cl=stereo,atrim=duration=").append(sec(p.getDurationS())).append("[a")
						.append(i).append("];");
			concat.append("[a").append(i).append("]");
		}
		// n is the number of parts, each with one audio stream and no video.
		graph.append(concat).append("concat=n=").append(parts.size()).append(":v=0:a=1[aout]");
		for (String file : inputs.keySet()) {
			ff.addArgument("-i");
			ff.addArgument(file);
		}
		ff.addArgument("-filter_complex");
		ff.addArgument(graph.toString());
		ff.addArgument("-map");
		ff.addArgument("0:v");
		ff.addArgument("-map");
		ff.addArgument("[aout]");
		return true;
	}

	/**
	 * The volume of the output's music: the job's, or for a merged job (whose sections come from
	 * other jobs) the first source job's, which holds the user's setting.
	 */
	private double getMusicVolume(List<Part> parts) {
		if (!parts.isEmpty() && parts.get(0).job != job)
			return parts.get(0).job.getOutputSettings().getAudioVolume();
		return job.getOutputSettings().getAudioVolume();
	}

	private Exception finishEncoders() {
		Exception err = null;
		for (Encoder e : encoders) {
			try {
				// All stdins are closed first, so every ffmpeg can finish its file while the
				// others are waited for.
				e.in.close();
			} catch (IOException ex) {
				if (err == null)
					err = new IOException("ffmpeg stopped: " + e.ff.getErrorOutput(), ex);
			}
		}
		for (Encoder e : encoders) {
			try {
				int code = e.process.waitFor();
				// An exit after a cancel is ignored, and only the first error is kept.
				if (code != 0 && !cancelled && err == null)
					err = new IOException("ffmpeg exit " + code + ": " + e.ff.getErrorOutput());
				else if (code == 0 && isRecordOutput()) {
					String written = e.outFile;
					// For frame sequences, the folder is recorded, not the pattern.
					if (e.codec.isOutputAsIndividualFrames())
						written = new File(e.outFile).getParent();
					job.getOutputSettings().setWrittenOutputFile(e.codec.getFileExtension(), written);
					JavaApplication.log("written " + written);
				}
			} catch (InterruptedException ex) {
				// An interrupt is taken as a cancel, which kills the remaining processes.
				cancel();
			}
		}
		encoders.clear();
		return err;
	}
}
