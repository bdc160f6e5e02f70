/*
 * Free HTML5 mode: shows only the colour panel and picks the basic colour panel layout.
 */
package np.app.lqdlite.control;

import np.app.fixflick.control.filterpanels.SubPanel;

public class EffectHtml5Free extends EffectHtml5 {

  @Override
  public String getColorPanelFxml() {
    return "FilterPanelBasicColor";
  }

  @Override
  protected SubPanel[] getSubPanelsToShow() {
    return new SubPanel[] { rp.editor.getFiltersPanel().fpColor };
  }

}
