package org.op.video.meta;

/**
 * What was read about an input file.
 */
public class MetaInfo {
	private final String fileName;
	private int width = 0;
	private int height = 0;

	public MetaInfo(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
