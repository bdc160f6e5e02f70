/*
 * Abstract base for the filter panels: a checkbox switches a filter on or off, and an AnchorPane
 * holds that filter's controls. The create factory loads an FXML file and returns its controller
 * as the panel. The enabled flag lives in one of two places, chosen by whether the parent has a
 * cut section: with none it is the job-level enabled property, otherwise it is the job part's own
 * flag. Subclasses supply that property, the job part and enableSubControls. setModel and
 * handleUiChangeEvent extend the SubPanel flow with a UI refresh and restyling.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

import np.app.fixflick.control.IEditor;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobParts;

public abstract class FilterPanelBase extends SubPanel
{
// Factory methods
  public static FilterPanelBase create( String fxml )
  {
    // The controller is cast to FilterPanelBase, so the FXML must name a subclass as its
    // controller or a ClassCastException is thrown.
    FxRootControl rc = FxTools.load( fxml );
    return( (FilterPanelBase) rc.controller );
  }


// Abstract methods

  abstract public NpPropertyBoolean getEnabledBooleanProperty( Job job );
  abstract public JobPart getJobPart();


// Base Overrides

  @Override
  public void setRootCheckBox()
  {
    // Copies the model's enabled state into the checkbox; enableFilter does the reverse.
    fxChkFix.setSelected( isFilterEnabled() );
  }

  @Override
  protected void updateEditorPreview()
  {
    getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
  }

  @Override
  public void handleUiChangeEvent()
  {
    super.handleUiChangeEvent();
    setSelectedStyle();
  }

  @Override
  public void setModel( Job job, JobParts fixParts )
  {
    super.setModel( job, fixParts );
    // The controls are refreshed right after the model is replaced, so they show the new job's
    // values.
    updateUi();
  }

  @Override
  protected void enableControls()
  {
    // Root state comes first: the whole AnchorPane follows the checkbox, and then subclasses may
    // adjust single controls.
    enableRootFromChk();
    enableSubControls();
  }

  abstract public void enableSubControls();

  @Override
  public void enableRootFromChk()
  {
    fxApRoot.setDisable( !fxChkFix.isSelected() );
  }

  @Override
  protected void enableFilter()
  {
    setFilterEnabled( fxChkFix.isSelected() );
  }

  public boolean isFilterEnabled()
  {
    // The branches here and in setFilterEnabled must pick the same flag, or the checkbox would
    // read one flag and write another.
    if( parent.getCutSection() == null )
    {
      // Standalone fix (processing or preview)
      return( getEnabledBooleanProperty( jobModel ).get() );
    }
    else
    {
      // Cut section filter
      return( getJobPart().isEnabled() );
    }
  }

  protected void setFilterEnabled( final boolean isEnabled )
  {
    if( parent.getCutSection() == null )
    {
      // Standalone fix (processing or preview)
      getEnabledBooleanProperty( jobModel ).set( isEnabled );
    }
    else
    {
      // Cut section filter
      getJobPart().setEnabled( isEnabled );
    }
  }

  @Override
  protected boolean isPanelSelected()
  {
    // False while the checkbox has not been injected yet, as well as when it is unticked.
    return( fxChkFix != null && fxChkFix.isSelected() );
  }

// Get/set

  public IEditor getEditor()
  {
    return( parent.getEditor() );
  }

  public CutSection getCutSection()
  {
    return( parent.getCutSection() );
  }

  @Override
  protected void initListeners()
  {
    super.initListeners();

    // Ticking the checkbox goes through the same runs.callbackUi callback as other UI changes.
    StandardEventsListener.initStandardEvents( new Control[] { fxChkFix }, runs.callbackUi );
  }


// Handlers

  @FXML // public
  public void fxHandleChkFix()
  {
    // Expands the titled pane when the filter is switched on and collapses it when switched off.
    fxTpRoot.setExpanded( fxChkFix.isSelected() );
  }

// Data members

// FXML Controls
  @FXML public Label fxLblFilterName;
  @FXML public Label fxLblFilterIcon;
  @FXML public CheckBox fxChkFix;
  @FXML public AnchorPane fxApRoot;
// Static data members
  public static String CSS_SELECTED_LBL = "";

}
