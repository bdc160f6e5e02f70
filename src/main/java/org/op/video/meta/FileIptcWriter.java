package org.op.video.meta;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.formats.jpeg.iptc.IPTCConstants;
import org.apache.sanselan.formats.jpeg.iptc.IPTCRecord;
import org.apache.sanselan.formats.jpeg.iptc.IPTCType;
import org.apache.sanselan.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.sanselan.formats.jpeg.iptc.PhotoshopApp13Data;
import org.op.video.job.codec.OutputMeta;

/**
 * Writes the output meta data into a JPG as IPTC records (Apache Sanselan).
 */
public class FileIptcWriter {

	/**
	 * title as object name, artist as by-line, copyright notice, comment as caption
	 */
	public void saveIptcMeta(File file, OutputMeta meta) throws Exception {
		List<IPTCRecord> records = new ArrayList<>();
		add(records, IPTCConstants.IPTC_TYPE_OBJECT_NAME, meta.getTitle());
		add(records, IPTCConstants.IPTC_TYPE_BYLINE, meta.getArtist());
		add(records, IPTCConstants.IPTC_TYPE_COPYRIGHT_NOTICE, meta.getCopyright());
		add(records, IPTCConstants.IPTC_TYPE_CAPTION_ABSTRACT, meta.getComment());
		byte[] jpg = Files.readAllBytes(file.toPath());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The second list is empty, so no other Photoshop blocks are passed; an exception here
		// stops before the write, leaving the file as it was.
		new JpegIptcRewriter().writeIPTC(jpg, os, new PhotoshopApp13Data(records, new ArrayList<>()));
		Files.write(file.toPath(), os.toByteArray());
	}

	private static void add(List<IPTCRecord> records, IPTCType type, String value) {
		// Null, empty and the text "null" in any case are skipped, so an unset field adds no
		// record.
		if (value != null && value.length() > 0 && !value.equalsIgnoreCase("null")) {
			records.add(new IPTCRecord(type, value));
		}
	}
}
