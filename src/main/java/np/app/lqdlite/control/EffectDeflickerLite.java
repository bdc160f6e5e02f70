/*
 * Deflicker mode for the lite edition: lists the flicker panel first and the colour panel second,
 * and turns off export preview.
 */
package np.app.lqdlite.control;

import np.app.fixflick.control.filterpanels.SubPanel;

public class EffectDeflickerLite extends EffectDeflicker {

  @Override
  protected SubPanel[] getSubPanelsToShow() {
    return new SubPanel[] { rp.editor.getFiltersPanel().fpFlicker,
        rp.editor.getFiltersPanel().fpColor };
  }

  @Override
  public boolean isExportPreviewAllowed() {
    return false;
  }

}
