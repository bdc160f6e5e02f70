/*
 * Job row widget for the merge list with nudge handlers for the cut section's start and end
 * frames, each moving the bound by one and seeking the mini player.
 */
package np.app.lqdlite.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

import np.app.fixflick.control.ListWidgetJobsViewWithCutSection;

import org.op.tools.app.AppFace;
import org.op.video.job.Job;
import org.op.video.player.VideoPlayerC;

public class ListWidgetJobsViewMerge extends ListWidgetJobsViewWithCutSection {

  @FXML
  public Button fxBtnOutput;

  @FXML
  public void fxHandleHyFromNext() {
    // Start 10 becomes 11 and the player seeks frame 10; in the Prev handler start 10 becomes 9
    // and the player seeks frame 8, so both land one frame before the new start.
    final int from = cutSectModel.getStartFrame();
    cutSectModel.setStartFrame(from + 1);
    VideoPlayerC.getInstance().setUi(vPlayer);
    vPlayer.goToFrame(from, true);
  }

  @FXML
  public void fxHandleHyFromPrev() {
    final int from = cutSectModel.getStartFrame();
    cutSectModel.setStartFrame(from - 1);
    VideoPlayerC.getInstance().setUi(vPlayer);
    vPlayer.goToFrame(from - 2, true);
  }

  @FXML
  public void fxHandleHyTillNext() {
    // End frames follow the same pattern: the player seeks one frame below the new end.
    final int end = cutSectModel.getEndFrame();
    cutSectModel.setEndFrame(end + 1);
    VideoPlayerC.getInstance().setUi(vPlayer);
    vPlayer.goToFrame(end, true);
  }

  @FXML
  public void fxHandleHyTillPrev() {
    final int end = cutSectModel.getEndFrame();
    cutSectModel.setEndFrame(end - 1);
    VideoPlayerC.getInstance().setUi(vPlayer);
    vPlayer.goToFrame(end - 2, true);
  }

  @Override
  protected String getPlayerFxmlFile() {
    return AppFace.get().getFxml("VideoPlayerMiniV2");
  }

  @FXML
  public void initialize() {
    // Starts the widget with no job; cells pass their job later through showDetails.
    showDetails(null);
  }

  @Override
  protected void show() {
    if ((job != null) && (job != null)) {
      fxHyPath.setText(job.getInputFile().getFileName());
      updateThumbnail();
      initRangeSlider();
    } else {
      fxHyPath.setText("");
    }
  }

  @Override
  public void showDetails(final Job model) {
    super.showDetails(model);
    if ((model != null) && (model != null)) {
      initRangeSlider();
      updateCutSectUiFromModel();
    }
  }

  @Override
  protected void updateExpectedSizeUi() {
    ((JobsViewMerge) jobsView).getRootPane().updateExpectedSizeUi();
  }
}
