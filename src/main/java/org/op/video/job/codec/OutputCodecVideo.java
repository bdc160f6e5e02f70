package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * base class for video codecs
 */
public abstract class OutputCodecVideo extends OutputCodec
{
  /** The Constant HDRES. */
  public static final int HDRES = 1920 * 1080; // 1920x1080

  /**
   * Gets the expected avg. bitrate per second
   * 
   * @param width
   *          The number of pixels at width
   * @param height
   *          The number of pixels at height
   * @param fps
   *          The number of frames per second
   * @return avgerage bitrate
   */
  protected abstract int getBitratePerSecond(int width, int height, float fps);

  /**
   * Gets the frame encoder for this codec.
   * 
   * @return the frame encoder or null
   */
  public abstract IFrameEncoder getFrameEncoder();

  /*
   * call this to ask for the video bitrate option.
   * 
   * @return expected bitrate in kbit/s
   */
  public abstract int getOutputBitratePerSecond(Job job);

  /**
   * Checks if audio is supported. This is sufficient to remove audio and stop further processing
   * 
   * @return true, if is audio supported
   */
  public boolean isAudioSupported()
  {
    // Codecs without audio override this, which lets the caller drop audio entirely.
    return true; // true for normal video codecs default overridden by
    // some
  }

  /**
   * Checks if audio copy is supported with the current codec. If audio has same codec no problem, if audio codec is not
   * the same, the audio can only be copied (+cut segments) if the audio is decodable by avconv
   * 
   * @return true, if audio copy is supported for other source audio codecs
   */
  public abstract boolean isNonDecodableAudioCopySupported();

  public boolean isOutputAsIndividualFrames()
  {
    return false;
  }

  @Override
  public boolean isSizeFixRequired()
  {
    return true;
  }

  /**
   * Set avconv options for the specified audio codec.
   * 
   * @param ffmpeg
   *          the avconv command line
   * @param job
   *          the file edit job
   */
  public abstract void putAudioParams(FfMpegExecutor ffmpeg, Job job);

  /**
   * Put a meta in the given ffmpeg command line
   * 
   * @param ffmpeg
   *          the command line executor
   * @param what
   *          the item to set
   * @param value
   *          the value to set
   */
  protected void putMeta(final FfMpegExecutor ffmpeg, final String what, final String value)
  {
    // Empty values and the literal text "null" are skipped so no blank metadata is written.
    if (value != null && value.length() > 0 && value.equalsIgnoreCase("null") == false)
    {
      ffmpeg.addArgument("-metadata");
      ffmpeg.addArgument(what + "=" + value);
    }
  }

  /**
   * Put video meta for the given container format.
   * 
   * @param ffmpeg
   *          the command line executor
   * @param job
   *          the file edit job
   */
  public void putMetaParams(final FfMpegExecutor ffmpeg, final Job job)
  {
    final OutputMeta meta = job.getOutputSettings()
        .getMeta();
    // All four fields are written only when metadata output is enabled; each empty field is
    // skipped.
    if (meta.isEnabled())
    {
      putMeta(ffmpeg, "title", meta.getTitle());
      putMeta(ffmpeg, "artist", meta.getArtist());
      putMeta(ffmpeg, "copyright", meta.getCopyright());
      putMeta(ffmpeg, "comment", meta.getComment());
    }
  }

  /**
   * Set avconv options for the codec to write(re-encode) frames for this codec.
   * 
   * @param ffmpeg
   *          the avconv command line
   * @param job
   *          the processor
   */
  public abstract void putVideoParams(FfMpegExecutor ffmpeg, Job job);
}
