/*
 * Describes VP8 video via libvpx with Vorbis audio in a WebM container. The quality setting maps
 * onto a bitrate between the two constants, and putVideoParams passes the job's output bitrate as
 * the target with a 10M rate-control buffer. Only the title is written as metadata, matching
 * getSupportedMeta.
 */
package org.op.video.job.codec;

import org.op.tools.os.OsTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * webm encoded with libvpx
 */

public class CodecWebm extends OutputCodecVideoCompressed
{
  /** The Constant OUT_FORMAT_WEBM. */
  public static final String OUT_FORMAT_WEBM = "WebM";

  /** The Constant Q_WEBM_MAX. */
  public static final int Q_WEBM_MAX = 40000;

  /** The Constant Q_WEBM_MIN. */
  public static final int Q_WEBM_MIN = 400;

  public CodecWebm()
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
    int range = Q_WEBM_MAX - Q_WEBM_MIN;
    // Each quality step is 39600/100 = 396: quality 1 gives 400, 75 gives 29704 and 100 gives
    // 39604.
    int bitrate = range / 100 * (getQuality() - 1) + Q_WEBM_MIN;
    return bitrate;
  }

  @Override
  public String getDisplayName()
  {
    return OUT_FORMAT_WEBM;
  }

  @Override
  public String getFileExtension()
  {
    return "webm";
  }

  @Override
  protected String[] getSupportedMeta()
  {
    return new String[] { "metatitle" };
  }

  @Override
  public boolean isNonDecodableAudioCopySupported()
  {
    return false;
  }

  @Override
  public void putAudioParams(FfMpegExecutor ffmpeg, Job job)
  {
    ffmpeg.addArgument("-c:a");
    ffmpeg.addArgument("libvorbis");
  }

  @Override
  public void putMetaParams(FfMpegExecutor ffmpeg, Job job)
  {
    OutputMeta meta = job.getOutputSettings()
        .getMeta();
    // Only the title is passed, and putMeta skips it when it is null, empty or the text "null".
    if (meta.isEnabled())
      putMeta(ffmpeg, "title", meta.getTitle());
  }

  @Override
  public void putVideoParams(FfMpegExecutor ffmpeg, Job job)
  {
    int oBps = getOutputBitratePerSecond(job);

    ffmpeg.addArgument("-c:v");
    ffmpeg.addArgument("libvpx");
    ffmpeg.addArgument("-b:v"); // set video bitrate control mode
    ffmpeg.addArgument(oBps + "k"); // desired video bitrate

    ffmpeg.addArgument("-bufsize"); // ratecontrol buffer size
    ffmpeg.addArgument("10M");

    // Two encoder threads are requested only on machines reporting four or more processors; on
    // smaller machines no thread option is added.
    if (OsTools.getProcessors() >= 4)
    {
      ffmpeg.addArgument("-threads");
      ffmpeg.addArgument("2");
    }
  }
}
