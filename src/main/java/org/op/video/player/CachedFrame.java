/*
 * Holds one frame and its filtered version as JavaFX images, converted from OpenCV matrices once
 * in the constructor, together with the frame index and an out-multiply count that the frames
 * cache reads.
 */
package org.op.video.player;

import javafx.scene.image.Image;

import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class CachedFrame
{
	private final Image frame;
	private final Image filteredFrame;

	private final Integer frameIndex;

	/**
	 * Stays -1 until either image getter is called; the frames cache ignores such never-shown
	 * frames when it picks one to evict.
	 */
	private volatile long lastUse = -1;
	private final int outMultiplyCount;

	public CachedFrame(int frameIndex, Mat frame, Mat filteredFrame, int outMultiplyCount)
	{
		this.outMultiplyCount = outMultiplyCount;
		this.frameIndex = frameIndex;
		this.frame = FxCvTools.getImage(frame);
		this.filteredFrame = FxCvTools.getImage(filteredFrame);

	}

	public Image getFilteredFrame()
	{
		lastUse = System.currentTimeMillis();
		return this.filteredFrame;
	}

	public Image getFrame()
	{
		lastUse = System.currentTimeMillis();
		return this.frame;
	}

	public Integer getFrameIndex()
	{
		return this.frameIndex;
	}

	public long getLastUse()
	{
		return this.lastUse;
	}

	public int getOutMultiplyCount()
	{
		return this.outMultiplyCount;
	}

}
