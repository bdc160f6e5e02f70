package org.op.tools.app;

import java.net.URL;

/**
 * Maps short names to the app's resources (views, images) and picks the edition file: system
 * property "edition" (e.g. -Dedition=stabilize), default "merge"
 */
public class AppFace
{
	private static final String DEFAULT_EDITION = "merge";

	private static final AppFace instance = new AppFace();

	/**
	 * Locale codes here are what option 55 must hold for its labels file to be used.
	 */
	private final KnownLanguages knownLanguages = new KnownLanguages(
			new AppLanguage("English", "en"),
			new AppLanguage("Deutsch", "de"),
			new AppLanguage("Français", "fr"),
			new AppLanguage("Italiano", "it"),
			new AppLanguage("Español", "es"),
			new AppLanguage("Русский", "ru"));

	public static AppFace get()
	{
		return instance;
	}

	protected AppFace()
	{
	}

	/**
	 * @return the chosen edition's name
	 */
	private String getEdition()
	{
		// Read on every call, so a property set later changes the files returned afterwards.
		String e = System.getProperty("edition");
		// Blank or whitespace-only values fall back to the default; others are trimmed.
		return (e == null || e.trim().length() == 0) ? DEFAULT_EDITION : e.trim();
	}

	/**
	 * @return classpath path of the edition's property file
	 */
	public String getPropFileWin()
	{
		return "/editions/" + getEdition() + ".properties";
	}

	/**
	 * @return classpath path of the edition's property file on Mac (the same file)
	 */
	public String getPropFileMac()
	{
		return getPropFileWin();
	}

	/**
	 * @return classpath path of the view, e.g. "/view/Settings.fxml"
	 */
	public String getFxml(String name)
	{
		return "/view/" + name + ".fxml";
	}

	/**
	 * @return classpath path of the view in a sub folder, e.g. "/view/filterpanels/FilterPanelColor.fxml"
	 */
	public String getFxml(String name, String subFolder)
	{
		return "/view/" + subFolder + "/" + name + ".fxml";
	}

	/**
	 * @return the image resource, null when missing
	 */
	public URL getImageResource(String name)
	{
		// name is relative to /img/, e.g. "logo.png" becomes "/img/logo.png".
		return AppFace.class.getResource("/img/" + name);
	}

	public KnownLanguages getKnownLanguages()
	{
		return knownLanguages;
	}
}
