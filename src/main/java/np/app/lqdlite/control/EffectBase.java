package np.app.lqdlite.control;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.VBox;

import np.app.fixflick.control.filterpanels.FilterPanelBase;
import np.app.fixflick.control.filterpanels.SubPanel;

import org.op.tools.observers.Delegs;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.meta.FileMetaReader;

/**
 * Base class for one editing mode: it picks the filter panels to show and drives analysis for the
 * current job.
 */
abstract class EffectBase {

  public EffectBase() {
    // Sets a static flag in the constructor, so the most recently built effect decides whether
    // video files are accepted.
    FileMetaReader.ALLOWVIDEO = isHandleVideo();
  }

  protected Job job = null;
  protected RootPane rp;

  /**
   * Set by subclasses while a job is being assigned.
   */
  protected boolean isSettingJob = false;

  /**
   * Some additional Ui initialization, not adding filter panels
   */
  protected void additionalUiInit() {

  }

  /**
   * Analyze the job, but only if analysis is required
   */
  public void analyzeIfNeeded() {
    // Requires show() to have set job and rp first; the callback fires only when analysis runs.
    if (job.getJobParts().needsAnalysis()) {
      rp.editor.analyzeVideo(new Delegs.BooleanObserver() {

        @Override
        public void invoke(final boolean success) {
          handleAnalysisFinished(success);
        }
      });
    }
  }

  public abstract boolean beforeExport();

  public void customizeExportProgressDialog(final ExportProgressDialogLite dlg) {

  }

  /**
   * 
   * @return which Panel to use for color representation
   */
  public String getColorPanelFxml() {
    return "FilterPanelBasicColor";
  }

  /**
   * Collects the enabled properties of the filter panels shown
   * 
   * @return enabled properties
   */
  protected final List<NpPropertyBoolean> getFixProperties() {
    // Same order as getSubPanelsToShow(); panels that are not FilterPanelBase are skipped, so
    // indexes can differ from the panel array.
    final List<NpPropertyBoolean> props = new ArrayList<NpPropertyBoolean>();
    for (SubPanel subPanel : getSubPanelsToShow()) {
      if (subPanel instanceof FilterPanelBase) {
        final FilterPanelBase filterPanel = (FilterPanelBase) subPanel;
        props.add(filterPanel.getEnabledBooleanProperty(job));
      }
    }
    return props;
  }

  /**
   * Returns the subpanels to add to the Ui when this class is activated, current one is hidden
   * 
   * @return subpanels to add
   */
  protected abstract SubPanel[] getSubPanelsToShow();

  protected void handleAnalysisFinished(final boolean success) {
  }

  public abstract boolean isExportPreviewAllowed();

  public boolean isHandleImage() {
    return false;
  }

  public boolean isHandleVideo() {
    return true;
  }

  public abstract boolean isSaveSingleFile();

  public void setExpectedSize(final String expectedSize) {

  }

  /**
   * Rebuilds the filter column from scratch: earlier panels are removed, and only the first new
   * panel is expanded.
   */
  public void show(final RootPane rp, final Job job) {
    this.rp = rp;
    this.job = job;

    // Runs before the panels are added so subclasses can prepare the UI they rely on.
    additionalUiInit();

    final VBox fxVboxFilters = this.rp.editor.getFiltersPanel().fxVboxFilters;
    fxVboxFilters.getChildren().clear();
    final SubPanel[] toShow = getSubPanelsToShow();

    for (int i = 0; i < toShow.length; i++) {
      final SubPanel panel = toShow[i];
      if (i == 0) {
        panel.fxTpRoot.expandedProperty().set(true);
      }
      fxVboxFilters.getChildren().add(panel.fxTpRoot);
    }
    // the first panel is enabled
    getFixProperties().get(0).set(true);
  };
}
