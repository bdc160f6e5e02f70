package np.app.lqdlite.control;

import java.io.File;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.control.IToolbarDataProvider;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.lite.IRootPaneLite;
import np.app.fixflick.lite.RootSceneLite;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;

/**
 * Root view of a lite edition: the toolbar on top, the link to the main scene and the save dialog.
 */
public abstract class RootPaneBase implements IRootPaneLite {

  /** Option id of the export folder. */
  protected static final int OPTION_EXPORT_DIR = 76;

  @FXML
  public VBox fxVbToolbar;

  protected RootSceneLite rootScene;
  protected Toolbar toolbar;

  /**
   * @return the path the save dialog offers first, or null for none (then an MP4)
   */
  protected String getDefaultOutFile() {
    // Null makes getOutFile offer an MP4 with no file name.
    return null;
  }

  /**
   * Asks for the output file, starting in the last export folder.
   *
   * @return the chosen path with the output's extension, or null when cancelled
   */
  protected String getOutFile() {
    final String def = getDefaultOutFile();
    // The extension is the text after the last dot, e.g. "/v/clip.mov" gives "mov". A default with
    // no dot yields the whole string, since lastIndexOf gives -1.
    final String ext = def == null ? "mp4" : def.substring(def.lastIndexOf('.') + 1);
    final FileChooser fc = new FileChooser();
    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(ext.toUpperCase(), "*." + ext));
    // The dialog starts in the folder stored under OPTION_EXPORT_DIR, which fxHandleBtnExport
    // updates after each export.
    fc.setInitialDirectory(FileChooserManager.getOpenedDir(OPTION_EXPORT_DIR));
    if (def != null) {
      fc.setInitialFileName(new File(def).getName());
    }
    final File file = fc.showSaveDialog(rootScene.getWindow());
    if (file == null) {
      return null;
    }
    final String path = file.getAbsolutePath();
    // The check ignores case, so "CLIP.MP4" is kept as typed while "clip" becomes "clip.mp4".
    return path.toLowerCase().endsWith("." + ext) ? path : path + "." + ext;
  }

  /**
   * Asks for the output folder, starting in the last export folder.
   *
   * @return the chosen folder, or null when cancelled
   */
  protected String getOutFolder() {
    final DirectoryChooser dc = new DirectoryChooser();
    dc.setInitialDirectory(FileChooserManager.getOpenedDir(OPTION_EXPORT_DIR));
    final File dir = dc.showDialog(rootScene.getWindow());
    return dir == null ? null : dir.getAbsolutePath();
  }

  @Override
  public Toolbar getToolbar() {
    return toolbar;
  }

  /**
   * Puts the toolbar on top; it opens the kinds of files this view takes.
   */
  protected void initToolbar() {
    final FxRootControl<Toolbar> rc = FxTools.load(AppFace.get().getFxml("Toolbar"));
    toolbar = rc.controller;
    fxVbToolbar.getChildren().add((Node) rc.root);
    toolbar.setOpenMultipleFiles(isOpenMultiple());
    toolbar.setOpenPhotos(isHandleImage());
    toolbar.setOpenVideos(isHandleVideo());
    // The data provider is set only for subclasses that implement IToolbarDataProvider.
    if (this instanceof IToolbarDataProvider) {
      toolbar.setDataProvider((IToolbarDataProvider) this);
    }
    // The toolbar starts with an empty selection until a job is set.
    toolbar.updateSelectedItems(FXCollections.<Job> observableArrayList());
    toolbar.checkLicense();
  }

  @Override
  public boolean isHandleAudioFiles() {
    return false;
  }

  @Override
  public boolean isOpenMultiple() {
    return false;
  }

  @Override
  public void setAudio(final String audioFile) {
  }

  @Override
  public void setRootScene(final RootSceneLite rootScene) {
    this.rootScene = rootScene;
    // The toolbar must exist already, so initToolbar has to run before this.
    toolbar.setRootScene(rootScene);
  }
}
