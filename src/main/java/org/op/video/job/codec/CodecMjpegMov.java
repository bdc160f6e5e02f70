/*
 * Describes Motion JPEG video in a MOV container for the ffmpeg pipeline. The quality setting maps
 * linearly onto a bitrate between the two constants, and putVideoParams passes the job's output
 * bitrate as the mjpeg target. Audio is encoded as MP3.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class CodecMjpegMov extends OutputCodecVideoCompressed
{
  public static final String OUT_FORMAT_MOV_MJPEG = "MOV (Motion JPEG)";

  /** The bitrate for the highest quality. */
  public static final int Q_MJPEG_MAX = 135000;

  public static final int Q_MJPEG_MIN = 1500;

  /**
   * Instantiates a new instance.
   */
  public CodecMjpegMov()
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
    int range = Q_MJPEG_MAX - Q_MJPEG_MIN;
    // Integer division makes each quality step 1335: quality 1 gives 1500, the default 75 gives
    // 1335*74+1500 = 100290, and 100 gives 133665, just under the maximum.
    int bitrate = range / 100 * (getQuality() - 1) + Q_MJPEG_MIN;
    return bitrate;
  }

  @Override
  public String getDisplayName()
  {
    return OUT_FORMAT_MOV_MJPEG;
  }

  @Override
  public String getFileExtension()
  {
    return "mov";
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
    ffmpeg.addArgument("mp3");
  }

  @Override
  public void putVideoParams(FfMpegExecutor ffmpeg, Job job)
  {
    ffmpeg.addArgument("-c:v");
    ffmpeg.addArgument("mjpeg");
    ffmpeg.addArgument("-b:v"); // set video bitrate
    ffmpeg.addArgument(getOutputBitratePerSecond(job) + "k");
  }
}
