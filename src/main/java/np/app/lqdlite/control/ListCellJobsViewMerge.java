/*
 * List cell for the merge view that shows each job through one FXML-loaded widget and keeps a
 * class-wide map from job to the widget now showing it. updateItem keeps that map in step as cells
 * are reused, so getWidget and getAllWidgets reflect the cells in use.
 */
package np.app.lqdlite.control;

import java.util.Collection;
import java.util.HashMap;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import np.app.fixflick.control.ListWidgetJobsView;
import np.app.fixflick.view.ListCellJobsViewDraggable;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;

public class ListCellJobsViewMerge extends ListCellJobsViewDraggable {
  public static Collection<ListWidgetJobsView> getAllWidgets() {
    return ListCellJobsViewMerge.widgetsByJob.values();
  }

  public static ListWidgetJobsView getWidget(final Job job) {
    return ListCellJobsViewMerge.widgetsByJob.get(job);
  }

  private static HashMap<Job, ListWidgetJobsView> widgetsByJob = new HashMap<>();

  private Job job;
  private ListWidgetJobsViewMerge widget = null;

  private HBox root = new HBox();
  private JobsViewMerge jobsView;
  private double defaultOpacity;
  private double defaultPrefHeight;

  public ListCellJobsViewMerge(final JobsViewMerge jobsView) {
    this.jobsView = jobsView;
    final FxRootControl rt = FxTools.load(AppFace.get().getFxml("ListWidgetJobsViewMerge"));
    root = (HBox) rt.root;
    // Opacity and preferred height are saved here so updateItem can restore them each time the
    // cell is reused.
    defaultOpacity = root.getOpacity();
    defaultPrefHeight = root.getPrefHeight();
    widget = (ListWidgetJobsViewMerge) rt.controller;
    widget.setJobsView(this.jobsView);
    HBox.setHgrow(widget, Priority.ALWAYS);
    setGraphic(root);
  }

  @Override
  protected Pane getCellRoot() {
    return root;
  }

  @Override
  protected void updateItem(final Job job, final boolean empty) {
    // The two-argument remove drops the old entry only if it still maps to this cell's widget, so
    // another cell that now shows the same job keeps its entry.
    ListCellJobsViewMerge.widgetsByJob.remove(this.job, widget);
    super.updateItem(job, empty);
    setText(null);
    if (root != null) {
      root.setOpacity(defaultOpacity);
      root.setPrefHeight(defaultPrefHeight);
    }
    if (empty) {
      this.job = null;
      setGraphic(null);
    } else {
      this.job = job;
      setGraphic(root);
      widget.showDetails(this.job);
      if (this.job != null) {
        ListCellJobsViewMerge.widgetsByJob.put(this.job, widget);
      }
    }
  }
}
