package np.app.lqdlite.control;

import javafx.fxml.FXML;

import np.app.fixflick.control.JobsView;

/**
 * The merge list: one draggable row per job, in the order they are joined.
 */
public class JobsViewMerge extends JobsView {

  /**
   * Null until setRootPane is called.
   */
  private RootPaneMerge rootPane;

  public RootPaneMerge getRootPane() {
    return rootPane;
  }

  @FXML
  public void initialize() {
    // Each cell is given this view, so it can reach the root pane through getRootPane.
    fxListJobs.setCellFactory(lv -> new ListCellJobsViewMerge(this));
  }

  public void setRootPane(final RootPaneMerge rootPane) {
    this.rootPane = rootPane;
  }
}
