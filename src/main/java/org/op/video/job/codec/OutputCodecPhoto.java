package org.op.video.job.codec;

import java.io.File;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;

/**
 * base class for writing photos
 */
public abstract class OutputCodecPhoto extends OutputCodec
{
  /**
   * write one frame to a disk file using the codecs corresponding method
   * 
   * @param job
   *          the current job
   * @param userImage
   *          the user image
   * @param outFile
   *          the out file
   */
  public abstract void doWrite(Job job, final Mat userImage, final String outFile);

  @Override
  public long getExpectedOutSize(final OutputSettings settings)
  {
    // we cannot say anything about the size for photos
    return 0;
  }

  @Override
  public boolean isSizeFixRequired()
  {
    return false;
  }

  /**
   * write an image
   * 
   * @param imgProc
   *          the image processor
   * @param deleteOriginal
   *          indicates whether an existing output file may be replaced instead of writing to a unique file name
   */
  public void write(final Image2Process imgProc, final boolean deleteOriginal)
  {
    // write a Frame/Image
    Mat image = imgProc.getMat();
    // Double negation: an empty image is swapped for a clone of the error image so something is
    // always written.
    if (!CvTools.isEmpty(image) == false)
      image = CvTools.clone(CvTools.IMGPROCERR);

    final Job job = imgProc.getJob();
    final OutputSettings os = job.getOutputSettings();

    final String uniqueOutFile = os.getOutputFile(true);
    String outFile = uniqueOutFile;
    // Overwriting is only tried when the plain output name differs from the input file; if
    // deleting fails, the unique name is used instead.
    if (deleteOriginal && os.getOutputFile(false)
        .equals(job.getInputFile()
            .getReadFileName()) == false)
    {
      outFile = os.getOutputFile(false);
      new File(outFile).delete();
      if (new File(outFile).exists())
        outFile = uniqueOutFile;
    }
    // Records the file actually chosen so later steps know where the image went.
    os.setWrittenOutputFile(os.getOutCodec()
        .getFileExtension(), outFile);

    final String parentDir = FileTools.getPath(outFile);
    // Creates the target directory first, as the image writer does not.
    new File(parentDir).mkdirs();

    // Resizes when asked, or when the image size differs from a valid target size; the fitted size
    // keeps the aspect ratio.
    if (os.isResize() || !image.size()
        .equals(os.getOutSize()) && os.getOutSize().width >= 1 && os.getOutSize().height >= 1)
    {
      final Size outSize = os.getOutSize();
      final Mat resizedImage = CvTools.resize(image, CvTools.fitIn(image.width(), image.height(), outSize.width,
          outSize.height));
      // The source is released after resizing, and the resized image replaces it.
      CvTools.release(image);
      image = resizedImage;
    }
    doWrite(job, image, outFile);

    JavaApplication.log("finished image export");
    // counter of exported images
    AppOptionsStore.getInstance()
        .incrementIntOption(59, 1);
  }

  /**
   * write frames a disk file using codecs corresponding method
   * 
   * 
   * @param userImage
   *          the userImage
   * @param outFile
   *          the full targetfile path
   * @param param
   *          additional write parameter, may be null
   */
  protected void writeFile(final Mat userImage, final String outFile, final MatOfInt param)
  {
    // At most two attempts, with a 500 ms pause after each failed one; a missing file after the
    // last try is only logged.
    int retryCount = 2;

    do
    {
      if (param != null)
        CvTools.imwrite(outFile, userImage, param);
      else
        CvTools.imwrite(outFile, userImage);

      retryCount--;
      if (new File(outFile).exists() == false)
      {
        JavaApplication.log("File not written: " + outFile);
        if (retryCount > 0)
          JavaApplication.log("-> repeating");
        else
          JavaApplication.log("-> giving up");

        ThreadTools.sleep(500);
      }
      else
        break;

    } while (retryCount > 0);
  }
}
