package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import np.app.fixflick.RootScene;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.processor.ffmpeg.execute.FfPlayExecutor;

/**
 * Renders a short clip of a job, with all its filters, from a start frame into a temporary MP4,
 * and plays it.
 */
public class PreviewRenderer {

	/**
	 * Static, so only one preview plays across all renderers; play() replaces it.
	 */
	private static FfPlayExecutor playing = null;

	/**
	 * Renders durationMs of the source from startFrame with the export dialog's progress, then
	 * plays the clip.
	 */
	public void renderPreviewVideo(Job job, RootScene scene, int startFrame, int durationMs) {
		try {
			// The players are resumed in finally, also when the setup fails.
			scene.stopPlayers();
			// The export runs on a clone, so the job's own cut sections and output settings stay
			// untouched.
			Job preview = (Job) job.clone();
			// E.g. 3000 ms at 25 fps is 75 frames.
			int frames = (int) Math.round(durationMs / 1000.0 * job.getFps());
			// Clamped to the last frame index.
			int endFrame = Math.min(job.getFramesCount() - 1, startFrame + frames);
			CutSection section = new CutSection(preview);
			section.setStartFrame(startFrame);
			section.setEndFrame(endFrame);
			preview.getCutSections().clear();
			preview.getCutSections().add(section);

			// Only the unique name is wanted: the export does not overwrite a file.
			final File out = FileTools.createTempFile(JavaApplication.getApp().getAppDesc().folderName, "mp4");
			out.delete();
			OutputSettings os = preview.getOutputSettings();
			os.setOutCodec(new CodecH264Mp4());
			os.setCutSectionsExportIndividually(false);
			os.setExplicitOutputFile(out.getAbsolutePath());

			HashMap<Job, List<Job>> jobs = new HashMap<Job, List<Job>>();
			List<Job> list = new ArrayList<Job>();
			list.add(preview);
			// Keyed by the source job, with the clone as its only output.
			jobs.put(job, list);

			FxRootControl<ExportProgressDialog> rc = FxTools.load(AppFace.get().getFxml("ExportProgressDialog"));
			ExportProgressDialog dlg = rc.controller;
			dlg.setJobs(jobs, null);
			dlg.setPostProcess(() -> {
				// The file the export reports writing is preferred over the planned name.
				String written = os.getWrittenOutputFile("mp4");
				play(written != null ? new File(written) : out);
			});
			dlg.show(rc, JavaApplication.getLabel("preview"), true);
		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			scene.resumePlayers();
		}
	}

	/**
	 * Plays the clip in its own window; a clip still playing is closed first.
	 */
	private static synchronized void play(File clip) {
		try {
			if (playing != null)
				playing.destroy(false);
			playing = FfPlayExecutor.create();
			playing.addArgument("-window_title");
			playing.addArgument(JavaApplication.getLabel("preview"));
			playing.addArgument(clip.getAbsolutePath());
			playing.execute(true, "preview");
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}

}
