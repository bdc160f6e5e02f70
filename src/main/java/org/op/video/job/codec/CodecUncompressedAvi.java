/*
 * Describes uncompressed AVI output: ffmpeg stores the piped frames as raw bgr24 video and the
 * audio as 32-bit PCM, and no frame encoder is supplied. Size and bitrate come from pixel counts
 * rather than a quality setting. Bitrate uses the output width, height and frame rate. The size
 * estimate uses the source size, or the fitted resize size, together with the effective frame rate
 * and the job duration.
 */
package org.op.video.job.codec;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Size;

public class CodecUncompressedAvi extends OutputCodecVideo
{
  public static final String OUT_FORMAT_AVI = "AVI (" + JavaApplication.getLabel("cquncomp") + ")";

  private final IFrameEncoder frameEncoder = null; // raw frames are piped

  public CodecUncompressedAvi()
  {
    super();
  }

  @Override
  public boolean canChooseQuality()
  {
    return false;
  }

  @Override
  public int getBitratePerSecond(final int width, final int height, final float fps)
  {
    // Three bytes per pixel, halved: a 1920x1080 frame at 30 fps gives 6220800*30/2 = 93312000.
    final float nrBytesIn16bitFrame = width * height * 3;
    final float outputBytesPerSec = nrBytesIn16bitFrame * fps / 2.0f; // 16bit
    return (int) outputBytesPerSec;
  }

  @Override
  public String getDisplayName()
  {
    return OUT_FORMAT_AVI;
  }

  @Override
  public long getExpectedOutSize(final OutputSettings settings)
  {
    final Job job = settings.getJob();
    int px = (int) job.getOriginalSize().width;
    int py = (int) job.getOriginalSize().height;

    // With resize on, the source is fitted into the codec-fixed output size, so the estimate uses
    // the fitted dimensions rather than the target box.
    if (settings.isResize())
    {
      final Size s = settings.getOutSizeFixedForCodec();
      final Size resize = CvTools.fitIn(job.getOriginalSize().width, job.getOriginalSize().height, s.width, s.height);
      px = (int) resize.width;
      py = (int) resize.height;
    }

    final double fps = settings.getEffectiveOutFps();
    // Frame count is the duration in seconds times the effective fps, truncated: 10000 ms at 25
    // fps gives 250 frames.
    final int frameCount = (int) (job.getDurationMs(true, true) / 1000.0 * fps);
    // calculate in bytes
    long bytes = (long) frameCount * px * py * 3L;
    bytes /= 2L; // avi yields half of the maximum (16 bit)
    bytes /= 1024; // convert to kb
    return bytes;
  }

  @Override
  public String getFileExtension()
  {
    return "avi";
  }

  @Override
  public IFrameEncoder getFrameEncoder()
  {
    return frameEncoder;
  }

  @Override
  public int getOutputBitratePerSecond(final Job job)
  {
    final OutputSettings settings = job.getOutputSettings();
    float fps = (float) job.getFps();
    // The job's fps applies unless a speed change is enabled globally or in any cut section, in
    // which case the configured output fps is used instead.
    if (job.getJobParts()
        .getSpeed()
        .isEnabled() || job.getCutSections()
            .isChangeSpeedForAnyEnabledSection())
      fps = (float) job.getOutputSettings()
          .getOutFps();

    return getBitratePerSecond(settings.getOutWidth(), settings.getOutHeight(), fps);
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
    ffmpeg.addArgument("pcm_s32le"); // uncompressed audio
  }

  @Override
  public void putVideoParams(final FfMpegExecutor ffmpeg, final Job job)
  {
    ffmpeg.addArgument("-c:v");
    ffmpeg.addArgument("rawvideo");
    // the piped BGR frames are kept as they are
    ffmpeg.addArgument("-pix_fmt");
    ffmpeg.addArgument("bgr24");
  }
}
