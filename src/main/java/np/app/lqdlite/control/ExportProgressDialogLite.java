/*
 * Adds two hyperlinks to the export progress dialog: one opens the folder of the written file, the
 * other opens the file itself. They are shown only after a successful export for which a written
 * file is found. The file is found by scanning the dialog's jobs and asking each job's output
 * settings for a file written under one of its codec extensions. Each link gets an OpenUrlHandler
 * holding a file URI.
 */
package np.app.lqdlite.control;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;

import np.app.fixflick.control.ExportProgressDialog;

import org.op.tools.fx.FxBrowser;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;

/**
 * Export dialog of the lite editions: after a successful export it links to the folder and to the
 * written file.
 */
public class ExportProgressDialogLite extends ExportProgressDialog {

  @FXML
  public Hyperlink fxHyFolder;
  @FXML
  public Hyperlink fxHyPlay;

  @Override
  protected void showResult() {
    super.showResult();
    final String file = getWrittenFile();
    if (success && file != null) {
      // getAbsoluteFile comes before getParentFile so that a bare relative name like "out.mp4"
      // still yields its folder rather than null.
      fxHyFolder.addEventHandler(ActionEvent.ACTION,
          new OpenUrlHandler(new File(file).getAbsoluteFile().getParentFile().toURI().toString()));
      fxHyPlay.addEventHandler(ActionEvent.ACTION, new OpenUrlHandler(new File(file).toURI().toString()));
      fxHyFolder.setVisible(true);
      fxHyPlay.setVisible(true);
    }
  }

  /**
   * @return the file the last job wrote, or null
   */
  private String getWrittenFile() {
    // Jobs are scanned from last to first, so the latest job wins. Within a job, the first codec
    // whose extension has a written file decides, so a job with several codecs yields one file.
    for (int i = jobs.size() - 1; i >= 0; i--) {
      final OutputSettings os = jobs.get(i).getOutputSettings();
      for (final OutputCodec oc : os.getOutCodecs()) {
        final String f = os.getWrittenOutputFile(oc.getFileExtension());
        if (f != null) {
          return f;
        }
      }
    }
    return null;
  }

  private static final class OpenUrlHandler implements EventHandler<Event> {
    private String url;

    public final void handle(Event event)
    {
      FxBrowser.navigate(this.url);
    }

    OpenUrlHandler(String url)
    {
      this.url = url;
    }
  }
}
