/*
 * Scene for the lite variant that embeds a content pane chosen by the "fxmlroot" property and
 * turns a list of files into jobs for it. initControls loads the pane and links it back to the
 * scene; rootPaneLite stays null until then, so createJobs, getToolbar and getRp rely on it having
 * run. createJobs asks the pane which media it accepts, hands it the accepted jobs and shows
 * rejected names in an error dialog.
 */
package np.app.fixflick.lite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.ImportFfMpegCheck;
import np.app.fixflick.control.JobImportErrorDialog;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.db.JobPersistor;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.job.JobFactory;
import org.op.video.processor.ffmpeg.meta.MediaFileAnalysis;

public class RootSceneLite extends RootScene
{
  private IRootPaneLite rootPaneLite;

  public RootSceneLite(Parent root)
  {
    super(root);
  }

  @Override
  public void createJobs(List<File> files)
  {

    if (files.size() > 0)
    {
      FxApp.getApp().setSkipWindowCloseEvents(0);
      // The current player is stopped before any file is processed.
      rootPaneLite.stopPlayer();
      List<Job> jobs = new ArrayList<Job>();
      List<String> errors = new ArrayList<>();

      // The FFmpeg check runs on the whole list, once, before the loop.
      if (rootPaneLite.isHandleVideo())
      {
        ImportFfMpegCheck ffImportCheck = new ImportFfMpegCheck(getStage());
        ffImportCheck.checkFfMpeg(files);
      }
      for (File file : files)
      {
        String inputFile = file.getAbsolutePath();
        Job job;
        try
        {
          job = JobFactory.getJob(inputFile, JobPersistor.getInstance());
          // && binds tighter than ||, so a video is kept only when the pane handles video and an
          // image only when it handles images; any other file name goes to errors.
          if (!job.getInputFile().isImage() && rootPaneLite.isHandleVideo() ||
            job.getInputFile().isImage() && rootPaneLite.isHandleImage())
            jobs.add(job);
          else
            errors.add(job.getInputFile().getFileName());
        }
        catch (JobCreateException e)
        {
          // Check if it is audio
          if (rootPaneLite.isHandleAudioFiles())
          {
            MediaFileAnalysis mfa = new MediaFileAnalysis();
            // A file that cannot become a job but has a positive duration is handed over as the
            // audio track instead.
            if (0 < mfa.getDuration(inputFile))
            {
              rootPaneLite.setAudio(inputFile);
            }
            else
            {
              errors.add(inputFile);
            }
          }
          else
          {
            errors.add(inputFile);
          }
          JavaApplication.log(e);
        }
        // In single-file mode the loop stops after the first file, whether it became a job, audio
        // or an error.
        if (!rootPaneLite.isOpenMultiple())
          break;
      }
      JobImportErrorDialog.showIfNeeded(errors);
      // setJobs is called even when no file was accepted, with an empty list.
      rootPaneLite.setJobs(jobs);

    }
  }

  public IRootPaneLite getRp()
  {
    return rootPaneLite;
  }

  @Override
  public Toolbar getToolbar()
  {

    return rootPaneLite.getToolbar();
  }

  @Override
  protected void initControls()
  {
    // Expects the root's first child to be a StackPane holding the overlay pane at index 0 and a
    // VBox at index 1; another layout fails with a cast or index exception.
    StackPane jobPane = (StackPane) rootPane.getChildren().get(0);
    fxOverlayPane = (Pane) jobPane.getChildren().get(0);
    VBox vbRoot = (VBox) jobPane.getChildren().get(1);
    String fxmlroot = FxApp.getApp().getPropertyString("fxmlroot");
    FxRootControl rootControl = FxTools.load(AppFace.get().getFxml(fxmlroot));
    rootPaneLite = (IRootPaneLite) rootControl.controller;
    // The back-reference lets the pane call the scene; it is set before the pane is added to the
    // VBox.
    rootPaneLite.setRootScene(this);
    vbRoot.getChildren().add((Node) rootControl.root);
    VBox.setVgrow((Node) rootControl.root, Priority.ALWAYS);

    fxOverlayPane.toBack();
  }

}
