/*
 * Supplies a tutorial popover hint that points, arrow on the left, at the output button of the
 * widget for the first job in the jobs list, with its text from the label "tut_jwb_out".
 */
package np.app.fixflick.hints;

import java.util.HashMap;

import javafx.scene.Node;

import np.app.fixflick.control.JobsView;
import np.app.fixflick.control.ListWidgetJobsViewBasic;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;

public class HintWidgetBasicOutput extends FxAppHint
{
  private final JobsView jobsView;
  private final HashMap<Job, ListWidgetJobsViewBasic> widgets;

  public HintWidgetBasicOutput(JobsView jobsView, HashMap<Job, ListWidgetJobsViewBasic> widgets)
  {
    this.jobsView = jobsView;
    this.widgets = widgets;
  }

  @Override
  public PopOver.ArrowLocation getArrowLocation()
  {
    return PopOver.ArrowLocation.LEFT_CENTER;
  }

  @Override
  public Node getHintedNode()
  {
    // An empty job list or a job with no widget in the map throws here; any exception is swallowed
    // and null is returned.
    try
    {
      Job job = jobsView.fxListJobs.getItems().get(0);
      return widgets.get(job).fxBtnOutput;
    }
    catch (Exception e)
    {
    }

    return null;
  }

  @Override
  public String getText()
  {
    return JavaApplication.getLabel("tut_jwb_out");
  }

}
