/*
 * Checks that CvTools.saveImg writes a loaded 320x240 image as JPEG and PNG files that ImageIO
 * reads back at 320x240, and that a .bmp target is not written at all.
 */
package org.op.opencv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.op.TestMedia;
import org.opencv.core.Mat;

public class CvToolsTest {

	@Test
	public void saveImgWritesJpgAndPngOnly() throws Exception {
		Mat img = CvTools.loadImage(TestMedia.image("photo-320x240.png", "320x240"));
		File dir = new File(TestMedia.DIR, "cvtools");
		dir.mkdirs();
		for (String ext : new String[] { "jpg", "png" }) {
			File f = new File(dir, "out." + ext);
			// Removing the file first means each check sees only this run's output.
			f.delete();
			CvTools.saveImg(img, f);
			BufferedImage back = ImageIO.read(f);
			assertEquals(320, back.getWidth(), ext);
			assertEquals(240, back.getHeight(), ext);
		}
		File bmp = new File(dir, "out.bmp");
		// A .bmp left over from an earlier run would make the assertFalse below fail, so the file
		// is removed first.
		bmp.delete();
		CvTools.saveImg(img, bmp);
		assertFalse(bmp.exists(), "only png and jpg are written");
	}
}
