/*
 * Photo editor for the lite edition that uses a filters panel handed in from outside and trims the
 * preview's zoom controls after a job loads.
 */
package np.app.lqdlite.control;

import javafx.geometry.Pos;

import np.app.fixflick.control.FiltersPanel;
import np.app.fixflick.control.PhotoEditor;

import org.op.tools.fx.FxTools;
import org.op.video.job.Job;

public class PhotoEditorLite extends PhotoEditor {

  private FiltersPanel fp;

  @Override
  public FiltersPanel getFiltersPanel() {
    return fp;
  }

  @Override
  public void initialize() {
    startDelayedUpdateThread();
  }

  @Override
  public boolean setJob(final Job job) {
    final boolean result = super.setJob(job);
    // Only after a successful setJob is the zoom bar centred and the fill and 200 options removed.
    if (result) {
      pPreview.fxHbZoom.setAlignment(Pos.CENTER);
      FxTools.removeControlFromParent(pPreview.fxRbFill);
      FxTools.removeControlFromParent(pPreview.fxRb200);
    }
    return result;
  }

  /** The filters panel the root pane built for this editor. */
  public void setFiltersPanel(final FiltersPanel fp) {
    this.fp = fp;
  }

}
