/*
 * Combines a list of jobs into one export, either as separate jobs or as a single merged job built
 * from their cut sections. getMergerJob derives the merged job's frame rate and size from the
 * inputs and gathers their sections. getJobsMaps turns a list into the job map the export dialog
 * takes, merging only when output settings are given. processJobs skips work while a modal dialog
 * is open or nothing can be exported, pauses the players, runs the export dialog and then restores
 * them.
 */
package np.app.lqdlite.control;

import java.util.HashMap;
import java.util.List;

import javafx.collections.ObservableList;

import np.app.fixflick.RootScene;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobTools;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobDefaultOptions;
import org.opencv.core.Size;

public class JobMerger {

  protected HashMap<Job, List<Job>> getJobsMaps(final ObservableList<Job> jobs,
      final OutputSettings outputSettings) {
    // Without output settings the list goes to the map unmerged.
    if (outputSettings == null) {
      return JobTools.getJobsMap(jobs);
    }

    final Job job = JobFactory.getJobDummy();
    job.getInputFile().setIsImage(false);
    job.getCutSections().clear();
    job.getJobParts().getSpeed().setEnabled(true);
    job.getJobParts().getNoise().setMultiFrames(false);
    OutputSettings.copy(outputSettings, job.getOutputSettings());

    for (Job job2 : jobs) {
      // Each input is cloned and the clone gets the shared output settings; a video clone gives
      // its cut sections to the merged job, while an image clone becomes one cut section with the
      // shared image-as-video duration.
      job2 = (Job) job2.clone();
      OutputSettings.copy(outputSettings, job2.getOutputSettings());
      if (!job2.getInputFile().isImage()) {
        job.getCutSections().addAll(job2.getCutSections());
      } else {
        final double duration = outputSettings.getJob().getOutputSettings()
            .getImageOutputAsVideoDurationS();
        job2.getOutputSettings().setImageOutputAsVideoDurationS(duration);
        job.getCutSections().add(new CutSection(job2));
      }
    }
    for (final CutSection cutSection : job.getCutSections().getList()) {
      // Every section, from video or image, is pointed at the merger job behind the output
      // settings.
      cutSection.setMergerJob(outputSettings.getJob());
    }
    job.setOriginalSize(outputSettings.getOutSize());
    return JobTools.getJobsMap(job);
  }

