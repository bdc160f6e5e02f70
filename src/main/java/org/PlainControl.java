package org;

import javafx.scene.control.Control;

/**
 * This class prevents accidental overriding of the UserAgentStylesheet
 */
public abstract class PlainControl extends Control {

	/**
	 * Final, so subclasses cannot supply their own user agent stylesheet.
	 */
	public final String getUserAgentStylesheet() {
		return null;
	}
}
