/*
 * Checks the file chooser built for opening: its start folder comes from the last saved opened
 * file, and its extension filters follow the flags passed in.
 */
package np.app.fixflick;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.stage.FileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileChooserManagerTest {

	/** Open offers the kinds the root view takes (merge: videos) and starts in the folder of the last opened file. */
	@Test
	void offersTheViewsKindsInTheLastFolder(@TempDir Path dir) throws Exception {
		// Saving a file under the last-folder option should make that file's parent folder the
		// chooser's start.
		FileChooserManager.saveOpenedDir(Files.createFile(dir.resolve("a.mp4")).toFile(), FileChooserManager.OPTION_LAST_DIR);
		FileChooser fc = FileChooserManager.createFileChooser(false, true);
		assertEquals(dir.toFile(), fc.getInitialDirectory());
		assertEquals(List.of("Videos", "All files"), fc.getExtensionFilters().stream().map(FileChooser.ExtensionFilter::getDescription).toList());
		assertTrue(fc.getExtensionFilters().get(0).getExtensions().containsAll(List.of("*.mp4", "*.MOV")));

		// With the three-flag call, the first filter gathers images, videos and audio under one
		// entry.
		List<FileChooser.ExtensionFilter> all = FileChooserManager.createFileChooser(true, true, true).getExtensionFilters();
		assertEquals("All supported files", all.get(0).getDescription());
		assertTrue(all.get(0).getExtensions().containsAll(List.of("*.jpg", "*.mkv", "*.mp3")));
	}
}
