package org.op.tools.app.license2;

import org.op.tools.app.JavaApplication;

/**
 * Recognises special and promo keys. This build knows no such key, so no key passes here: a key
 * has to be activated through the edition's licence checker.
 */
public class KeyChecker
{
	public KeyChecker()
	{
	}

	/**
	 * @return whether the key is a special or promo key of the app; always false, as no such key is known
	 */
	public boolean isSpecialOrPromoLicense(JavaApplication app, String key)
	{
		// Every key gets false, so only the licence checker can raise the level.
		return false;
	}
}
