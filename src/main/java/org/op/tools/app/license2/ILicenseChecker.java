package org.op.tools.app.license2;

/**
 * Licence policy of an edition
 */
public interface ILicenseChecker
{
	/**
	 * Whether the edition needs a licence key to leave the demo
	 */
	boolean needsLicenseKey();

	/**
	 * Gets the licence level of the key; 0 and 1 are demo levels
	 */
	int getLicenseLevel(String key);
}
