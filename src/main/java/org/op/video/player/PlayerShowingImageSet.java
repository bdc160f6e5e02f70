package org.op.video.player;

import javafx.scene.image.Image;

/**
 * The images shown for one frame: the original and the filtered one.
 */
public class PlayerShowingImageSet
{
	private final Image frame;
	private final Image filteredFrame;

	public PlayerShowingImageSet(Image frame, Image filteredFrame)
	{
		this.frame = frame;
		this.filteredFrame = filteredFrame;
	}

	public Image getFrame()
	{
		return frame;
	}

	public Image getFilteredFrame()
	{
		return filteredFrame;
	}

	/**
	 * @return the image to show: the filtered or the original frame, padded to the full frame (at
	 *         the given width) when the filtered frame is cropped, so the crop sits at its place
	 */
	public PlayerShowingImage getShowingImage(boolean filtered, org.op.video.job.jobparts.JobPartRotate rotateCrop, int paddingWidth)
	{
		PlayerShowingImage img = new PlayerShowingImage(filtered ? filteredFrame : frame);
		// Padding needs both a crop and a positive width; otherwise the chosen image is shown as
		// it is.
		if (filtered && rotateCrop != null && paddingWidth > 0)
			img.addCropPadding(rotateCrop, paddingWidth);
		return img;
	}
}
