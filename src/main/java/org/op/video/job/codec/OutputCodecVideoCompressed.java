package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.job.OutputSettings;

/**
 * base class of the compressed video codecs: the bitrate is the codec's rate for HD at 30 fps,
 * scaled by the output pixels and frame rate.
 */
public abstract class OutputCodecVideoCompressed extends OutputCodecVideo
{
  public OutputCodecVideoCompressed()
  {
    super();
  }

  /**
   * @return the bitrate in kbit/s for 1920x1080 at 30 fps
   */
  protected abstract double getBitrateHd30Fps();

  @Override
  protected int getBitratePerSecond(final int width, final int height, final float fps)
  {
    // Linear in pixels and frames: half the HD pixels at 60 fps gives the HD 30 fps rate. The
    // result is truncated to int.
    return (int) (getBitrateHd30Fps() * ((double) width * height / HDRES) * (fps / 30.0));
  }

  @Override
  public long getExpectedOutSize(final OutputSettings settings)
  {
    final Job job = settings.getJob();
    // Seconds as a double, so sub-second durations still count toward the size.
    final double seconds = job.getDurationMs(true, true) / 1000.0;
    // kbit/s * s / 8 = KB
    return (long) (getOutputBitratePerSecond(job) * seconds / 8.0);
  }

  @Override
  public IFrameEncoder getFrameEncoder()
  {
    // raw frames are piped
    return null;
  }

  @Override
  public int getOutputBitratePerSecond(final Job job)
  {
    final OutputSettings settings = job.getOutputSettings();
    // as the uncompressed codec: the input rate, or the output rate when the speed changes
    float fps = (float) job.getFps();
    // Without a speed change the output keeps the input frame rate, so the input fps is used even
    // if an output fps is set.
    if (job.getJobParts().getSpeed().isEnabled() || job.getCutSections().isChangeSpeedForAnyEnabledSection())
      fps = (float) settings.getOutFps();
    return getBitratePerSecond(settings.getOutWidth(), settings.getOutHeight(), fps);
  }
}
