package org.op.video.job.codec;

import org.op.tools.misc.ArrayTools;
import org.op.tools.numbers.MathTools;
import org.op.video.job.OutputSettings;

/**
 * base class of the output codecs, identified by their display names.
 */
public abstract class OutputCodec
{
  /**
   * factory - get a codec by a given <i>name</i>
   * 
   * @param name
   *          the name of the codec
   * @return the codec the name references, or null
   */
  public static OutputCodec getCodec(final String name)
  {
    // Matches exact display names; an unknown name returns null, and a null name throws.
    if (name.equals(CodecJpg.OUT_FORMAT_JPG))
      return new CodecJpg();
    if (name.equals(CodecPng.OUT_FORMAT_PNG))
      return new CodecPng();
    if (name.equals(CodecH264Mp4.OUT_FORMAT_MP4_H264))
      return new CodecH264Mp4();
    if (name.equals(CodecMjpegMov.OUT_FORMAT_MOV_MJPEG))
      return new CodecMjpegMov();
    if (name.equals(CodecProres422HqMov.OUT_FORMAT_MOV_PRORES_422HQ))
      return new CodecProres422HqMov();
    if (name.equals(CodecUncompressedAvi.OUT_FORMAT_AVI))
      return new CodecUncompressedAvi();
    if (name.equals(CodecWmv.OUT_FORMAT_WMV))
      return new CodecWmv();
    if (name.equals(CodecWebm.OUT_FORMAT_WEBM))
      return new CodecWebm();
    if (name.equals(CodecGif.OUT_FORMAT_GIF))
      return new CodecGif();
    if (name.equals(CodecOgg.OUT_FORMAT_OGG))
      return new CodecOgg();
    // video written as individual frames:
    if (name.equals(new OutputCodecVideoAsFramesJpg().getDisplayName()))
      return new OutputCodecVideoAsFramesJpg();
    if (name.equals(new OutputCodecVideoAsFramesPng().getDisplayName()))
      return new OutputCodecVideoAsFramesPng();

    return null;
  }

  /**
   * tells if the codec uses a continuous value for quality, rather than just 1
   * 
   * @return true, if successful
   */
  public abstract boolean canChooseQuality();

  /** The Constant DEFAULT_QUALITY. */
  public static int DEFAULT_QUALITY = 75;

  /** The quality. */
  private int quality = DEFAULT_QUALITY;

  /**
   * Codecs with the same display name are equal, regardless of quality.
   */
  @Override
  public boolean equals(final Object o)
  {
    // compare with another codec
    if (o instanceof OutputCodec)
      return getDisplayName().equals(((OutputCodec) o).getDisplayName());

    return false;
  }

  /**
   * Gets the codec's display name
   * 
   * @return the display name
   */
  public abstract String getDisplayName();

  /**
   * get the expected (estimated) size for output file, check this only if you absolutely need it some codecs don't
   * support it
   * 
   * @param settings
   *          the outputSettings
   * @return the expected size in KB. Some codecs return 0.
   */
  public abstract long getExpectedOutSize(OutputSettings settings);

  /**
   * Gets the codec's file extension for the files it writes
   * 
   * @return the file extension
   */
  public abstract String getFileExtension();

  public int getQuality()
  {
    return quality;
  }

  /**
   * returns the supported meta field as array
   * 
   * @return the meta array, NonNull
   */
  protected String[] getSupportedMeta()
  {
    return new String[] { "metaartist", "metacopyright", "metacomment", "metatitle" };
  }

  /**
   * indicates whether the output size has to be fixed to fit the codec's requirements.
   * 
   * @return true, if the size fix is required
   */
  public abstract boolean isSizeFixRequired();

  public void setQuality(final int quality)
  {
    // Out-of-range values are clamped, so quality is always in 1..100.
    this.quality = MathTools.clamp(quality, 1, 100);
  }

  /**
   * Supports meta.
   * 
   * @param metaName
   *          the meta to search for
   * @return true, if the codec is support putting this meta into the output
   */
  public boolean supportsMeta(final String metaName)
  {
    // Names use the "meta" prefixed form, e.g. "metatitle".
    return ArrayTools.contains(getSupportedMeta(), metaName);
  }
}
