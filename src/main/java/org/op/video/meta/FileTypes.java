package org.op.video.meta;

import java.io.File;

import org.op.opencv.CvTools;

/**
 * Kinds of input files by their extension.
 */
public class FileTypes {

	/**
	 * the lower-case extension without the dot, "" if none
	 */
	public static String getExtension(String fileName) {
		if (fileName == null) {
			return "";
		}
		// Only the last path part counts, so a dot in a folder name is never taken for the
		// extension.
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		// "clip.JPG" gives "jpg"; a name ending in a dot gives "".
		return dot >= 0 ? name.substring(dot + 1).toLowerCase().trim() : "";
	}

	/**
	 * true for the photo formats OpenCV reads
	 */
	public static boolean isImage(String fileName) {
		String ext = getExtension(fileName);
		for (String e : CvTools.SUPPORTED_IMAGE_EXTENSIONS_LOWERCASE) {
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}
}
