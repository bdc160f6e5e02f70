package np.app.fixflick.control.filterpanels;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.op.video.job.Job;

/**
 * Draws the job's analysed brightness histogram as an image of vertical bars, one column per
 * bin, scaled to the fullest bin.
 */
public class HistogramCreator
{
  private static final int HEIGHT = 50;

  /**
   * @return the histogram image, or null when the job has no histogram yet (not analysed)
   */
  public Image createHistogramImage( Job job )
  {
    long[] hist = ( job == null || job.getAnalysisData() == null ) ? null : job.getAnalysisData().getHistogramHist();
    if( hist == null || hist.length == 0 )
    {
      return( null );
    }

    // The maximum starts at 1, so an all-zero histogram draws no bars and never divides by zero.
    long max = 1;
    for( long v : hist )
    {
      max = Math.max( max, v );
    }

    WritableImage img = new WritableImage( hist.length, HEIGHT );
    PixelWriter pw = img.getPixelWriter();
    Color bar = Color.gray( 0.55 );
    for( int x = 0; x < hist.length; x++ )
    {
      // Bar height is scaled to the fullest bin: 250 of a maximum of 1000 gives round(12.5) = 13
      // px.
      int h = (int) Math.round( (double) hist[x] / max * HEIGHT );
      for( int y = 0; y < HEIGHT; y++ )
      {
        // Bars rise from the bottom row. A bin of 0 leaves its whole column transparent.
        pw.setColor( x, y, y >= HEIGHT - h ? bar : Color.TRANSPARENT );
      }
    }
    return( img );
  }
}
