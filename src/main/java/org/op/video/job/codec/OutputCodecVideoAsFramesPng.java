package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * A video written as numbered PNG images, one file per frame, into a folder.
 */
public class OutputCodecVideoAsFramesPng extends OutputCodecVideoAsFramesJpg
{
  public static final String OUT_FORMAT_FRAMES_PNG = "PNG (Frames)";

  /**
   * PNG is lossless, so there is no quality to choose.
   */
  @Override
  public boolean canChooseQuality()
  {
    return false;
  }

  @Override
  public String getDisplayName()
  {
    return OUT_FORMAT_FRAMES_PNG;
  }

  @Override
  public String getFileExtension()
  {
    return "png";
  }

  /**
   * Replaces the JPG parameters entirely; the base method is not called, so no -q:v is added.
   */
  @Override
  public void putVideoParams(final FfMpegExecutor ffmpeg, final Job job)
  {
    ffmpeg.addArgument("-c:v");
    ffmpeg.addArgument("png");
  }
}
