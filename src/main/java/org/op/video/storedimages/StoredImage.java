package org.op.video.storedimages;

import java.io.File;

/**
 * An image the user added to the app folder (for example a watermark), known by its id.
 */
public class StoredImage {

	/**
	 * The type is the first part of the file name, e.g. "1_3_logo.png".
	 */
	public static final int TYPE_WATERMARK = 1;

	private final int id;
	private final int type;
	private final String name;
	private final File file;

	/**
	 * The name is the original file name, without the type and id prefix.
	 */
	public StoredImage(int id, int type, String name, File file) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
