/*
 * Effects mode for the lite edition: lists the colour panel first and the effect panel second, and
 * turns off export preview.
 */
package np.app.lqdlite.control;

import np.app.fixflick.control.filterpanels.SubPanel;

public class EffectEffectsLite extends EffectEffects {

  @Override
  protected SubPanel[] getSubPanelsToShow() {
    return new SubPanel[] { rp.editor.getFiltersPanel().fpColor,
        rp.editor.getFiltersPanel().fpEffect };
  };

  @Override
  public boolean isExportPreviewAllowed() {
    return false;
  }

}
