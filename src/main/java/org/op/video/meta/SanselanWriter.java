package org.op.video.meta;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Copies EXIF data between JPG files with Apache Sanselan.
 */
public class SanselanWriter {

	/**
	 * Writes the EXIF data of the input photo into the output JPG. Does nothing when the input has
	 * none.
	 * 
	 * @param resetOrientation
	 *            drop the orientation tag, for outputs whose pixels are already upright
	 */
	public void copyExifMetadata(File in, File out, boolean resetOrientation) throws Exception {
		IImageMetadata metadata = Sanselan.getMetadata(in);
		// Only JPG inputs are read for EXIF; for other formats the output is left untouched.
		if (!(metadata instanceof JpegImageMetadata)) {
			return;
		}
		TiffImageMetadata exif = ((JpegImageMetadata) metadata).getExif();
		if (exif == null) {
			return;
		}
		TiffOutputSet outputSet = exif.getOutputSet();
		if (outputSet == null) {
			return;
		}
		// Dropping the orientation keeps viewers from turning pixels that are already upright a
		// second time.
		if (resetOrientation) {
			TiffOutputDirectory root = outputSet.getRootDirectory();
			if (root != null) {
				root.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);
			}
		}
		// The whole output is read into memory and rewritten in place; only its EXIF block
		// changes, not the pixels.
		byte[] jpg = Files.readAllBytes(out.toPath());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new ExifRewriter().updateExifMetadataLossless(jpg, os, outputSet);
		Files.write(out.toPath(), os.toByteArray());
	}
}
