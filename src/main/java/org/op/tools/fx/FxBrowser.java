package org.op.tools.fx;

import org.op.tools.ui.SystemBrowser;

/**
 * Opens a web address or a file URI with the system's browser or default program.
 */
public class FxBrowser {
	public static void navigate(String url) {
		// Passes url on unchanged; failures are up to SystemBrowser.
		SystemBrowser.navigate(url);
	}
}
