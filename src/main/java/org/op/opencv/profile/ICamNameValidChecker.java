package org.op.opencv.profile;

/**
 * Decides which camera display names a camera list offers.
 */
public interface ICamNameValidChecker {
	/**
	 * Returns true when a camera with this display name may be listed.
	 */
	boolean isValid(String camDisplayName);
}
