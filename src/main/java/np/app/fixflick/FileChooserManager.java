package np.app.fixflick;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.stage.FileChooser;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;

/**
 * Builds file choosers for photos, videos and audio, starting in the folder last opened.
 */
public class FileChooserManager {

    /** Option id of the folder last opened. */
    public static final int OPTION_LAST_DIR = 56;

    /**
     * Extensions without the dot, in lower case; filter adds the upper-case pattern of each as
     * well.
     */
    private static final List<String> PHOTOS = Arrays.asList("jpg", "jpeg", "png", "bmp", "tif", "tiff", "gif");

    private static final List<String> VIDEOS = Arrays.asList("mp4", "mov", "avi", "mkv", "m4v", "mts", "m2ts", "mpg",
            "mpeg", "wmv", "webm", "ogv", "flv", "3gp", "vob", "dv", "mxf");

    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "aac", "m4a", "ogg", "flac", "wma", "aiff");

    /**
     * Same as the three-argument form with audio not offered.
     */
    public static FileChooser createFileChooser(boolean photos, boolean videos) {
        return createFileChooser(photos, videos, false);
    }

    /**
     * A file chooser offering the chosen kinds of files (all of them first), opening in the folder
     * stored under option 56.
     */
    public static FileChooser createFileChooser(boolean photos, boolean videos, boolean audio) {
        FileChooser fc = new FileChooser();
        List<String> all = new ArrayList<String>();
        List<FileChooser.ExtensionFilter> filters = new ArrayList<FileChooser.ExtensionFilter>();
        if (photos) {
            all.addAll(PHOTOS);
            filters.add(filter(JavaApplication.getLabel("fcphotos"), PHOTOS));
        }
        if (videos) {
            all.addAll(VIDEOS);
            filters.add(filter(JavaApplication.getLabel("fcvideos"), VIDEOS));
        }
        if (audio) {
            all.addAll(AUDIO);
            filters.add(filter(JavaApplication.getLabel("fcaudio"), AUDIO));
        }
        // The "all media" filter is only added when two or more kinds are offered, since with one
        // kind it would repeat that kind's filter. It is inserted at index 0, so it is listed
        // first.
        if (filters.size() > 1) {
            filters.add(0, filter(JavaApplication.getLabel("fcallmedia"), all));
        }
        fc.getExtensionFilters().addAll(filters);
        // "All files" is always added last, even when no kind is offered.
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(JavaApplication.getLabel("fcallfiles"), "*.*"));
        File dir = getOpenedDir(OPTION_LAST_DIR);
        if (dir != null) {
            fc.setInitialDirectory(dir);
        }
        return fc;
    }

    /**
     * @return the folder stored under the option id, or null when it is unset or gone
     */
    public static File getOpenedDir(int optionId) {
        String path = AppOptionsStore.getInstance().getOption(optionId);
        if (path == null || path.isEmpty()) {
            return null;
        }
        File dir = new File(path);
        // A stored folder that was deleted, or that is now a file, gives null, so the chooser
        // opens in its default folder.
        return dir.isDirectory() ? dir : null;
    }

    /**
     * Stores the folder of the file (or the folder itself) under the option id.
     */
    public static void saveOpenedDir(File file, int optionId) {
        // getAbsoluteFile comes first so a relative name such as "a.jpg" still has a parent. The
        // parent is null only for a root, and then nothing is stored.
        File dir = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            AppOptionsStore.getInstance().setOption(optionId, dir.getAbsolutePath());
        }
    }

    private static FileChooser.ExtensionFilter filter(String name, List<String> exts) {
        List<String> patterns = new ArrayList<String>();
        // Each extension gives two patterns, e.g. "jpg" gives "*.jpg" and "*.JPG". Mixed case such
        // as "*.Jpg" is not among them.
        for (String ext : exts) {
            patterns.add("*." + ext);
            patterns.add("*." + ext.toUpperCase());
        }
        return new FileChooser.ExtensionFilter(name, patterns);
    }

}
