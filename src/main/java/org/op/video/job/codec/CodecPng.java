/*
 * Writes a single image as PNG through OpenCV with no extra encoder parameters; quality cannot be
 * chosen and no metadata fields are supported.
 */
package org.op.video.job.codec;

import org.op.video.job.Job;
import org.opencv.core.Mat;

/**
 * The Class CodecPng.
 */
public class CodecPng extends OutputCodecPhoto
{
  /** The Constant OUT_FORMAT_PNG. */
  public static final String OUT_FORMAT_PNG = "PNG";

  /**
   * Instantiates a new png codec..
   */
  public CodecPng()
  {
    super();
  }

  @Override
  public boolean canChooseQuality()
  {
    return false;
  }

  @Override
  public void doWrite(final Job job, final Mat image, final String outputPath)
  {
    // A null parameter set makes writeFile use the plain imwrite call.
    writeFile(image, outputPath, null);
  }

  @Override
  public String getDisplayName()
  {
    return OUT_FORMAT_PNG;
  }

  @Override
  public String getFileExtension()
  {
    return "png";
  }

  @Override
  protected String[] getSupportedMeta()
  {
    return new String[] {};
  }
}
