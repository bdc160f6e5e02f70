package org.op.video.meta;

/**
 * What was read about an input file.
 */
public class MetaInfo {
	private final String fileName;

	/**
	 * The meta is tied to the name of the file it was read from.
	 */
	public MetaInfo(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
