package org.op.tools.os;

import java.io.File;

/**
 * Operating system helpers
 */
public class OsTools
{
	/**
	 * Gets the app folder (user home + "/.lqdlite"), read on every call and created when missing
	 */
	public static String getUserDir()
	{
		// The path is returned whether or not mkdirs succeeds.
		File dir = new File(System.getProperty("user.home"), ".lqdlite");
		if (!dir.exists()) dir.mkdirs();
		return dir.getPath();
	}

	public static boolean isOsMac()
	{
		// A missing property gives "", so the result is false.
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	/**
	 * Number of processors available to the program
	 */
	public static int getProcessors()
	{
		return Runtime.getRuntime().availableProcessors();
	}
}
