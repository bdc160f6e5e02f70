package org.op.video.job;

import org.op.opencv.profile.Camera;
import org.op.video.meta.FileTypes;

/**
 * The file a job was made from.
 */
public class InputFile {
	/**
	 * An InputFile made with no name has an empty file name and counts as not an image.
	 */
	private String fileName = "";

	/**
	 * proxy video that is read instead of the file, null if none
	 */
	String proxyFileName = null;

	private boolean isImage = false;

	private Camera camera = null;

	public InputFile() {
	}

	public InputFile(String fileName) {
		this.fileName = fileName;
		// The image flag comes from the name once, here; setIsImage can change it later.
		this.isImage = FileTypes.isImage(fileName);
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * The file actually decoded: the proxy video if one was made, else the file itself.
	 */
	public String getReadFileName() {
		// A proxy, when set, is always read in place of the file.
		return proxyFileName != null ? proxyFileName : fileName;
	}

	public boolean isImage() {
		return isImage;
	}

	public void setIsImage(boolean isImage) {
		this.isImage = isImage;
	}

	public Camera getCamera() {
		return camera;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}
}
