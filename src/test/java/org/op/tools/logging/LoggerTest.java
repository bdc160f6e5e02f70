/*
 * Empties the javalog folder under the user directory and seeds it with two older .txt logs and
 * one .dat file, each with a set modification time. The test then logs a line and calls finish.
 * Afterwards the folder must hold only the newest earlier log, the .dat file and the new
 * timestamped log, and the new log must contain the message.
 */
package org.op.tools.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.op.tools.os.OsTools;

public class LoggerTest
{
	@Test
	public void finishWritesLogAndPrunesOlderOnes() throws Exception
	{
		File dir = new File(OsTools.getUserDir(), "javalog");
		dir.mkdirs();
		// The folder is emptied first so the count of 3 below depends only on the files seeded
		// here.
		for (File f : dir.listFiles()) f.delete();
		long now = System.currentTimeMillis();
		File older = new File(dir, "log_older.txt"), previous = new File(dir, "log_previous.txt"), other = new File(dir, "log_other.dat");
		for (File f : new File[] { older, previous, other }) Files.writeString(f.toPath(), "x");
		// Ages are older 2 h, previous 1 h and other 2.5 h. The .dat file is the oldest yet still
		// expected to stay, and of the two logs only the newer, previous, is kept.
		older.setLastModified(now - 7200000);
		previous.setLastModified(now - 3600000);
		other.setLastModified(now - 9000000);

		Logger log = Logger.getLogger();
		log.log("hello from the test");
		log.finish();

		Set<String> names = Arrays.stream(dir.listFiles()).map(File::getName).collect(Collectors.toSet());
		assertEquals(3, names.size(), names.toString());
		assertTrue(names.contains("log_previous.txt") && names.contains("log_other.dat"), "the newest earlier log and other files stay");
		File written = log.getPreviousLogFile();
		// The written name must be log_, then 8 digits, an underscore, 6 digits and .txt.
		assertTrue(written.getName().matches("log_\\d{8}_\\d{6}\\.txt"), written.getName());
		assertTrue(Files.readString(written.toPath()).contains("hello from the test"));
	}
}
