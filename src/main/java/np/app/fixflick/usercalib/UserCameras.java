/*
 * Stores each camera profile as a serialized HashMap with the keys camera, lens, coverage, make,
 * model and calib, in a file named after the profile's display name. Loading rebuilds Camera
 * objects from those maps, so the keys and value types that saveCamera writes must match what
 * loadCameras reads back.
 */
package np.app.fixflick.usercalib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.calibration.CalibData;
import org.op.opencv.profile.Camera;
import org.op.tools.app.JavaApplication;
import org.op.tools.os.OsTools;

/**
 * The user's own lens calibrations: one file per camera profile in the app folder's "cameras"
 * folder.
 */
public class UserCameras {

    private static final String EXT = ".cam";

    /**
     * @return the camera profiles found in the user's calibration folder (empty when none)
     */
    public List<Camera> loadCameras() {
        List<Camera> cams = new ArrayList<Camera>();
        // listFiles returns null when the folder is missing, e.g. before the first save, or cannot
        // be read; both give an empty list.
        File[] files = getFolder().listFiles();
        if (files == null) {
            return cams;
        }
        for (File file : files) {
            // Only regular files whose name ends in ".cam" are read; the match is case-sensitive.
            if (file.isFile() && file.getName().endsWith(EXT)) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> m = (HashMap<String, Object>) in.readObject();
                    // A missing key gives null, but a value of another type throws
                    // ClassCastException. That exception is caught below, like a stream error.
                    cams.add(new Camera((String) m.get("camera"), (String) m.get("lens"), (Double) m.get("coverage"),
                            (String) m.get("make"), (String) m.get("model"), (CalibData) m.get("calib")));
                } catch (Exception e) {
                    // An unreadable file is logged and skipped, and the remaining files still
                    // load.
                    JavaApplication.log(e);
                }
            }
        }
        return cams;
    }

    /**
     * Stores the camera profile in the user's calibration folder (replacing one of the same
     * name).
     */
    public void saveCamera(Camera cam, String make, String model) throws Exception {
        File folder = getFolder();
        // Creates the folder on the first save. Its result is not checked; if the folder cannot be
        // made, opening the output stream throws.
        folder.mkdirs();
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("camera", cam.getCamera());
        m.put("lens", cam.getLens());
        m.put("coverage", cam.getCoverage());
        m.put("make", make);
        m.put("model", model);
        m.put("calib", cam.getCalibData());
        // Every character other than letters, digits, dot, underscore, space and hyphen becomes
        // "_", e.g. "Cam/Lens 1:2" becomes "Cam_Lens 1_2". Names that differ only in those
        // characters share one file.
        String name = cam.getDisplayName().replaceAll("[^A-Za-z0-9._ -]", "_");
        // An existing file of that name is truncated and overwritten.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, name + EXT)))) {
            out.writeObject(m);
        }
    }

    private static File getFolder() {
        return new File(OsTools.getUserDir(), "cameras");
    }

}
