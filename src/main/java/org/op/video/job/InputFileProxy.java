package org.op.video.job;

import org.op.video.meta.FileTypes;

/**
 * Tells which inputs are read through a proxy video.
 */
public class InputFileProxy {
	/**
	 * DVD/camcorder program streams, whose timestamps do not allow exact frame seeking
	 */
	private static final String[] PROXY_EXTENSIONS = { "vob", "mod", "tod" };

	public static boolean isProxyNeeded(String path) {
		String ext = FileTypes.getExtension(path);
		for (String e : PROXY_EXTENSIONS) {
			// An exact string match against the extension FileTypes returns.
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}
}
