/*
 * Lists what RootSceneLite asks of its loaded content pane: accepted media kinds, single or
 * multiple files, and setters for jobs or audio.
 */
package np.app.fixflick.lite;

import java.util.List;

import np.app.fixflick.control.Toolbar;

import org.op.video.job.Job;

public interface IRootPaneLite
{
  Toolbar getToolbar();

  boolean isHandleAudioFiles();

  boolean isHandleImage();

  boolean isHandleVideo();

  boolean isOpenMultiple();

  void setAudio(String audioFile);

  void setJobs(List<Job> jobs);

  void setRootScene(RootSceneLite rootScene);

  void stopPlayer();
}
