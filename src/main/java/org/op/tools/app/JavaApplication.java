package org.op.tools.app;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.logging.Logger;
import org.op.tools.misc.StringTools;

/**
 * Base of the application: the single instance, labels, edition properties and the log
 */
public abstract class JavaApplication
{
	/**
	 * Resources and edition choice
	 */
	public static final AppFace FACE = AppFace.get();

	/**
	 * The running app; set by the subclass that creates it
	 */
	protected static JavaApplication theInstance = null;

	private static Properties labels = null;

	private AppDescriptor defaultDescriptor = null;

	/**
	 * volatile, so a change made on any thread is seen by the thread that checks it.
	 */
	private volatile boolean preventClose = false;

	public static JavaApplication getApp()
	{
		return theInstance;
	}

	/**
	 * Gets the text of the label key from the labels file of the chosen language, else from
	 * /labels/labels.properties; the key itself when missing
	 */
	public static String getLabel(String key)
	{
		String s = getLabels().getProperty(key);
		// Falling back to the key keeps the UI usable and shows which labels are missing.
		return s == null ? key : s;
	}

	private static synchronized Properties getLabels()
	{
		// Read once and kept; this class never reads them again, so a changed language option is
		// not picked up.
		if (labels == null) labels = readLabels();
		return labels;
	}

	/**
	 * Reads the English labels, and over them those of the language in option 55 (Auto or unknown:
	 * the system's language), e.g. /labels/labels_de.properties when there is one
	 */
	static Properties readLabels()
	{
		Properties en = new Properties();
		readLabels(en, "/labels/labels.properties");
		// English serves as defaults: any key the language file lacks is looked up in en.
		Properties l = new Properties(en);
		try
		{
			// May be null when never set; getByLoc(null) finds nothing, so the system language is
			// used.
			String lang = AppOptionsStore.getInstance().getOption(55);
			if (FACE.getKnownLanguages().getByLoc(lang) == null) lang = Locale.getDefault().getLanguage();
			// Checked first, so a language without its own file quietly keeps the English labels
			// instead of logging "Missing".
			if (JavaApplication.class.getResource("/labels/labels_" + lang + ".properties") != null)
				readLabels(l, "/labels/labels_" + lang + ".properties");
		} catch (Exception ex) {
			// Also catches the IllegalStateException of an unopenable database, leaving the
			// English labels.
			Logger.getLogger().log(ex);
		}
		return l;
	}

	private static void readLabels(Properties p, String path)
	{
		try (InputStream in = JavaApplication.class.getResourceAsStream(path))
		{
			if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			else Logger.getLogger().log("Missing " + path);
		} catch (Exception ex) {
			Logger.getLogger().log(ex);
		}
	}

	public static void log(String msg)
	{
		Logger.getLogger().log(msg);
	}

	public static void log(Throwable ex)
	{
		Logger.getLogger().log(ex);
	}

	/**
	 * Logs the throwable
	 * @param ex
	 * @param silent  true: into the log only, without printing the stack trace to stderr
	 */
	public static void log(Throwable ex, boolean silent)
	{
		if (silent) Logger.getLogger().log(StringTools.toStringWithStackTrace(ex));
		else log(ex);
	}

	/**
	 * Gets the app descriptor; by default the one of the edition files that AppFace names
	 */
	public AppDescriptor getAppDesc()
	{
		// Built once on first use and kept; the edition files are not read again.
		if (defaultDescriptor == null) defaultDescriptor = new AppDescriptor(FACE.getPropFileWin(), FACE.getPropFileMac());
		return defaultDescriptor;
	}

	/**
	 * Gets the edition property; null when missing
	 */
	public String getPropertyString(String key)
	{
		return getAppDesc().getProperty(key);
	}

	/**
	 * Gets the edition property; null when missing
	 */
	public String getString(String key)
	{
		return getPropertyString(key);
	}

	/**
	 * Whether the edition property contains the text part
	 */
	public boolean isPropertyContains(String key, String part)
	{
		String s = getPropertyString(key);
		return s != null && s.contains(part);
	}

	/**
	 * Beta builds have "beta" in their version
	 */
	public boolean isBetaVersion()
	{
		// String.valueOf turns a null version into "null"; lower-casing makes "Beta" and "BETA"
		// match too.
		return String.valueOf(getAppDesc().appVersion).toLowerCase().contains("beta");
	}

	/**
	 * e.g. "AppName 1.0 (Linux amd64, Java 17.0.9)"
	 */
	public String getFullVersionInfo()
	{
		AppDescriptor d = getAppDesc();
		return d.appName + " " + d.appVersion + " (" + System.getProperty("os.name") + " " + System.getProperty("os.arch")
				+ ", Java " + System.getProperty("java.version") + ")";
	}

	/**
	 * Gets the app's web links (edition keys homepage, downloadlink, reviewlink) for the About
	 * dialog: link text to url, only those the edition has
	 */
	public Map<String, String> getWebLinks()
	{
		Map<String, String> links = new LinkedHashMap<String, String>();
		// Pairs of edition key and label key; this order is the map's order.
		String[][] keys = { { "homepage", "lnkhome" }, { "downloadlink", "lnkdownload" }, { "reviewlink", "lnkreview" } };
		for (String[] k : keys)
		{
			String url = getPropertyString(k[0]);
			// Keyed by the translated link text; the URL is stored trimmed.
			if (!StringTools.isEmpty(url)) links.put(getLabel(k[1]), url.trim());
		}
		return links;
	}

	/**
	 * Gets the undo/redo of the user's edits
	 */
	public abstract UndoRedo getUndoRedo();

	/**
	 * While true the app's window must not close (e.g. a dialog asks for it)
	 */
	public void setPreventClose(boolean preventClose)
	{
		this.preventClose = preventClose;
	}

	public boolean isPreventClose()
	{
		return preventClose;
	}
}
