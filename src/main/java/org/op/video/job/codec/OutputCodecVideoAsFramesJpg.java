/*
 * Describes output written as one numbered JPG file per frame. It has no audio, no metadata and no
 * size fix, but the user chooses the quality. That quality is mapped to the ffmpeg MJPEG qscale,
 * and the HD 30 fps rate below is what the compressed base class scales to estimate the output
 * size.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * A video written as numbered JPG images, one file per frame, into a folder.
 */
public class OutputCodecVideoAsFramesJpg extends OutputCodecVideoCompressed
{
  public static final String OUT_FORMAT_FRAMES_JPG = "JPG (Frames)";

  public OutputCodecVideoAsFramesJpg()
  {
    super();
  }

  @Override
  public boolean canChooseQuality()
  {
    return true;
  }

  @Override
  protected double getBitrateHd30Fps()
  {
    // The rate in kbit/s for 1920x1080 at 30 fps. The base class multiplies it by the pixel ratio
    // and fps/30, so 960x540 at 30 fps gives a quarter of it.
    return 248832.0;
  }

  @Override
  public String getDisplayName()
  {
    return OUT_FORMAT_FRAMES_JPG;
  }

  @Override
  public String getFileExtension()
  {
    return "jpg";
  }

  @Override
  protected String[] getSupportedMeta()
  {
    return new String[] {};
  }

  @Override
  public boolean isAudioSupported()
  {
    return false;
  }

  @Override
  public boolean isNonDecodableAudioCopySupported()
  {
    return false;
  }

  @Override
  public boolean isOutputAsIndividualFrames()
  {
    // True marks this format as one image per frame rather than a single video file.
    return true;
  }

  @Override
  public boolean isSizeFixRequired()
  {
    return false;
  }

  @Override
  public void putAudioParams(final FfMpegExecutor ffmpeg, final Job job)
  {
    // frames carry no audio
  }

  @Override
  public void putMetaParams(final FfMpegExecutor ffmpeg, final Job job)
  {
    // frames carry no meta
  }

  @Override
  public void putVideoParams(final FfMpegExecutor ffmpeg, final Job job)
  {
    ffmpeg.addArgument("-c:v");
    ffmpeg.addArgument("mjpeg");
    // quality 100 gives qscale 2, quality 1 gives 31
    ffmpeg.addArgument("-q:v");
    // Integer arithmetic truncates the result. For example, quality 50 gives 2 + 50*29/99 = 2 +
    // 1450/99 = 2 + 14 = 16. A lower qscale means a better JPEG in ffmpeg.
    ffmpeg.addArgument(String.valueOf(2 + (100 - getQuality()) * 29 / 99));
  }
}
