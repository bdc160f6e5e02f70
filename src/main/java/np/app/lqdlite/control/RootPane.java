/*
 * Edits one job at a time. The edition's effect, named by the "effectclass" property, decides
 * which file kinds open, what the filters panel shows and how export behaves. setJobs disposes the
 * previous editor and loads a photo or video editor for the first job. It places that editor and
 * its filters panel in their panes, then hands the job to the effect and starts its analysis. The
 * export button asks for a file or folder, runs the lite progress dialog and restores the players
 * afterwards.
 */
package np.app.lqdlite.control;

import java.io.File;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.control.FiltersPanel;
import np.app.fixflick.control.FiltersPanelBase;
import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.IToolbarDataProvider;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.general.InstanceByName;
import org.op.video.job.Job;
import org.op.video.job.JobTools;

/**
 * Root view of the edit-mode editions: one job at a time, in the video or photo editor, with the
 * filter panels of the edition's mode (edition key "effectclass") and the export.
 */
public class RootPane extends RootPaneBase implements IToolbarDataProvider {

  @FXML
  public AnchorPane fxApEditor, fxApFilters;
  @FXML
  public VBox fxVboxDragHere, fxVbModeOptions;
  @FXML
  public Label fxLbExpectedSize;
  @FXML
  public Button fxBtnExport;

  IEditor editor = null;
  private Job job = null;
  /**
   * The class is loaded by name when the pane is built, so it must be an EffectBase subclass.
   */
  private final EffectBase effect = (EffectBase) InstanceByName.getInstance(FxApp.getApp().getPropertyString("effectclass"));

  /**
   * Anchoring all four sides makes the node resize with the host. setAll replaces whatever the
   * host showed before, such as the previous editor.
   */
  private static void fill(final AnchorPane host, final Node node) {
    AnchorPane.setTopAnchor(node, 0.0);
    AnchorPane.setBottomAnchor(node, 0.0);
    AnchorPane.setLeftAnchor(node, 0.0);
    AnchorPane.setRightAnchor(node, 0.0);
    host.getChildren().setAll(node);
  }

  @FXML
  public void fxHandleBtnExport() {
    PopOverCreator.closeAllPops();
    rootScene.stopPlayers();
    final boolean single = effect.isSaveSingleFile();
    // A false beforeExport aborts like a cancelled dialog. Single-file modes ask for a file; the
    // others ask for a folder.
    final String out = effect.beforeExport() ? (single ? getOutFile() : getOutFolder()) : null;
    // An existing target file is deleted before the export starts. Only when that deletion fails
    // is the "can't overwrite" notice shown; a plain cancel just resumes the players.
    if (out == null || single && new File(out).exists() && !new File(out).delete()) {
      if (out != null) {
        FxDialogs.info(FxApp.getApp().getMainStage(), JavaApplication.getLabel("cantovr1"), JavaApplication.getLabel("cantovr2"));
      }
      rootScene.resumePlayers();
      return;
    }
    FileChooserManager.saveOpenedDir(new File(out), OPTION_EXPORT_DIR);
    // In folder mode the explicit file is cleared, and the folder is passed to the dialog instead
    // in the next call.
    job.getOutputSettings().setExplicitOutputFile(single ? out : null);
    final FxRootControl<ExportProgressDialogLite> rc = FxTools.load(AppFace.get().getFxml("ExportProgressLite"));
    rc.controller.setJobs(JobTools.getJobsMap(job), single ? null : out);
    effect.customizeExportProgressDialog(rc.controller);
    // The modal flag is set only around show and cleared right after it returns.
    rootScene.setShowingModalDialog(true);
    rc.controller.show(rc, JavaApplication.getLabel("export"), false);
    // the chosen file is this export's only: the next one is offered with the format then set
    job.getOutputSettings().setExplicitOutputFile(null);
    rootScene.setShowingModalDialog(false);
    rootScene.resumePlayers();
  }

  @Override
  public IEditor getActiveEditor() {
    return editor;
  }

  @Override
  protected String getDefaultOutFile() {
    return job.getOutputSettings().getOutputFile(true);
  }

  @Override
  public Job getSelectedJobForCopy() {
    return job;
  }

  @Override
  public Job[] getSelectedJobsForPasteReset() {
    // With no job loaded this returns an empty array, never null.
    return job == null ? new Job[0] : new Job[] { job };
  }

  @FXML
  public void initialize() {
    // This static field is set before any filters panel is loaded in setJobs, and it affects every
    // FiltersPanelBase created later.
    FiltersPanelBase.COLORPANEL_FXML = effect.getColorPanelFxml();
    initToolbar();
  }

  @Override
  public boolean isHandleImage() {
    return effect.isHandleImage();
  }

  @Override
  public boolean isHandleVideo() {
    return effect.isHandleVideo();
  }

  /**
   * Shows the first job in the editor that fits it, with the mode's panels; the job before is
   * closed.
   */
  @Override
  public void setJobs(final List<Job> jobs) {
    // An empty list keeps the current job and only resumes the editor.
    if (jobs.isEmpty()) {
      if (editor != null) {
        editor.resume();
      }
      return;
    }
    // The old editor is disposed before a new one takes its place.
    if (editor != null) {
      editor.dispose();
    }
    job = jobs.get(0);
    final FiltersPanel fp;
    final FxRootControl<? extends IEditor> rc;
    // A photo gets a new filters panel that is linked with the editor in both directions. A video
    // editor supplies its own panel after getting this pane and the job.
    if (job.getInputFile().isImage()) {
      final FxRootControl<PhotoEditorLite> pe = FxTools.load(AppFace.get().getFxml("PhotoEditorLite"));
      pe.controller.setJob(job);
      fp = FiltersPanel.getNewFiltersPanel().controller;
      fp.setEditor(pe.controller);
      fp.setJob(job);
      pe.controller.setFiltersPanel(fp);
      rc = pe;
    } else {
      final FxRootControl<VideoEditorLite> ve = FxTools.load(AppFace.get().getFxml("VideoEditorLite"));
      ve.controller.setRootPane(this);
      ve.controller.setJob(job);
      ve.controller.setFilterPanes(null, null, null, null);
      fp = ve.controller.getFiltersPanel();
      rc = ve;
    }
    editor = rc.controller;
    fill(fxApEditor, (Node) rc.root);
    fill(fxApFilters, fp.fxApContainer);
    // Effect setup runs only after both panes are filled.
    effect.show(this, job);
    if (effect.isExportPreviewAllowed()) {
      fp.fxVboxFilters.getChildren().add(fp.opVideoPreview.fxTpRoot);
    }
    // Analysis starts only after the effect has the job.
    effect.analyzeIfNeeded();
    fxVboxDragHere.setVisible(false);
    fxBtnExport.setDisable(false);
    toolbar.updateSelectedItems(FXCollections.observableArrayList(job));
    updateExpectedSizeUi();
  }

  @Override
  public void stopPlayer() {
    if (editor != null) {
      editor.stop();
    }
  }

  /**
   * Shows the size the export is expected to have, here and in the mode (none for photos).
   */
  public void updateExpectedSizeUi() {
    if (job == null) {
      return;
    }
    // Photos get an empty text. For a video with an estimate of 1,258,291 bytes, exp is 2 and
    // 1258291 / 1048576 gives "1.2 MB".
    final String s = job.getInputFile().isImage() ? "" : SizeFormat.humanReadableByteCount(job.getOutEstimatedFileSize());
    fxLbExpectedSize.setText(s);
    effect.setExpectedSize(s);
  }
}
