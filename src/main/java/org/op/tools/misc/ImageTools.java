package org.op.tools.misc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * AWT image helpers
 */
public class ImageTools
{
	public static BufferedImage deepCopy(BufferedImage bi)
	{
		// TYPE_CUSTOM cannot be used to create an image, so such images are copied as ARGB.
		return convert(bi, bi.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bi.getType());
	}

	/**
	 * Draws the image into a new image of the given BufferedImage.TYPE_*
	 */
	public static BufferedImage convert(BufferedImage src, int bufferedImageType)
	{
		BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), bufferedImageType);
		Graphics2D g = dst.createGraphics();
		// Drawing gives dst its own pixels, so later changes to src do not show in it.
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return dst;
	}
}