  /**
   * Width and height minima are tracked separately, so videos of 1920x800 and 1280x1080 give
   * 1280x800. Images count only when no video is present: images of 800x600 and 640x480 alone give
   * 640x480.
   */
  public Job getMergerJob(final ObservableList<Job> jobs, final int width, final int height,
      final boolean isOutputInterlaced) {
    double lowestFps = 9999999.0;
    int lowestWidth = 9999999;
    int lowestHeight = 9999999;
    int lowestImageWidth = 9999999;
    int lowestImageHeight = 9999999;
    Size lowestVideoSize = null;

    for (final Job job : jobs) {
      job.setInterlaced(isOutputInterlaced);
      if (!job.getInputFile().isImage()) {
        final double tmpFps = job.getOutputSettings().getOutFps();
        if (tmpFps < lowestFps) {
          lowestFps = tmpFps;
        }
        final int tmpWidth = job.getOutputSettings().getOutWidth();
        if (tmpWidth < lowestWidth) {
          lowestWidth = tmpWidth;
          lowestVideoSize = job.getOutputSettings().getOutSize();
        }
        final int tmpHeight = job.getOutputSettings().getOutHeight();
        if (tmpHeight < lowestHeight) {
          lowestHeight = tmpHeight;
          lowestVideoSize = job.getOutputSettings().getOutSize();
        }
      } else {
        final int tmpWidth = job.getOutputSettings().getOutWidth();
        if (tmpWidth < lowestImageWidth) {
          lowestImageWidth = tmpWidth;
        }
        final int tmpHeight = job.getOutputSettings().getOutHeight();
        if (tmpHeight < lowestImageHeight) {
          lowestImageHeight = tmpHeight;
        }
      }
    }
    // A zero rate or no video input falls back to 25 fps.
    if ((lowestFps == 0.0) || (lowestFps >= 9999999.0)) {
      lowestFps = 25.0;
    }

    Size lowest = new Size(lowestWidth, lowestHeight);
    if (lowestVideoSize == null) {
      // no video jobs, use the smallest image size
      lowest = new Size(lowestImageWidth, lowestImageHeight);
    }

    final Job mergerJob = JobFactory.getJobDummy();
    mergerJob.getInputFile().setIsImage(false);
    new JobDefaultOptions().setDefaultOptions(mergerJob, false);
    mergerJob.getJobParts().getFisheye().setEnabled(false);
    mergerJob.getJobParts().getSpeed().setEnabled(true);
    mergerJob.getOutputSettings().setOutFps(lowestFps);
    mergerJob.getOutputSettings().setKeepAspectRatio(false);
    mergerJob.getOutputSettings().setOutSize(lowest);
    mergerJob.setOriginalSize(lowest);

    for (final Job job : jobs) {
      if (!job.getInputFile().isImage()) {
        for (final CutSection cutSection : job.getCutSections().getList()) {
          // Every cut section of a video is added, whether enabled or not.
          mergerJob.getCutSections().add(cutSection);
        }
      } else {
        // An image becomes one enabled section spanning frames 0 to 1.
        final CutSection cutSection = new CutSection(job);
        cutSection.setEnabled(true);
        cutSection.setStartFrame(0);
        cutSection.setEndFrame(1);
        mergerJob.getCutSections().add(cutSection);
      }
    }

    // Only a positive width and height together override the derived size; for an empty list
    // without them the size keeps the 9999999 start values.
    if ((width > 0) && (height > 0)) {
      mergerJob.getOutputSettings().setOutSize(width, height);
    }

    return mergerJob;
  }

  /**
   * True when the list has any image or any video with at least one enabled cut section; an empty
   * list gives false. The break stops one video being counted more than once.
   */
  public boolean hasJobs(final ObservableList<Job> jobs) {
    int videoJobs = 0;
    int imageJobs = 0;
    for (final Job job : jobs) {
      if (job.getInputFile().isImage()) {
        imageJobs++;
      } else {
        for (final CutSection cutSection : job.getCutSections().getList()) {
          if (cutSection.isEnabled()) {
            videoJobs++;
            break;
          }
        }
      }
    }
    return (videoJobs + imageJobs) > 0;
  }

  public void processJobs(final ObservableList<Job> jobs, final OutputSettings outputSettings,
      final RootScene rootScene) {
    // Nothing happens while another modal dialog is showing or when hasJobs finds nothing to
    // export.
    if (!rootScene.isShowingModalDialog() && hasJobs(jobs)) {
      System.gc();
      PopOverCreator.closeAllPops();
      rootScene.stopPlayers();
      // The modal flag and stopped players are set before the export dialog is shown, then cleared
      // and resumed once show returns.
      rootScene.setShowingModalDialog(true);
      final FxRootControl rootEp = FxTools.load(AppFace.get().getFxml("ExportProgressLite"));
      final ExportProgressDialogLite controller = (ExportProgressDialogLite) rootEp.controller;
      controller.setJobs(getJobsMaps(jobs, outputSettings), null);
      controller.show(rootEp, JavaApplication.getLabel("export"), false);
      rootScene.setShowingModalDialog(false);
      rootScene.resumePlayers();
    }
  }

  public void processMergeJob(final ObservableList<Job> jobs, final Job mergedSettings,
      final RootScene rootScene) {
    // Passes the merged job's output settings, so getJobsMaps builds one merged job when they are
    // not null.
    processJobs(jobs, mergedSettings.getOutputSettings(), rootScene);
  }
}
