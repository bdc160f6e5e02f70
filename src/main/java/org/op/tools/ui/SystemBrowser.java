package org.op.tools.ui;

import java.awt.Desktop;
import java.net.URI;

import org.op.tools.logging.Logger;
import org.op.tools.os.OsTools;

/**
 * Opens a URL in the desktop's web browser
 */
public class SystemBrowser
{
	/**
	 * Opens the url with the desktop's browser (xdg-open, open or the AWT desktop); when none can be
	 * started only a log line is written
	 */
	public static void navigate(String url)
	{
		try
		{
			String cmd = OsTools.isOsMac() ? "open" : System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? null : "xdg-open";
			if (cmd != null)
			{
				new ProcessBuilder(cmd, url).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				return;
			}
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception ex) {
			Logger.getLogger().log("No system browser to open " + url + ": " + ex);
		}
	}
}
