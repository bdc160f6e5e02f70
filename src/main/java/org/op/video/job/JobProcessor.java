/*
 * Runs one Job into a fixed output folder. Image input goes to an image processor, video input to
 * one video pass, and GIF output to two passes: a palette-generation pass that writes a temporary
 * PNG, then a palette-use pass that reads it. Each video pass may first run a VideoAnalyzer and
 * then runs its processor on the calling thread, retrying after errors and reporting a final
 * failure to the progress observer. cancel may be called from another thread: it sets a flag and
 * cancels whichever analyzer or processor is current, both held in volatile fields.
 */
package org.op.video.job;

import java.io.File;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.analyzer.VideoAnalyzer;
import org.op.video.job.codec.CodecGif;
import org.op.video.processor.ImageProcessor;
import org.op.video.processor.VideoProcessor;
import org.op.video.processor.VideoProcessorPaletteGen;
import org.op.video.processor.VideoProcessorPaletteUse;

public class JobProcessor {
	protected final String outFldr;
	private volatile boolean cancelled = false;
	/**
	 * When true, video passes stop after any analysis and return false without processing.
	 */
	private final boolean disabled;

	private volatile VideoAnalyzer analyzer = null; //current analyzer
	private volatile VideoProcessor processor = null; //current processor
	/**
	 * Shared by every pass and job this instance runs, and never reset.
	 */
	private int retriesLeft = 2;

	public JobProcessor(String outputFolder) {  this(outputFolder, false); }
	public JobProcessor(String outputFolder, boolean disabled) {
		outFldr = outputFolder;
		this.disabled = disabled;
	}

	/**
	 * Reads each field once into a local, because the processing thread may null the field between
	 * the check and the call.
	 */
	public void cancel() {
		cancelled = true;
		VideoProcessor p = processor;
		if (p != null)
			p.cancel();
		VideoAnalyzer a = analyzer;
		if (a != null)
			a.cancel();
	}

	/**
	 * Compares display names with those of a fresh CodecGif rather than comparing codec instances.
	 */
	protected boolean isGif(Job job) {
		return job.getOutputSettings().getOutCodec().getDisplayName().equals(new CodecGif().getDisplayName());
	}

	/**
	 * Runs with no observers and without forced analysis.
	 */
	public boolean process(Job job, boolean justPrep) {
		return process(job, null, null, false, justPrep);
	}
	public boolean process(Job job, JobProgress.JobProgressObserver jo, JobPerformance.JobPerformanceObserver po, boolean forceAnalysis, boolean justPrep) {
		job.getOutputSettings().setOutputFolder(outFldr);
		job.getOutputSettings().clearWrittenOutputData(); //for this instance
		if (job.getInputFile().isImage())
			return processImage(job, justPrep);
		else if (!isGif(job))
			return processVideo(job, jo, po, forceAnalysis, justPrep);
		//out GIF options
		File pngTemp = FileTools.createTempFile(JavaApplication.getApp().getAppDesc().folderName, "png");
		// Both passes use the same pngTemp path, and only the palette-use pass's result is
		// returned.
		processVideo(job, jo, po, forceAnalysis, new VideoProcessorPaletteGen(job, pngTemp.getAbsolutePath()), justPrep);
		return processVideo(job, jo, po, forceAnalysis, new VideoProcessorPaletteUse(job, pngTemp.getAbsolutePath()), justPrep);
	}

	protected boolean processImage(Job job, boolean justPrep) {
		JavaApplication.log("\nProcess image: "+job.getInputFile().getFileName());
		ImageProcessor ip = new ImageProcessor(job, job.getFilters(false));
		return ip.process(justPrep);
	}

	protected boolean processVideo(Job job, JobProgress.JobProgressObserver jo, JobPerformance.JobPerformanceObserver po, boolean forceAnalysis, boolean justPrep) {
		return processVideo(job, jo, po, forceAnalysis, new VideoProcessor(job), justPrep);
	}
	/**
	 * Analysis runs only when forced or when the job's parts need it; the given processor is then
	 * run and can be re-run on retry.
	 */
	protected final boolean processVideo(Job job, JobProgress.JobProgressObserver jo, JobPerformance.JobPerformanceObserver po, boolean forceAnalysis, VideoProcessor sharedVidProc, boolean justPrep) {
		JavaApplication.log("\nProcess video: "+job.getInputFile().getFileName());
		//Video analyzer is needed only in some cases, so it should check if necessary here
		if (forceAnalysis || job.getJobParts().needsAnalysis()) {
			analyzer = new VideoAnalyzer(job);
			if (jo != null)
				analyzer.observersProgress.add(jo);
			analyzer.process(); // no thread
			analyzer = null;
		}
		// This check covers a cancel made during analysis or before this point; a cancel during
		// processing reaches the processor through cancel().
		if (cancelled || disabled)
			return false;

		processor = sharedVidProc;
		if (jo != null)
			processor.observersProgress.add(jo);
		if (po != null)
			processor.observersPerformance.add(po);
		// Returns null on success and the caught exception on failure.
		Exception videoProcExep = processor.process(justPrep); //no thread
		if (videoProcExep != null) {
			processor = null;
			// Starting from 2, the first failure leaves 1 and retries, the second leaves 0 and
			// retries, and the third leaves -1 and gives up, so a pass runs at most three times.
			retriesLeft --;
			if (retriesLeft >= 0) { //video proc can crash sometimes, retry.
				JavaApplication.log("---RETRYING VideoProc after error----, err="+videoProcExep.getMessage());
				ThreadTools.sleep(5000); //sleep and retry
				// The retry runs the same processor again, so a GIF pass is retried as that pass; the
				// observers are taken off here, as the retry adds them again.
				sharedVidProc.observersProgress.remove(jo);
				sharedVidProc.observersPerformance.remove(po);
				return processVideo(job, jo, po, forceAnalysis, sharedVidProc, justPrep);
			}
			JavaApplication.log("---CANCEL VideoProc after retrying----, err="+videoProcExep.getMessage());
			String stackTrace = StringTools.toStringWithStackTrace(videoProcExep);
			String msg = "";
			// The first matching substring in the stack trace picks the message: a write-denied
			// label, then an OpenCV allocation failure, otherwise a generic processing-error
			// label. The file name and full trace follow, each after two line breaks.
			if (stackTrace.indexOf("perm_denied_write") >= 0)
				msg += JavaApplication.getLabel("permdenw" );
			else if (stackTrace.indexOf("error: (-215) u != 0 in function cv::Mat::create") >= 0)
				msg += "OpenCV OutOfMemory Error";
			else
				msg += JavaApplication.getLabel("videoprocerror" );

			msg += StringTools.BR + StringTools.BR + job.getInputFile().getFileName();
			msg += StringTools.BR + StringTools.BR + stackTrace;
			if (jo != null)
				jo.invoke(new JobProgress(new Exception(msg)));
			return false;
		}
		processor = null;
		return true;
	}
}
