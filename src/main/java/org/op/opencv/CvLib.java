package org.op.opencv;

/**
 * Loads the OpenCV native library bundled with the OpenCV Java jar; must run before CvTools or
 * JMat are used.
 */
public class CvLib {
	private static boolean loaded = false;

	public static synchronized void loadLibrary() {
		// The flag makes repeat calls free; synchronized stops two threads loading the library at
		// once.
		if (!loaded) {
			nu.pattern.OpenCV.loadLocally();
			loaded = true;
		}
	}
}
