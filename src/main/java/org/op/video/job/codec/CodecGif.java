/*
 * Configures GIF output for the ffmpeg video pipeline. It offers no quality choice, no audio, no
 * metadata fields and no size fix, and it reports a fixed bitrate value. Its video parameters
 * carry only the loop count and the final-frame delay, both taken from the job's output settings.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class CodecGif extends OutputCodecVideoCompressed
{
  /** The Constant OUT_FORMAT_GIF. */
  public static final String OUT_FORMAT_GIF = "GIF";

  /** The Constant DEFAULT_FPS. */
  public static final double DEFAULT_FPS = 10.0;

  public CodecGif()
  {
    super();
  }

  @Override
  public boolean canChooseQuality()
  {
    return false;
  }

  @Override
  protected double getBitrateHd30Fps()
  {
    return 248832.0;
  }

  @Override
  public String getDisplayName()
  {
    return OUT_FORMAT_GIF;
  }

  @Override
  public String getFileExtension()
  {
    return "gif";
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
  public boolean isSizeFixRequired()
  {
    return false;
  }

  @Override
  public void putAudioParams(final FfMpegExecutor ffmpeg, final Job job)
  {
    // no audio supported / not required
  }

  @Override
  public void putVideoParams(final FfMpegExecutor ffmpeg, final Job job)
  {
    int loop = job.getOutputSettings()
        .getLoopCount();
    // Integer division gives hundredths of a second: 250 ms becomes 25, and any delay below 10 ms
    // becomes 0.
    int finalDuration = job.getOutputSettings()
        .getFinalDelayMs() / 10; // 10ms precision

    // Loop counts of 2 or more are lowered by one before being passed as -loop, so a setting of 3
    // becomes 2; 0 and 1 pass unchanged.
    if (loop >= 2)
      loop--;

    ffmpeg.addArgument("-loop");
    ffmpeg.addArgument(String.valueOf(loop));
    ffmpeg.addArgument("-final_delay");
    ffmpeg.addArgument(String.valueOf(finalDuration));
  }
}
