package org.op.video.storedimages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.os.OsTools;

/**
 * Images kept as copies in the folder "storedimages" of the app folder. Each file is named
 * type_id_originalname, so the folder itself is the whole store.
 */
public class StoredImageLibrary {

	/**
	 * The instance is created on first use. getInstance is synchronized, so only one is ever made.
	 */
	private static StoredImageLibrary instance = null;

	public static synchronized StoredImageLibrary getInstance() {
		if (instance == null)
			instance = new StoredImageLibrary();
		return instance;
	}

	private File getFolder() {
		File folder = new File(OsTools.getUserDir(), "storedimages");
		// The folder is created on every access. If that fails, listFiles gives null, which getAll
		// handles.
		folder.mkdirs();
		return folder;
	}

	private List<StoredImage> getAll() {
		List<StoredImage> images = new ArrayList<>();
		File[] files = getFolder().listFiles();
		if (files != null)
			for (File f : files) {
				// The limit of 3 keeps underscores in the original name: "1_12_my_logo.png" gives
				// 1, 12 and "my_logo.png".
				String[] parts = f.getName().split("_", 3);
				try {
					// Names with fewer parts or non-numeric ids are skipped.
					images.add(new StoredImage(Integer.parseInt(parts[1]), Integer.parseInt(parts[0]), parts[2], f));
				} catch (Exception e) {
					// not a stored image file
				}
			}
		// Sorting by id puts the oldest first, since new ids are always the highest.
		images.sort(Comparator.comparingInt(StoredImage::getId));
		return images;
	}

	/**
	 * Copies the file into the store under a new id, which is higher than every id so far.
	 */
	public synchronized StoredImage addNew(File file, int type) {
		// Ids start at 1. With ids 1, 2 and 5 present, the new id is 6.
		int id = 1;
		for (StoredImage img : getAll())
			id = Math.max(id, img.getId() + 1);
		File target = new File(getFolder(), type + "_" + id + "_" + file.getName());
		try {
			// The copy fails if the target already exists, and then null is returned.
			Files.copy(file.toPath(), target.toPath());
			return new StoredImage(id, type, file.getName(), target);
		} catch (IOException e) {
			JavaApplication.log(e);
			return null;
		}
	}

	/**
	 * Null when no image has this id.
	 */
	public synchronized StoredImage getImage(int id) {
		for (StoredImage img : getAll())
			if (img.getId() == id)
				return img;
		return null;
	}

	/**
	 * The images of one type, oldest first.
	 */
	public synchronized List<StoredImage> getImages(int type) {
		List<StoredImage> images = new ArrayList<>();
		for (StoredImage img : getAll())
			if (img.getType() == type)
				images.add(img);
		return images;
	}
}
