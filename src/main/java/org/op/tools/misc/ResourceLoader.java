package org.op.tools.misc;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.op.tools.logging.Logger;

/**
 * Reads resource streams
 */
public class ResourceLoader
{
	/**
	 * Reads the stream as UTF-8 text and closes it; null when the stream is null or unreadable
	 */
	public static String getString(InputStream in)
	{
		if (in == null) return null;
		// The stream is closed even when reading fails.
		try (InputStream is = in)
		{
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			// Read failures are logged and reported as null.
			Logger.getLogger().log(ex);
			return null;
		}
	}

	/**
	 * Reads the stream as an image and closes it; null when the stream is null or unreadable
	 */
	public static BufferedImage getImage(InputStream in)
	{
		if (in == null) return null;
		try (InputStream is = in)
		{
			// ImageIO.read also returns null when no reader knows the format.
			return ImageIO.read(is);
		} catch (IOException ex) {
			Logger.getLogger().log(ex);
			return null;
		}
	}
}
