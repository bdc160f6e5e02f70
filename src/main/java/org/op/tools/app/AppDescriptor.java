package org.op.tools.app;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.op.tools.logging.Logger;
import org.op.tools.os.OsTools;

/**
 * The app's identity and edition properties: /editions/common.properties, then the edition file
 * for this OS (its keys win)
 */
public class AppDescriptor
{
	private static final String COMMON_PROPERTIES = "/editions/common.properties";

	/**
	 * All keys of the common and the edition file
	 */
	private final Properties properties = new Properties();

	/**
	 * Key "appname"
	 */
	public String appName;

	/**
	 * Key "appversion"
	 */
	public String appVersion;

	/**
	 * Key "foldername": names the app's data/temp folder
	 */
	public String folderName;

	public AppDescriptor(String propFileWin, String propFileMac)
	{
		// Order matters: the edition file loads second, so its keys replace the common ones.
		load(COMMON_PROPERTIES);
		load(OsTools.isOsMac() ? propFileMac : propFileWin);
		appName = properties.getProperty("appname", "");
		appVersion = properties.getProperty("appversion", "");
		// A missing file only logs, so these defaults then apply: "" for name and version, "app"
		// for the folder.
		folderName = properties.getProperty("foldername", "app");
	}

	/**
	 * @return the value of the key, null when missing
	 */
	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	private void load(String resource)
	{
		try (InputStream in = AppDescriptor.class.getResourceAsStream(resource))
		{
			if (in == null)
			{
				Logger.getLogger().log("Missing property file " + resource);
				return;
			}
			// Read as UTF-8, not the ISO-8859-1 that Properties.load(InputStream) assumes.
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception ex) {
			// Errors are logged, never thrown, so the descriptor still builds.
			Logger.getLogger().log(ex);
		}
	}
}
