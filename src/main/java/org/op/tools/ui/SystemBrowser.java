package org.op.tools.ui;

import java.awt.Desktop;
import java.net.URI;

import org.op.tools.logging.Logger;
import org.op.tools.os.OsTools;
import org.op.tools.threading.ThreadTools;

/**
 * Opens a URL in the desktop's web browser
 */
public class SystemBrowser
{
	/**
	 * Opens the url (http(s) or file:) with the desktop's handler (xdg-open, open or the AWT
	 * desktop) on a worker thread; when none can be started only a log line is written
	 */
	public static void navigate(final String url)
	{
		ThreadTools.runInThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String os = System.getProperty("os.name", "").toLowerCase();
					// Windows gets no command and goes straight to the AWT desktop.
					String cmd = OsTools.isOsMac() ? "open" : os.startsWith("windows") ? null : "xdg-open";
					if (cmd != null)
					{
						try
						{
							// stderr is merged into stdout and both are discarded, so the child
							// never blocks on a full pipe.
							Process p = new ProcessBuilder(cmd, url).redirectErrorStream(true)
									.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
							// A non-zero exit also falls back to the AWT desktop.
							if (p.waitFor() == 0) return;
						} catch (Exception ex) {
							// no such command: the AWT desktop is tried next
						}
					}
					Desktop.getDesktop().browse(new URI(url));
				} catch (Throwable ex) {
					Logger.getLogger().log("No system browser to open " + url + ": " + ex);
				}
			}
		});
	}
}
