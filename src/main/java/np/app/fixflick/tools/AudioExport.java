/*
 * Lets the user pick a save file for the video's audio track, adding the extractor's extension
 * when it is missing, and remembers the chosen folder. It then hands two tasks to
 * FxTools.runInWorker: the first runs the extraction and records the outcome in a field, the
 * second resets the cursor and shows a message from that outcome.
 */
package np.app.fixflick.tools;

import java.io.File;

import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;
import org.op.video.converting.VideoAudioExtractor;

/**
 * Saves the audio track of a video: asks for the target file, runs the extractor off the UI
 * thread and tells the result.
 */
public class AudioExport {

    /**
     * Written by the extraction task and read by the reporting task; it is a field because the
     * anonymous classes cannot assign a captured local variable.
     */
    private boolean success = false;

    public void export(final VideoAudioExtractor extractor) {
        FileChooser fc = new FileChooser();
        String ext = extractor.getFileExtension();
        // The filter label is the extension in upper case and the pattern its wildcard, e.g. "mp3"
        // gives "MP3" and "*.mp3".
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(ext.toUpperCase(), "*." + ext));
        fc.setInitialFileName(extractor.getDefaultFileName());
        File dir = FileChooserManager.getOpenedDir(FileChooserManager.OPTION_LAST_DIR);
        if (dir != null) {
            fc.setInitialDirectory(dir);
        }
        File file = fc.showSaveDialog(FxApp.getApp().getMainStage());
        // A cancelled dialog returns null; then nothing is extracted and the folder is not
        // remembered.
        if (file == null) {
            return;
        }
        // The check ignores case: "song.MP3" is kept as it is, while "song" becomes "song.mp3".
        if (!file.getName().toLowerCase().endsWith("." + ext.toLowerCase())) {
            file = new File(file.getAbsolutePath() + "." + ext);
        }
        final String outFile = file.getAbsolutePath();
        FileChooserManager.saveOpenedDir(file, FileChooserManager.OPTION_LAST_DIR);
        // The wait cursor stays until the reporting task sets it back. Extraction exceptions are
        // caught and logged, so this also happens after a failure.
        FxApp.getApp().setCursor(javafx.scene.Cursor.WAIT);
        FxTools.runInWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    success = extractor.extract(outFile);
                } catch (Exception e) {
                    JavaApplication.log(e);
                    success = false;
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                FxApp.getApp().setCursor(javafx.scene.Cursor.DEFAULT);
                if (success) {
                    FxDialogs.info(FxApp.getApp().getMainStage(), JavaApplication.getLabel("audexpt"),
                            JavaApplication.getLabel("audexpdone") + " " + outFile);
                } else {
                    // String.valueOf prints "null" when the extractor reports no error text.
                    FxDialogs.error(FxApp.getApp().getMainStage(), JavaApplication.getLabel("audexpt"),
                            JavaApplication.getLabel("audexperr") + StringTools.BR + String.valueOf(extractor.getError()));
                }
            }
        });
    }

}
