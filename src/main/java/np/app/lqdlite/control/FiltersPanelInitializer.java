/*
 * Builds one filters panel from its FXML text, ties it to an editor and that editor's current job,
 * and mounts chosen sub-panels into host panes given by the caller. Each host pane that is not
 * null has its children replaced by the matching sub-panel's root; a null pane leaves that
 * sub-panel unmounted. The colour sub-panel is trimmed before mounting, and the effect sub-panel
 * is made to grow with its host.
 */
package np.app.lqdlite.control;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import np.app.fixflick.control.FiltersPanel;

import org.op.tools.app.AppFace;
import org.op.tools.misc.ResourceLoader;

public class FiltersPanelInitializer {

  public FiltersPanel initFiltersPanel(final VideoEditorLite editor, final Pane fxColorPane,
      final Pane fxEffectPane, final Pane fxRotatePane, final Pane fxTextPane) {
    final String filterPanelString = ResourceLoader.getString(FiltersPanelInitializer.class
        .getResourceAsStream(AppFace.get().getFxml("FiltersPanel")));
    final FiltersPanel filtersPanel = FiltersPanel.getNewFiltersPanelFromString(
        filterPanelString).controller;
    filtersPanel.setEditor(editor);
    // The job is read from the editor here, so the editor should already hold its job when this
    // runs.
    filtersPanel.setJob(editor.getJob());

    if (fxColorPane != null) {

      // Rows 8 and 7 of the colour grid are collapsed to zero height, removing the histogram and
      // auto-colour rows; the grid needs at least nine row constraints or get throws.
      filtersPanel.fpColor.fxGridColor.getRowConstraints().get(8).setMinHeight(0);
      filtersPanel.fpColor.fxGridColor.getRowConstraints().get(8).setPrefHeight(0);
      filtersPanel.fpColor.fxGridColor.getRowConstraints().get(8).setMaxHeight(0);
      if (filtersPanel.fpColor.fxSpHist != null) {
        filtersPanel.fpColor.fxSpHist.setVisible(false);
        filtersPanel.fpColor.fxSpHist.setDisable(true);
      }
      filtersPanel.fpColor.fxGridColor.getRowConstraints().get(7).setMinHeight(0);
      filtersPanel.fpColor.fxGridColor.getRowConstraints().get(7).setPrefHeight(0);
      filtersPanel.fpColor.fxGridColor.getRowConstraints().get(7).setMaxHeight(0);
      if (filtersPanel.fpColor.fxColorChkAuto != null) {
        filtersPanel.fpColor.fxColorChkAuto.setVisible(false);
        filtersPanel.fpColor.fxColorChkAuto.setDisable(true);
      }
      fxColorPane.getChildren().clear();
      fxColorPane.getChildren().add(filtersPanel.fpColor.fxApRoot);
    }
    if (fxEffectPane != null) {
      fxEffectPane.getChildren().clear();
      fxEffectPane.getChildren().add(filtersPanel.fpEffect.fxApRoot);
      // Growing in both directions with a preferred and max height of 1500 lets the effect panel
      // fill its host while still shrinking to 10.
      VBox.setVgrow(filtersPanel.fpEffect.fxApRoot, Priority.ALWAYS);
      HBox.setHgrow(filtersPanel.fpEffect.fxApRoot, Priority.ALWAYS);
      filtersPanel.fpEffect.fxApRoot.setMinHeight(10);
      filtersPanel.fpEffect.fxApRoot.setPrefHeight(1500);
      filtersPanel.fpEffect.fxApRoot.setMaxHeight(1500);
    }
    if (fxRotatePane != null) {
      fxRotatePane.getChildren().clear();
      fxRotatePane.getChildren().add(filtersPanel.fpRotate.fxApRoot);
    }
    if (fxTextPane != null) {
      fxTextPane.getChildren().clear();
      fxTextPane.getChildren().add(filtersPanel.fpText.fxApRoot);
    }

    return filtersPanel;
  }
}
