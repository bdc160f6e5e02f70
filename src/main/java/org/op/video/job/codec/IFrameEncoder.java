package org.op.video.job.codec;

import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Mat;

/**
 * Encodes the processed frames that are piped into the ffmpeg encoder, for codecs that don't take
 * raw frames.
 */
public interface IFrameEncoder
{
  /**
   * Put the ffmpeg input options that describe the piped frames (before "-i -").
   * 
   * @param ffmpeg
   *          the command line
   */
  void putInputParams(FfMpegExecutor ffmpeg);

  /**
   * Encode one frame.
   * 
   * @param frame
   *          the frame (BGR)
   * @return the bytes written to the pipe
   */
  byte[] encode(Mat frame);
}
