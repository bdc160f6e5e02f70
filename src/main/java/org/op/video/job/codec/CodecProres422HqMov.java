package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * The code for the Prores 422 HQ codec.
 */
public class CodecProres422HqMov extends OutputCodecVideoCompressed
{
  /** The Constant OUT_FORMAT_MOV_PRORES_422HQ. */
  public static final String OUT_FORMAT_MOV_PRORES_422HQ = "MOV (ProRes 422 HQ)";

  /** The Constant Q_PRORES_422HQ , an arbitrary value. */
  public static final int Q_PRORES_422HQ = 220000;

  /**
   * Instantiates a new codec prores 422 mov.
   */
  public CodecProres422HqMov()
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
    // Fixed value, since quality cannot be chosen for this codec.
    return Q_PRORES_422HQ;
  }

  @Override
  public String getDisplayName()
  {
    return OUT_FORMAT_MOV_PRORES_422HQ;
  }

  @Override
  public String getFileExtension()
  {
    return "mov";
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
    ffmpeg.addArgument("pcm_s16le");
  }

  @Override
  public void putVideoParams(FfMpegExecutor ffmpeg, Job job)
  {
    ffmpeg.addArgument("-c:v");
    ffmpeg.addArgument("prores");
    // profile 3 needs 4:2:2 10 bit input
    ffmpeg.addArgument("-pix_fmt");
    ffmpeg.addArgument("yuv422p10le");
    ffmpeg.addArgument("-profile:v");
    // Profile 3 selects 422 HQ; bits_per_mb sets the bit budget per macroblock.
    ffmpeg.addArgument("3");// Profile #3 is the 422 High Quality
                            // Profile;
    ffmpeg.addArgument("-bits_per_mb");
    ffmpeg.addArgument("8000");
  }
}
