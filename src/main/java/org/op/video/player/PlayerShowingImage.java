/*
 * Wraps an image shown by the player. When crop-rotate is enabled, it can replace the image with a
 * bordered copy in which the image sits at the scaled crop rectangle inside a padding by paddingY
 * area.
 */
package org.op.video.player;

import java.awt.Rectangle;

import javafx.scene.image.Image;

import org.op.tools.fx.FxTools;
import org.op.video.job.jobparts.JobPartRotate;

public class PlayerShowingImage
{
	private Image image;

	private boolean paddedCrop = false;

	public PlayerShowingImage(Image image)
	{
		this.image = image;
	}

	public void addCropPadding(JobPartRotate croprotate, int padding)
	{
		if (croprotate.isEnabled())
		{
			// paddingY keeps the original aspect ratio, e.g. padding 800 at ratio 1.6 gives 500.
			int paddingY = (int) (padding / croprotate.getJob().getOriginalAspectRatio());

			// Maps the crop rectangle, given in original-size coordinates, onto the padding width.
			double scale = padding / croprotate.getJob().getOriginalSize().width;

			Rectangle r = croprotate.getRotCropRectCoordinates();

			r.x = (int) (scale * r.x);
			r.y = (int) (scale * r.y);
			r.height = (int) (scale * r.height);
			r.width = (int) (scale * r.width);

			this.image = FxTools.copyMakeBorder(image, padding, paddingY, r.y, padding - r.x - r.width, paddingY - r.y - r.height, r.x);

			paddedCrop = true;

		}
	}

	public Image getImg()
	{
		return image;
	}

	public boolean isPaddedCrop()
	{
		return paddedCrop;
	}

}
