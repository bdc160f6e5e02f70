package np.app.fixflick.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.video.job.IJobPersistor;
import org.op.video.job.Job;
import org.op.video.job.PersistableJobData;
import org.op.video.job.SavedJobData;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.jobparts.JobDefaultOptions;

/**
 * Keeps the settings of each file in the app database: the job XML, the job's persistable data
 * (each in its own column) and a history of the settings, which undo and redo walk.
 */
public class JobPersistor implements IJobPersistor {
	/**
	 * There is a single instance, so the methods synchronized on it run one at a time.
	 */
	private static final JobPersistor INSTANCE = new JobPersistor();

	/**
	 * history entries kept per file
	 */
	public static final int MAX_HISTORY = 100;

	/**
	 * Each data object's getDbColumn() must be one of these names, or its stored bytes are not
	 * found on load.
	 */
	private static final String[] DATA_COLUMNS = { "S_DATA", "S_DATA_ADDITIONAL" };

	public static JobPersistor getInstance() {
		return INSTANCE;
	}

	private JobPersistor() {
	}

	/**
	 * Creates the tables on every call; IF NOT EXISTS turns the repeats into no-ops.
	 */
	private static Connection getConnection() throws Exception {
		Connection con = AppOptionsStore.getConnection();
		try (Statement st = con.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS JOB_SETTINGS (FILE VARCHAR PRIMARY KEY, S_SETTINGS CLOB, "
					+ "S_DATA BLOB, S_DATA_ADDITIONAL BLOB, CHANGED TIMESTAMP)");
			st.execute("CREATE TABLE IF NOT EXISTS JOB_HISTORY (ID BIGINT AUTO_INCREMENT PRIMARY KEY, FILE VARCHAR, "
					+ "DATE VARCHAR, S_SETTINGS CLOB)");
		}
		return con;
	}

	private static List<PersistableJobData> getData(Job job) {
		List<PersistableJobData> list = new ArrayList<>();
		list.add(job.getAnalysisData());
		list.add(job.getAdditionalData());
		return list;
	}

	private static String getKey(Job job) {
		// Key of the file's rows in both tables.
		return job.getInputFile().getFileName() + job.getAdditionalNamingInfo();
	}

