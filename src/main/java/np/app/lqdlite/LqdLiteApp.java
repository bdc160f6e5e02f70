/*
 * Starts the lite desktop video tool as a single app instance and prepares shared UI state before
 * any window exists. The constructor writes static switches and icon images into player, dialog
 * and editor classes, so it must run before those controls are built, and getApp creates it on
 * first use. The init step then loads the native vision library, checks the GPU compute status,
 * hands the user's saved cameras to the camera library and applies the style sheets.
 */
package np.app.lqdlite;

import java.util.List;

import javafx.scene.image.Image;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.PopOverPlayerTools;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.control.VideoEditorCutSection;
import np.app.fixflick.control.VideoPlayerBase;
import np.app.fixflick.control.VideoPlayerV;
import np.app.fixflick.lite.RootSceneLite;
import np.app.fixflick.usercalib.UserCameras;

import org.op.opencv.CvLib;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.AppDescriptor;
import org.op.tools.app.AppFace;
import org.op.tools.fx.dialogs.AlertDialog;
import org.op.tools.os.OsTools;

public class LqdLiteApp extends FxApp {

  /**
   * Built once when the class loads, from the Windows and Mac property files; getAppDesc returns
   * this same object every time.
   */
  private final static AppDescriptor descriptor = new AppDescriptor(FACE.getPropFileWin(), FACE.getPropFileMac());

  /**
   * Returns the app instance, creating it on first call
   * 
   * @return single instance of LqdLiteApp
   */
  public static LqdLiteApp getApp() {
    if (theInstance == null) {
      theInstance = new LqdLiteApp();
    }
    return (LqdLiteApp) theInstance;
  }

  /**
   * Starts the program; the edition comes from the system property "edition" (default merge).
   */
  public static void main(String[] args) {
    getApp().start();
  }

  public LqdLiteApp() {
    // Turning this off hides user-defined filters in the cut-section editor for every editor built
    // afterwards.
    VideoEditorCutSection.ALLOW_CUSTOM_FILTERS = false;

    // Only on macOS are the dialog icons swapped for the Mac-styled set; other systems keep the
    // AlertDialog defaults.
    if (OsTools.isOsMac()) {
      AlertDialog.IMG_ASK = new Image(AppFace.get()
          .getImageResource("mac_icon_ask.png").toExternalForm());
      AlertDialog.IMG_ERROR = new Image(AppFace.get()
          .getImageResource("mac_icon_error.png").toExternalForm());
      AlertDialog.IMG_WARN = new Image(AppFace.get()
          .getImageResource("mac_icon_warn.png").toExternalForm());
      AlertDialog.IMG_INFO = new Image(AppFace.get()
          .getImageResource("mac_icon_info.png").toExternalForm());
    }
    VideoPlayerV.IMG_PLAY = new Image(AppFace.get().getImageResource("icon2-play.png").toExternalForm());
    VideoPlayerV.IMG_PAUSE = new Image(AppFace.get().getImageResource("icon2-pause.png").toExternalForm());
    VideoPlayerV.IMG_SOUND_ON = new Image(AppFace.get().getImageResource("icon2-sound.png").toExternalForm());
    VideoPlayerV.IMG_SOUND_OFF = new Image(AppFace.get()
        .getImageResource("icon2-nosound.png").toExternalForm());

    PopOverPlayerTools.IMG_SAVEFRAME = new Image(AppFace.get()
        .getImageResource("icon2-cam.png").toExternalForm());

    VideoPlayerBase.IMG_LOAD = new Image(AppFace.get().getImageResource("ajax-loader3.gif").toExternalForm());
  }

  @Override
  public AppDescriptor getAppDesc() {
    return LqdLiteApp.descriptor;
  }

  @Override
  public Toolbar getToolbar() {
    // Assumes the main stage's scene is a RootSceneLite; any other scene type makes this cast
    // fail.
    return ((RootSceneLite) getMainStage().getScene()).getRp().getToolbar();
  }

  protected void init() {
    CvLib.loadLibrary();
    checkOclStatus();

    // The user's saved camera profiles go to the shared camera library before the UI starts.
    List cams = new UserCameras().loadCameras();
    CameraLibrary.getInstance().setCamsUser(cams);
    initCss();
  }

}
