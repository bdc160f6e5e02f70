package org.op.opencv.profile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.op.opencv.calibration.CalibData;
import org.op.tools.app.JavaApplication;
import org.op.tools.os.OsTools;

/**
 * Built-in lens profiles plus the user's own calibrations. Built-in profiles can be switched off
 * in the settings; the names switched off are kept in a file in the app folder.
 */
public class CameraLibrary {
	private static final String DISABLED_FILE = "cameras_disabled.txt";

	/**
	 * Created lazily by getInstance and shared from then on.
	 */
	private static CameraLibrary instance = null;

	/**
	 * Built-in profiles: focal length relative to the frame width and the barrel distortion
	 * (k1, k2) of typical wide and fisheye action-camera lenses.
	 */
	private final List<Camera> camsBuiltIn = new ArrayList<>();
	private List<Camera> camsUser = new ArrayList<>();
	private final Set<String> disabled = new HashSet<>();

	private CameraLibrary() {
		addBuiltIn("Fisheye 170°", 0.45, -0.32, 0.10);
		addBuiltIn("Wide 150°", 0.50, -0.25, 0.06);
		addBuiltIn("Wide 120°", 0.60, -0.15, 0.03);
		addBuiltIn("Wide 90°", 0.75, -0.06, 0.0);
		try {
			File f = getDisabledFile();
			if (f.exists())
				disabled.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			JavaApplication.log(e);
		}
	}

	public static synchronized CameraLibrary getInstance() {
		if (instance == null)
			instance = new CameraLibrary();
		return instance;
	}

	private void addBuiltIn(String model, double f, double k1, double k2) {
		// Principal point at the centre, equal focal lengths, no tangential terms and k3 = 0.
		CalibData cd = new CalibData(f, f, 0.5, 0.5, new double[] { k1, k2, 0, 0, 0 });
		camsBuiltIn.add(new Camera(model, "built-in", 1.0, "Generic", model, cd));
	}

	private File getDisabledFile() {
		return new File(OsTools.getUserDir(), DISABLED_FILE);
	}

	private synchronized void saveDisabled() {
		try {
			// Rewrites the whole file, one name per line.
			Files.write(getDisabledFile().toPath(), disabled, StandardCharsets.UTF_8);
		} catch (IOException e) {
			JavaApplication.log(e);
		}
	}

	/**
	 * true clears the whole set; false switches off every built-in profile.
	 */
	public synchronized void enableAllBuiltInCams(boolean enable) {
		disabled.clear();
		if (!enable)
			for (Camera c : camsBuiltIn)
				disabled.add(c.getDisplayName());
		saveDisabled();
	}

	public synchronized void enableBuiltInProfile(String displayName, boolean enable) {
		if (enable)
			disabled.remove(displayName);
		else
			disabled.add(displayName);
		saveDisabled();
	}

	/**
	 * Null for null, "null", the unknown camera and any name not in the library.
	 */
	public synchronized Camera getCameraByDisplayName(String displayName) {
		if (displayName == null || displayName.equals("null") || displayName.equals(Camera.UNKNOWN))
			return null;
		// User profiles are searched first, so one that shares a name with a built-in profile
		// wins.
		for (Camera c : camsUser)
			if (c.getDisplayName().equals(displayName))
				return c;
		for (Camera c : camsBuiltIn)
			if (c.getDisplayName().equals(displayName))
				return c;
		return null;
	}

	/**
	 * Sorted display names: built-in ones only, or user and built-in ones; only enabled ones if
	 * asked; only names the checker accepts when a checker is given.
	 */
	public synchronized List<String> getCameraDisplayNamesSorted(ICamNameValidChecker checker, boolean builtInOnly, boolean enabledOnly) {
		List<String> names = new ArrayList<>();
		List<Camera> cams = new ArrayList<>(camsBuiltIn);
		if (!builtInOnly)
			cams.addAll(camsUser);
		for (Camera c : cams) {
			String name = c.getDisplayName();
			// A name found in both lists is added only once.
			if ((!enabledOnly || isEnabled(name)) && (checker == null || checker.isValid(name)) && !names.contains(name))
				names.add(name);
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	public String[] getCameraDisplayNamesSorted(boolean builtInOnly, boolean enabledOnly) {
		return getCameraDisplayNamesSorted(null, builtInOnly, enabledOnly).toArray(new String[0]);
	}

	/**
	 * User profiles are always enabled; built-in ones unless switched off.
	 */
	public synchronized boolean isEnabled(String displayName) {
		return !disabled.contains(displayName);
	}

	public synchronized void setCamsUser(List<Camera> cams) {
		// The list is copied, so later changes to the caller's list do not reach the library; null
		// gives an empty list.
		camsUser = cams == null ? new ArrayList<>() : new ArrayList<>(cams);
	}
}
