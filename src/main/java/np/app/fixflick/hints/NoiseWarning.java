/*
 * Shows an information dialog about noise removal, at most once, for a job whose input is not an
 * image; option 54 records that it was shown.
 */
package np.app.fixflick.hints;

import javafx.application.Platform;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;
import org.op.video.job.Job;

@Deprecated
public class NoiseWarning
{
  public static void showNoiseWarning(Job job)
  {
    if (!job.getInputFile().isImage() && !AppOptionsStore.getInstance().getOptionBool(54))
    {
      // The option is set before the dialog is queued, so later calls skip it even before it
      // appears; runLater puts the dialog on the JavaFX thread.
      AppOptionsStore.getInstance().setOption(54, true);
      Platform.runLater(new Runnable()
      {
        @Override
        public void run()
        {
          FxDialogs.info(FxApp.getApp().getMainStage(), JavaApplication.getLabel("remnoise"), JavaApplication.getLabel("noisehint"));
        }

      });

    }
  }
}
