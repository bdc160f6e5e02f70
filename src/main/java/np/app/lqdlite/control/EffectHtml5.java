/*
 * Loads the HTML5 options pane once into the mode-options box and gives it the current job on each
 * UI init. Export goes ahead only when the pane has written at least one codec into the job's
 * output settings. The pane also serves as the export dialog's post-processor.
 */
package np.app.lqdlite.control;

import javafx.scene.Node;

import np.app.fixflick.control.Html5Pane;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

/**
 * HTML5 mode: the chosen web formats (mp4, webm, ogg) are written into a folder, then the page
 * that plays them.
 */
public abstract class EffectHtml5 extends EffectBase {

  private Html5Pane html5Pane = null;

  @Override
  protected void additionalUiInit() {
    // The pane is built only once; later calls reuse it and just rebind the job.
    if (html5Pane == null) {
      final FxRootControl<Html5Pane> rc = FxTools.load(AppFace.get().getFxml("Html5Pane"));
      html5Pane = rc.controller;
      rp.fxVbModeOptions.getChildren().setAll((Node) rc.root);
    }
    html5Pane.setJob(job);
    html5Pane.showBrowserCompatibility();
  }

  @Override
  public boolean beforeExport() {
    // The pane's choice must be written into the job before the check; with no format chosen,
    // export is refused.
    html5Pane.setCodecs();
    return !job.getOutputSettings().getOutCodecs().isEmpty();
  }

  @Override
  public void customizeExportProgressDialog(final ExportProgressDialogLite dlg) {
    // Needs additionalUiInit to have run first, since html5Pane is created there.
    html5Pane.setPostProcessor(dlg);
  }

  @Override
  public boolean isExportPreviewAllowed() {
    return true;
  }

  @Override
  public boolean isSaveSingleFile() {
    return false;
  }
}
