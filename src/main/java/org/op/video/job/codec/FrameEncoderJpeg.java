/*
 * Encodes each processed frame as a JPEG at quality 100 and adds the ffmpeg input options that
 * declare the piped stream as MJPEG images, so ffmpeg reads one JPEG after another from the pipe.
 */
package org.op.video.job.codec;

import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Pipes the frames as best quality JPEG images (image2pipe).
 */
public class FrameEncoderJpeg implements IFrameEncoder
{
  @Override
  public byte[] encode(final Mat frame)
  {
    final MatOfByte buf = new MatOfByte();
    final MatOfInt params = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 100);
    Imgcodecs.imencode(".jpg", frame, buf, params);
    final byte[] bytes = buf.toArray();
    // The bytes have already been copied into a Java array, so the native buffers can be released
    // here.
    buf.release();
    params.release();
    return bytes;
  }

  @Override
  public void putInputParams(final FfMpegExecutor ffmpeg)
  {
    ffmpeg.addArgument("-f");
    ffmpeg.addArgument("image2pipe");
    ffmpeg.addArgument("-c:v");
    ffmpeg.addArgument("mjpeg");
  }
}
