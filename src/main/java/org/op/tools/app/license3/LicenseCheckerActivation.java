package org.op.tools.app.license3;

import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license2.ILicenseChecker;
import org.op.tools.misc.StringTools;
import org.op.tools.web.HttpRequestHelper;

/**
 * Licence check by activation: the key is sent to the activation server named by the edition key
 * "activationurl". Only a successful answer whose body is the licence level (a number) counts;
 * anything else (no key, no server, a refusal, another answer) is level 0, the demo.
 */
public class LicenseCheckerActivation implements ILicenseChecker
{
	private String lastKey = null;
	private int lastLevel = 0;

	public LicenseCheckerActivation()
	{
	}

	@Override
	public boolean needsLicenseKey()
	{
		return true;
	}

	@Override
	public synchronized int getLicenseLevel(String key)
	{
		// The text "null" counts as no key, e.g. a key stored via String.valueOf(null).
		if (StringTools.isEmpty(key) || "null".equals(key)) return 0;
		// Only the last key is cached: repeat checks skip the server, and a failed activation
		// stays at level 0 until another key is checked.
		if (key.equals(lastKey)) return lastLevel;
		// synchronized, so a concurrent check of the same new key waits and then hits the cache.
		lastLevel = activate(key);
		lastKey = key;
		return lastLevel;
	}

	private int activate(String key)
	{
		JavaApplication app = JavaApplication.getApp();
		String url = app == null ? null : app.getPropertyString("activationurl");
		// No app or no "activationurl" means demo level without any request.
		if (StringTools.isEmpty(url)) return 0;
		HttpRequestHelper helper = new HttpRequestHelper();
		HttpPost post = (HttpPost) helper.GetRequest(url.trim(), true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", key);
		params.put("app", app.getAppDesc().appName);
		params.put("version", app.getAppDesc().appVersion);
		helper.setPostParams(post, params);
		String resp = helper.executeRequest(helper.getClient(), post);
		if (resp == null) return 0;
		try
		{
			// Negative levels are raised to 0, e.g. "-3" gives 0; surrounding whitespace is
			// ignored.
			return Math.max(0, Integer.parseInt(resp.trim()));
		} catch (NumberFormatException ex) {
			JavaApplication.log("Activation refused");
			return 0;
		}
	}
}
