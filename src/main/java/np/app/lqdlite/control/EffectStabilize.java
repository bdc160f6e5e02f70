package np.app.lqdlite.control;

import np.app.fixflick.control.VideoAnalysisRunner;

/**
 * Stabilize mode: one video file out; the shake fix is turned off again when the analysis gave no
 * frame transforms.
 */
public abstract class EffectStabilize extends EffectBase {

  @Override
  public boolean beforeExport() {
    // Returning false here would end the export in RootPane before any save dialog opens.
    return true;
  }

  @Override
  protected void handleAnalysisFinished(final boolean success) {
    // The filters panel is refreshed only when the analysis check returns true; otherwise the UI
    // is left as it is.
    if (new VideoAnalysisRunner(job).checkAnalysisResult(true, false)) {
      rp.editor.getFiltersPanel().updateUiFromJob();
    }
  }

  @Override
  public boolean isSaveSingleFile() {
    return true;
  }
}
