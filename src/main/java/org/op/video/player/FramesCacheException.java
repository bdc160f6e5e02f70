package org.op.video.player;

/**
 * A requested frame will not come from the running buffering: buffering must restart at it.
 */
public class FramesCacheException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The frame the buffering has to restart at.
	 */
	private final int frameIndex;

	public FramesCacheException(int frameIndex, String message)
	{
		super(message);
		this.frameIndex = frameIndex;
	}

	public int getFrameIndex()
	{
		return frameIndex;
	}
}