	/**
	 * Applies the stored settings of the job's file. A file met for the first time gets the default
	 * options, which are saved as the first history entry, so undo can go back to them.
	 */
	@Override
	public synchronized boolean loadSettings(Job job) throws Exception {
		Connection con = getConnection();
		String key = getKey(job);
		String xml = null;
		HashMap<String, byte[]> data = new HashMap<>();
		try (PreparedStatement ps = con.prepareStatement(
				"SELECT S_SETTINGS, S_DATA, S_DATA_ADDITIONAL FROM JOB_SETTINGS WHERE FILE = ?")) {
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					xml = rs.getString(1);
					for (int i = 0; i < DATA_COLUMNS.length; i++) {
						// Column 2 + i must stay in step with DATA_COLUMNS[i] and the SELECT
						// above.
						data.put(DATA_COLUMNS[i], rs.getBytes(2 + i));
					}
				}
			}
		}
		// There is no row, or the row holds only data written by saveData: the file gets the
		// defaults.
		if (xml == null) {
			new JobDefaultOptions().setDefaultOptions(job, true);
			// Cleared so the defaults become entry 0, the oldest point undo can reach.
			job.getSavedData().clear();
			saveSettings(job, false);
			watchData(job);
			return true;
		}
		new JobXml().parseXml(job, xml, true);
		for (PersistableJobData pjd : getData(job)) {
			// Null or unreadable columns keep the data as parsed. Either way it is marked clean,
			// so loading writes nothing back.
			HashMap<String, Object> map = deserialize(data.get(pjd.getDbColumn()));
			if (map != null) {
				pjd.setPersistedData(map);
			}
			pjd.setDirty(false);
		}

		job.getSavedData().clear();
		job.getSavedData().addAll(readHistory(con, key));
		List<SavedJobData> history = job.getSavedData();
		// The newest entry is taken as current. With no history, "" matches nothing and
		// getCurrentIndex falls back to the last index.
		job.setLastHistoryUseDate(history.isEmpty() ? "" : history.get(history.size() - 1).getDate());
		watchData(job);
		return true;
	}

	/**
	 * Data that becomes dirty after the settings were saved (the data setters notify the job before
	 * they mark the data) is written at once.
	 */
	private void watchData(final Job job) {
		for (PersistableJobData pjd : getData(job)) {
			pjd.obsDirty.add(() -> saveData(job));
		}
	}

	private void saveData(Job job) {
		List<PersistableJobData> written = new ArrayList<>();
		synchronized (this) {
			try {
				Connection con = getConnection();
				String key = getKey(job);
				// Creates the row with only a timestamp if the file has none yet, so the UPDATEs
				// in writeDirtyData find it.
				try (PreparedStatement ps = con.prepareStatement("MERGE INTO JOB_SETTINGS (FILE, CHANGED) KEY (FILE) VALUES (?, CURRENT_TIMESTAMP)")) {
					ps.setString(1, key);
					ps.executeUpdate();
				}
				writeDirtyData(con, job, key, written);
			} catch (Exception e) {
				JavaApplication.log(e);
			}
		}
		// This runs outside the lock; see writeDirtyData.
		setClean(written);
	}

	/**
	 * Writes the dirty data into its columns; the caller marks it clean once it holds no lock of
	 * this persistor (the data may lock itself while it notifies).
	 */
	private static void writeDirtyData(Connection con, Job job, String key, List<PersistableJobData> written) throws Exception {
		for (PersistableJobData pjd : getData(job)) {
			if (pjd.isDirty()) {
				// the column names are fixed by the data classes
				try (PreparedStatement ps = con.prepareStatement("UPDATE JOB_SETTINGS SET " + pjd.getDbColumn() + " = ? WHERE FILE = ?")) {
					ps.setBytes(1, serialize(pjd.getPersistableData()));
					ps.setString(2, key);
					ps.executeUpdate();
				}
				written.add(pjd);
			}
		}
	}

	private static void setClean(List<PersistableJobData> written) {
		for (PersistableJobData pjd : written) {
			pjd.setDirty(false);
		}
	}

	private static List<SavedJobData> readHistory(Connection con, String key) throws Exception {
		List<SavedJobData> list = new ArrayList<>();
		// ORDER BY ID keeps insertion order, oldest first, which the index-based undo and redo
		// rely on.
		try (PreparedStatement ps = con.prepareStatement("SELECT ID, DATE, S_SETTINGS FROM JOB_HISTORY WHERE FILE = ? ORDER BY ID")) {
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					list.add(new SavedJobData(rs.getLong(1), rs.getString(2), rs.getString(3)));
				}
			}
		}
		return list;
	}

	/**
	 * Saves the job's settings and its changed data. Unless the save comes from undo or redo, a
	 * changed setting adds a history entry after the current one; entries that redo could have
	 * reached are dropped.
	 */
	@Override
	public void saveSettings(Job job, boolean undoingOrRedoing) {
		List<PersistableJobData> written = new ArrayList<>();
		synchronized (this) {
			try {
				Connection con = getConnection();
				String key = getKey(job);
				String xml = new JobXml().getXml(job);
				try (PreparedStatement ps = con.prepareStatement(
						"MERGE INTO JOB_SETTINGS (FILE, S_SETTINGS, CHANGED) KEY (FILE) VALUES (?, ?, CURRENT_TIMESTAMP)")) {
					ps.setString(1, key);
					ps.setString(2, xml);
					ps.executeUpdate();
				}
				writeDirtyData(con, job, key, written);
				// Undo and redo only move the current position. Adding an entry here would drop
				// the entries redo still needs.
				if (!undoingOrRedoing) {
					addHistory(con, job, key, xml);
				}
			} catch (Exception e) {
				JavaApplication.log(e);
			}
		}
		setClean(written);
	}

	private void addHistory(Connection con, Job job, String key, String xml) throws Exception {
		List<SavedJobData> history = job.getSavedData();
		int current = getCurrentIndex(job);
		// An unchanged setting adds no entry and so also keeps the redo entries.
		if (current >= 0 && xml.equals(history.get(current).getXml())) {
			return;
		}
		// drop the entries after the current one
		while (history.size() > current + 1) {
			// With 5 entries and current index 2, entries 4 and then 3 are removed from both the
			// list and the table.
			SavedJobData d = history.remove(history.size() - 1);
			deleteHistory(con, d.getId());
		}
		// Dates identify the current entry, so they must be unique. In this format their text
		// order is the time order.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		// A date not after the last one (a save in the same millisecond, or a clock set back)
		// becomes the last date plus "+". Since "x+" sorts after "x", the dates keep rising.
		if (!history.isEmpty() && history.get(history.size() - 1).getDate().compareTo(date) >= 0) {
			date = history.get(history.size() - 1).getDate() + "+";
		}
		long id;
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO JOB_HISTORY (FILE, DATE, S_SETTINGS) VALUES (?, ?, ?)",
				Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, key);
			ps.setString(2, date);
			ps.setString(3, xml);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				// The generated ID is the one deleteHistory later removes by.
				rs.next();
				id = rs.getLong(1);
			}
		}
		history.add(new SavedJobData(id, date, xml));
		// Keeps at most MAX_HISTORY entries: adding the 101st deletes entry 0 from both the list
		// and the table.
		while (history.size() > MAX_HISTORY) {
			deleteHistory(con, history.remove(0).getId());
		}
		// The new entry becomes the current one.
		job.setLastHistoryUseDate(date);
	}

	private static void deleteHistory(Connection con, long id) throws Exception {
		try (PreparedStatement ps = con.prepareStatement("DELETE FROM JOB_HISTORY WHERE ID = ?")) {
			ps.setLong(1, id);
			ps.executeUpdate();
		}
	}

	/**
	 * the index of the history entry the job shows, -1 if none
	 */
	private static int getCurrentIndex(Job job) {
		List<SavedJobData> history = job.getSavedData();
		for (int i = history.size() - 1; i >= 0; i--) {
			if (history.get(i).getDate().equals(job.getLastHistoryUseDate())) {
				return i;
			}
		}
		// When no entry has the job's date, the newest entry counts as current.
		return history.size() - 1;
	}

	/**
	 * Loads the settings of the history entry before the current one into the job.
	 * 
	 * @return false if there is none
	 */
	public boolean undo(Job job) {
		// At index 0 this asks for -1, which applyHistory refuses.
		return applyHistory(job, getCurrentIndex(job) - 1);
	}

	/**
	 * Loads the settings of the history entry after the current one into the job.
	 * 
	 * @return false if there is none
	 */
	public boolean redo(Job job) {
		return applyHistory(job, getCurrentIndex(job) + 1);
	}

	private boolean applyHistory(Job job, int index) {
		List<SavedJobData> history = job.getSavedData();
		if (index < 0 || index >= history.size()) {
			return false;
		}
		SavedJobData entry = history.get(index);
		// Reset in finally, so a failing parse does not leave the job marked as undoing or
		// redoing.
		job.setUndoingOrRedoing(true);
		try {
			// Set before the parse, so the entry is already current while the job reports the
			// change.
			job.setLastHistoryUseDate(entry.getDate());
			new JobXml().parseXml(job, entry.getXml(), true);
			job.changed(true);
		} finally {
			job.setUndoingOrRedoing(false);
		}
		job.triggerDataReset();
		return true;
	}

	private static byte[] serialize(HashMap<String, Object> map) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(map);
		}
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> deserialize(byte[] bytes) {
		// No stored bytes: the caller keeps the data as parsed.
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (HashMap<String, Object>) in.readObject();
		} catch (Exception e) {
			// Unreadable bytes are logged and treated like no bytes.
			JavaApplication.log(e);
			return null;
		}
	}
}
