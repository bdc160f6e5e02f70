/*
 * Describes WMV output for the ffmpeg pipeline. Video uses the msmpeg4 encoder at the job's output
 * bitrate, which comes from a quality-mapped value between the two constants. Audio uses wmav2 at
 * a fixed 384k.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * the codec for wmv.
 */
public class CodecWmv extends OutputCodecVideoCompressed
{
  /** The Constant OUT_FORMAT_WMV. */
  public static final String OUT_FORMAT_WMV = "WMV";

  /** The Constant Q_WMV_MAX. */
  public static final int Q_WMV_MAX = 70000; // kb/s

  /** The Constant Q_WMV_MIN. */
  public static final int Q_WMV_MIN = 1750; // kb/s

  /**
   * Instantiates a new wmv codec
   */
  public CodecWmv()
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
    int range = Q_WMV_MAX - Q_WMV_MIN;
    // Integer division truncates 68250/100 to 682 per step: quality 75 gives 682*74+1750 = 52218,
    // and quality 100 gives 69268, below the maximum.
    int bitrate = range / 100 * (getQuality() - 1) + Q_WMV_MIN;
    return bitrate;
  }

  @Override
  public String getDisplayName()
  {
    return OUT_FORMAT_WMV;
  }

  @Override
  public String getFileExtension()
  {
    return "wmv";
  }

  @Override
  public boolean isNonDecodableAudioCopySupported()
  {
    return true;
  }

  @Override
  public void putAudioParams(FfMpegExecutor ffmpeg, Job job)
  {
    ffmpeg.addArgument("-c:a");
    ffmpeg.addArgument("wmav2");
    ffmpeg.addArgument("-b:a");
    ffmpeg.addArgument("384k");
  }

  @Override
  public void putVideoParams(FfMpegExecutor ffmpeg, Job job)
  {
    ffmpeg.addArgument("-c:v");
    ffmpeg.addArgument("msmpeg4");
    ffmpeg.addArgument("-b:v"); // vid bitrate
    ffmpeg.addArgument(getOutputBitratePerSecond(job) + "k");
  }
}
