package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;

/**
 * The Mp4/H.264 codec. Note that the H.264 codecs(libx264) requires that both video dimensions be even when converting
 * or creating.
 */
public class CodecH264Mp4 extends OutputCodecVideoCompressed
{
  /** The Constant OUT_FORMAT_MP4_H264. */
  public static final String OUT_FORMAT_MP4_H264 = "MP4 (H.264)";

  /** The Constant Q_H264_MAX. */
  public static final int Q_H264_MAX = 40000; // kb/s

  /** The Constant Q_H264_MIN. */
  public static final int Q_H264_MIN = 400; // kb/s

  /** The Constant DEFAULT_FPS. */
  public static final double DEFAULT_FPS = 29.97;

  /** The bitrate multipliers for min and max rate. */
  private double bitrateMultMin = 0.6, bitrateMultMax = 1.25;

  /**
   * Instantiates a new codec H264 mp4.
   */
  public CodecH264Mp4()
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
    int range = Q_H264_MAX - Q_H264_MIN;
    // Integer steps of range / 100: (40000 - 400) / 100 = 396, so quality 1 gives 400 and quality
    // 100 gives 396 * 99 + 400 = 39604 kb/s.
    int bitrate = range / 100 * (getQuality() - 1) + Q_H264_MIN;
    return bitrate;
  }

  @Override
  public String getDisplayName()
  {
    return OUT_FORMAT_MP4_H264;
  }

  @Override
  public String getFileExtension()
  {
    return "mp4";
  }

  @Override
  public boolean isNonDecodableAudioCopySupported()
  {
    return true;
  }

  @Override
  public void putAudioParams(final FfMpegExecutor ffmpeg, final Job job)
  {
    ffmpeg.addArgument("-c:a");
    ffmpeg.addArgument("aac");
    ffmpeg.addArgument("-b:a");
    try
    {
      final AudioStreamInfo audio = job.getVideoInfo()
          .getAudio();
      // Starts at 32 kb/s per channel, doubled for sampling rates from 16000 Hz and doubled again
      // unless the decoder name says 8 bit; stereo at 44100 Hz with 16-bit audio gives 32 * 2 * 2
      // * 2 = 256k.
      int start = 32 * audio.getChannels();
      if (audio.getSamplingRate() >= 16000)
        start *= 2;
      // Any failure here, such as a missing audio stream or decoder name, drops to the 128k
      // fallback below, so "-b:a" always gets a value.
      String s = audio.getDecoder()
          .toLowerCase();
      if (!(s.contains("u8") || s.contains("s8")))
        start *= 2; // simple guess
      // audio .. kbits per channel
      ffmpeg.addArgument(start + "k");
    }
    catch (final Exception e)
    {
      ffmpeg.addArgument("128k"); // fallback
    }
  }

  @Override
  public void putVideoParams(final FfMpegExecutor ffmpeg, final Job job)
  {
    ffmpeg.addArgument("-c:v");
    ffmpeg.addArgument("libx264");

    ffmpeg.addArgument("-tune"); // tunings for different video
                                 // situations
    ffmpeg.addArgument("film");
    ffmpeg.addArgument("-pix_fmt");
    ffmpeg.addArgument("yuv420p");

    // Constant Rate Factor (CRF): lower=higher quality,
    // bounded by min and max rate

    int maxRate, minRate;
    // Both limits come from the same estimated bitrate; with the defaults 0.6 and 1.25 an estimate
    // of 10000 gives minrate 6000k and maxrate 12500k.
    maxRate = (int) (bitrateMultMax * getOutputBitratePerSecond(job));
    minRate = (int) (bitrateMultMin * getOutputBitratePerSecond(job));

    ffmpeg.addArgument("-crf");
    ffmpeg.addArgument("5");
    ffmpeg.addArgument("-maxrate");
    ffmpeg.addArgument(maxRate + "k");
    ffmpeg.addArgument("-minrate");
    ffmpeg.addArgument(minRate + "k");
    ffmpeg.addArgument("-bufsize"); // ratecontrol buffer size
    ffmpeg.addArgument("10M");
  }

  /**
   * Changing the multipliers only affects parameters written after the call.
   */
  public void setBitrateMultMax(final double bitrateMultMax)
  {
    this.bitrateMultMax = bitrateMultMax;
  }

  public void setBitrateMultMin(final double bitrateMultMin)
  {
    this.bitrateMultMin = bitrateMultMin;
  }
}
