package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.DownloaderDialog;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;
import org.op.tools.misc.StringTools;
import org.op.video.meta.FileTypes;
import org.op.video.processor.ffmpeg.FfMpegDownload;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
* This class will check if ffmpeg is installed, and if not, ask the user 
* to download it and install it.
*/
public class ImportFfMpegCheck {

    private final Stage stage;

    /**
    * 
    * @param stage the parent stage.
    */
    public ImportFfMpegCheck(Stage stage) {
        this.stage = stage;
    }
    
    /**
    * Checks if ffmpeg is installed.
    * If not, asks the user 
    * to download it and install it.
    * 
    * If the answer is no or the download fails, all non-image files
    * are removed from the import request.
    * 
    * @param files
    *            all the files in the import request.
    */
    public void checkFfMpeg(final List<File> files) {
        // The ffmpeg check runs once per call, before any file is inspected, so a missing ffmpeg
        // is detected even when every file turns out to be an image.
        FfMpegExecutor executor=new FfMpegExecutor();//non-image files need ffmpeg installed.
        if (!executor.isFfMpegInstalled()) {
            for (final File dragFile : files) {
                // Null entries are skipped here, but cancelImportRequest calls getName on every
                // file without a null check.
                if (dragFile != null && !FileTypes.isImage(dragFile.getName())) {
                    String msg1 = JavaApplication.getLabel("cdlfft");
                    String msg2 = JavaApplication.getLabel("cdlffm1") + StringTools.BR + JavaApplication.getLabel("cdlffm2") + " " + JavaApplication.getLabel("cdlffm3");
                    // The handler may run after checkFfMpeg returns, so files is only trimmed once
                    // the user has answered.
                    FxDialogs.yesNo(stage, msg1, msg2, new YesNoCancelDialogHandler() {
                        @Override
                        public void handle(int answer) {
                            boolean success = false;
                            // An answer of 1 is treated as yes; any other value leaves success
                            // false and drops the non-image files.
                            if (answer == 1) {
                                FxRootControl fxRoot = FxTools.load("/org/op/tools/fx/dialogs/DownloaderDialogFxml.fxml");
                                DownloaderDialog downloader = (DownloaderDialog) fxRoot.controller;
                                String saveLocation = FfMpegDownload.getSaveLocation();
                                // The save location is stored before the download runs and stored
                                // again only if it succeeds.
                                AppOptionsStore.getInstance().setOption(FfMpegExecutor.OPTION_FFMPEG_LOCATION, saveLocation);
                                downloader.setData(FfMpegDownload.getUrl(), saveLocation, FfMpegDownload.getMd5(), FfMpegDownload.getSize());
                                downloader.showModal(fxRoot, stage, JavaApplication.getLabel("cdlff"), StageStyle.TRANSPARENT, true, FxDialogs.cssSheets);
                                if (downloader.isSuccess()) {
                                   AppOptionsStore.getInstance().setOption(FfMpegExecutor.OPTION_FFMPEG_LOCATION, saveLocation);
                                }
                                success = downloader.isSuccess();
                            }
                            if (!success) {
                                cancelImportRequest();
                            }
                        }

                        // The given list is changed in place, so the caller sees the trimmed
                        // import request through its own reference.
                        private void cancelImportRequest() {
                            List<File> toRemove = new ArrayList<>();
                            for (File file : files) {
                                if (!FileTypes.isImage(file.getName())) {
                                    toRemove.add(file);
                                }
                            }
                            files.removeAll(toRemove);//remove all non-image files from the import request
                        }
                    });
                    // A single non-image file is enough to ask, and break keeps the user from
                    // being asked once per file.
                    break;
                }
            }
        }
    }
    
}
