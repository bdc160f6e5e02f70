package org.op.tools.db.options;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.op.tools.logging.Logger;
import org.op.tools.os.OsTools;

/**
 * The app's numbered options, kept in the app's embedded H2 database (&lt;userDir&gt;/db/lqdlite),
 * whose connection the other stores share through {@link #getConnection()}
 */
public class AppOptionsStore
{
	private static final AppOptionsStore instance = new AppOptionsStore();

	private static Connection connection = null;
	private static String connectionUrl = null;

	public static AppOptionsStore getInstance()
	{
		return instance;
	}

	private AppOptionsStore()
	{
	}

	/**
	 * Gets the shared connection to the app's database, opened on the first call (again when the
	 * app folder changed or it was closed)
	 */
	public static synchronized Connection getConnection()
	{
		// Rebuilt on each call, so a changed user folder reopens the database at the new path.
		String url = "jdbc:h2:" + new File(OsTools.getUserDir(), "db" + File.separator + "lqdlite").getAbsolutePath();
		try
		{
			if (connection == null || connection.isClosed() || !url.equals(connectionUrl))
			{
				// The old connection is closed first, so switching folders does not leave it open.
				closeConnection();
				Connection c = DriverManager.getConnection(url);
				try (Statement st = c.createStatement())
				{
					// Runs on every open; IF NOT EXISTS keeps the stored options.
					st.execute("CREATE TABLE IF NOT EXISTS app_options (id INT PRIMARY KEY, val VARCHAR)");
				}
				connection = c;
				connectionUrl = url;
			}
			return connection;
		} catch (SQLException ex) {
			// Unchecked: callers such as getOption catch only SQLException, so this reaches their
			// callers.
			throw new IllegalStateException("Cannot open the app database " + url, ex);
		}
	}

	/**
	 * Closes the shared connection (e.g. when the app ends); the next use opens it again
	 */
	public static synchronized void closeConnection()
	{
		if (connection == null) return;
		try
		{
			connection.close();
		} catch (SQLException ex) {
			Logger.getLogger().log(ex);
		}
		connection = null;
		connectionUrl = null;
	}

	/**
	 * Gets the option; null when it was never set
	 */
	public synchronized String getOption(int id)
	{
		try (PreparedStatement ps = getConnection().prepareStatement("SELECT val FROM app_options WHERE id=?"))
		{
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery())
			{
				// A database error also yields null, the same as an option never set.
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException ex) {
			Logger.getLogger().log(ex);
			return null;
		}
	}

	/**
	 * Gets the option as boolean; false when it was never set
	 */
	public boolean getOptionBool(int id)
	{
		// Only "true" in any letter case gives true; null and other text give false.
		return Boolean.parseBoolean(getOption(id));
	}

	public synchronized void setOption(int id, String value)
	{
		// MERGE inserts the row or replaces its value; a null value is stored as SQL NULL and read
		// back as null.
		try (PreparedStatement ps = getConnection().prepareStatement("MERGE INTO app_options (id, val) KEY (id) VALUES (?, ?)"))
		{
			ps.setInt(1, id);
			ps.setString(2, value);
			ps.executeUpdate();
		} catch (SQLException ex) {
			Logger.getLogger().log(ex);
		}
	}

	public void setOption(int id, boolean value)
	{
		setOption(id, String.valueOf(value));
	}

	/**
	 * Adds delta to the int option (a missing or non-number option counts as 0)
	 */
	public synchronized void incrementIntOption(int id, int delta)
	{
		int v;
		try
		{
			// A missing option becomes "null", which fails to parse and counts as 0; e.g. "7" plus
			// 2 stores "9".
			v = Integer.parseInt(String.valueOf(getOption(id)).trim());
		} catch (NumberFormatException ex) {
			v = 0;
		}
		// Ints wrap: Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE. The lock is reentrant, so
		// read and write run with no other store call between them.
		setOption(id, String.valueOf(v + delta));
	}
}
