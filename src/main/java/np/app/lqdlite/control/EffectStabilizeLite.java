/*
 * Stabilize mode for the lite edition: lists the shake panel first and the colour panel second,
 * and turns off export preview.
 */
package np.app.lqdlite.control;

import np.app.fixflick.control.filterpanels.SubPanel;

public class EffectStabilizeLite extends EffectStabilize {

  @Override
  protected SubPanel[] getSubPanelsToShow() {
    return new SubPanel[] { rp.editor.getFiltersPanel().fpShake,
        rp.editor.getFiltersPanel().fpColor };
  }

  @Override
  public boolean isExportPreviewAllowed() {
    return false;
  }

}
