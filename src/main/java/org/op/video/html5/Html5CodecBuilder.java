package org.op.video.html5;

import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.OutputCodec;

/**
 * The codecs of the three videos an HTML5 page offers.
 */
public class Html5CodecBuilder {

	/**
	 * Each call gives a new instance, so quality settings are not shared between pages.
	 */
	public static OutputCodec getMp4() {
		return new CodecH264Mp4();
	}

	public static OutputCodec getOgg() {
		return new CodecOgg();
	}

	public static OutputCodec getWebM() {
		return new CodecWebm();
	}
}
