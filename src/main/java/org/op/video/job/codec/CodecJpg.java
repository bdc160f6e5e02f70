/*
 * Writes a single image as JPEG through OpenCV, using the codec quality (clamped to 1..100,
 * default 75) as the encoder quality. It then copies EXIF data from the job's input file into the
 * new file. When output metadata is enabled and holds data, it also writes IPTC fields.
 */
package org.op.video.job.codec;

import java.io.File;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.meta.FileIptcWriter;
import org.op.video.meta.SanselanWriter;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;

public class CodecJpg extends OutputCodecPhoto
{
  /** The Constant OUT_FORMAT_JPG. */
  public static final String OUT_FORMAT_JPG = "JPG";

  /** The metadata writer. */
  private SanselanWriter sanselanWriter = new SanselanWriter();

  /** The photo version copies exif data from the input */
  boolean copyExif = true;

  /**
   * Instantiates a new codec jpg
   */
  public CodecJpg()
  {
    super();
  }

  @Override
  public boolean canChooseQuality()
  {
    return true;
  }

  @Override
  public void doWrite(final Job job, final Mat image, String outFile)
  {
    // jpeg quality parameter, as a key/value pair
    MatOfInt parameters = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, getQuality());

    // The image is written before the try block because the EXIF copy and the IPTC writer both
    // take the finished output file as their target.
    writeFile(image, outFile, parameters);
    // Failures in the metadata steps are only logged, so the JPEG written above stays on disk
    // without the missing metadata.
    try
    {
      File inFile = new File(job.getInputFile()
          .getReadFileName());
      File outputFile = new File(outFile);
      if (copyExif)
        sanselanWriter.copyExifMetadata(inFile, outputFile, true);

      OutputMeta meta = job.getOutputSettings()
          .getMeta();
      // IPTC fields need both the enabled flag and actual data, while the EXIF copy above depends
      // only on copyExif, which starts true and is not changed in this class.
      if (meta.isEnabled() && meta.hasData())
      {
        FileIptcWriter pngWriter = new FileIptcWriter();
        pngWriter.saveIptcMeta(outputFile, meta);
      }
    }
    catch (Exception e)
    {
      JavaApplication.log(e);
    }
    finally
    {
      // The native parameter matrix is released whether or not the metadata steps succeed.
      CvTools.release(parameters);
    }
  }

  @Override
  public String getDisplayName()
  {
    return OUT_FORMAT_JPG;
  }

  @Override
  public String getFileExtension()
  {
    return "jpg";
  }
}
