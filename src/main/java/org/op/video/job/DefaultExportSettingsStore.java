/*
 * Stores the default export settings as string rows keyed by an integer ID in a table of the app's
 * options database. Every read or write first makes sure the table exists. The typed getters and
 * setters convert through strings, so a value written as an int or boolean reads back with the
 * matching getter.
 */
package org.op.video.job;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;

/**
 * The default export settings, kept in the app database. Option n (1..10) switches a default on,
 * option 100 + n holds its value.
 */
public class DefaultExportSettingsStore {
	/**
	 * Created eagerly; the private constructor keeps this the only instance.
	 */
	private static final DefaultExportSettingsStore INSTANCE = new DefaultExportSettingsStore();

	public static DefaultExportSettingsStore getInstance() {
		return INSTANCE;
	}

	private DefaultExportSettingsStore() {
	}

	private static Connection getConnection() throws Exception {
		Connection con = AppOptionsStore.getConnection();
		try (Statement st = con.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS DEFAULT_EXPORT_SETTINGS (ID INT PRIMARY KEY, VAL VARCHAR)");
		}
		return con;
	}

	/**
	 * null when never set
	 */
	public synchronized String getOption(int id) {
		try (PreparedStatement ps = getConnection().prepareStatement("SELECT VAL FROM DEFAULT_EXPORT_SETTINGS WHERE ID = ?")) {
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				// ID is the primary key, so at most one row matches.
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (Exception e) {
			JavaApplication.log(e);
			return null;
		}
	}

	public boolean getOptionBool(int id) {
		// parseBoolean gives false for null, so an unset option reads as false.
		return Boolean.parseBoolean(getOption(id));
	}

	/**
	 * 0 when unset or not a number
	 */
	public int getOptionAsInt(int id) {
		try {
			// A null value throws here and is caught, yielding 0 just like non-numeric text.
			return Integer.parseInt(getOption(id).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public synchronized void setOption(int id, String value) {
		try {
			// MERGE with KEY (ID) replaces the row with that ID or inserts one, so setting an
			// option twice keeps a single row.
			try (PreparedStatement ps = getConnection().prepareStatement("MERGE INTO DEFAULT_EXPORT_SETTINGS (ID, VAL) KEY (ID) VALUES (?, ?)")) {
				ps.setInt(1, id);
				ps.setString(2, value);
				ps.executeUpdate();
			}
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}

	public void setOption(int id, boolean value) {
		setOption(id, String.valueOf(value));
	}

	public void setOption(int id, int value) {
		setOption(id, String.valueOf(value));
	}
}
