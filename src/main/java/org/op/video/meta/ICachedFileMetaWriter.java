package org.op.video.meta;

/**
 * A store that keeps the meta data of files once read.
 */
public interface ICachedFileMetaWriter {
	/**
	 * Keeps the meta under the file name, for later readers of the store.
	 */
	void putCachedMeta(String fileName, MetaInfo meta);
}
