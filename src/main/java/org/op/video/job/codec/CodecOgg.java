/*
 * Describes Theora video with Vorbis audio in an Ogg container. The quality setting maps onto a
 * bitrate between the two constants, and putVideoParams passes the job's output bitrate as the
 * target with a 10M rate-control buffer. Only the title is written as metadata: getSupportedMeta
 * and putMetaParams both narrow the base set to it.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class CodecOgg extends OutputCodecVideoCompressed
{
  public static final String OUT_FORMAT_OGG = "OGG";

  public static final int Q_OGG_MAX = 40000; // kb/s

  public static final int Q_OGG_MIN = 400; // kb/s

  public CodecOgg()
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
    int range = Q_OGG_MAX - Q_OGG_MIN;
    // Each quality step is 39600/100 = 396, so quality 75 gives 396*74+400 = 29704 and quality 100
    // gives 39604.
    int bitrate = range / 100 * (getQuality() - 1) + Q_OGG_MIN;
    return bitrate;
  }

  @Override
  public String getDisplayName()
  {
    return OUT_FORMAT_OGG;
  }

  @Override
  public String getFileExtension()
  {
    return "ogv";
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
    if (meta.isEnabled())
      putMeta(ffmpeg, "title", meta.getTitle());
  }

  @Override
  public void putVideoParams(FfMpegExecutor ffmpeg, Job job)
  {
    int oBps = getOutputBitratePerSecond(job);

    ffmpeg.addArgument("-c:v");
    ffmpeg.addArgument("libtheora");

    ffmpeg.addArgument("-b:v");
    ffmpeg.addArgument(oBps + "k");

    ffmpeg.addArgument("-bufsize"); // ratecontrol buffer size
    ffmpeg.addArgument("10M");
  }
}
