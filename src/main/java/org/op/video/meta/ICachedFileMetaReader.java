package org.op.video.meta;

/**
 * A store of meta data read before, asked before a file is read.
 */
public interface ICachedFileMetaReader {
	/**
	 * @return the stored meta of the file, null if none
	 */
	MetaInfo getCachedMeta(String fileName);
}
