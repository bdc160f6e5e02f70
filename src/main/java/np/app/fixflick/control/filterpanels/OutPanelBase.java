package np.app.fixflick.control.filterpanels;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

/**
 * Base for the output panels (export settings, preview clip). They have no filter enabled flag,
 * so SubPanel's defaults keep them always active; they write to the job's output settings.
 */
public abstract class OutPanelBase extends SubPanel
{
// Factory methods
  public static OutPanelBase create( String fxml )
  {
    // Any other controller class makes the cast below throw a ClassCastException.
    FxRootControl rc = FxTools.load( fxml );
    // The FXML controller must be an OutPanelBase subclass.
    return( (OutPanelBase) rc.controller );
  }
}
