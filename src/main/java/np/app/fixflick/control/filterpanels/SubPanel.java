package np.app.fixflick.control.filterpanels;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.TitledPane;

import np.app.fixflick.control.FiltersPanelBase;

import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;

/**
 * Base of the collapsible panels stacked in a FiltersPanelBase: an FXML controller whose root is
 * the TitledPane fxTpRoot. UI edits run through runs.callbackUi into the job and the preview;
 * updateUi fills the UI from the job.
 */
public abstract class SubPanel
{
  /**
   * Holds the one callback shared by every filter control. It is an inner class, so it reads the
   * panel's current state.
   */
  public class Runs
  {
    /** Ignored while the UI is being filled from the job. */
    public final Runnable callbackUi = () ->
    {
      // Without this check, changes fired while refreshUi writes into the controls, or before a
      // model is set, would be written back into the job as edits.
      if( !isAdjusting && jobModel != null && jobParts != null )
      {
        handleUiChangeEvent();
      }
    };
  }


// Abstract methods

  protected abstract Control[] getFilterControls();
  /**
   * Key of the shared expanded state: panels returning the same id open and close together.
   */
  protected abstract String getTpUiBindId();
  protected abstract void initControls();
  protected abstract void updateJobFromUi();
  protected abstract void updateUiFromJob();


// Hooks for panels with an enabled flag (the output panels have none)

  /**
   * The job's enabled flag of this panel, or null when it has none.
   */
  public NpPropertyBoolean getEnabledBooleanProperty( Job job ) { return( null ); }
  protected void setRootCheckBox() { }
  protected void enableRootFromChk() { }
  protected void enableFilter() { }
  protected boolean isPanelSelected() { return( true ); }

  protected void enableControls()
  {
    enableRootFromChk();
  }

  protected void updateEditorPreview()
  {
    // Needs a parent. A panel without one must override this, since handleUiChangeEvent still
    // calls it.
    parent.getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
  }

  /**
   * Panels outside a FiltersPanelBase (the player overlays) have no enabled flag to write.
   */
  protected void handleUiChangeEvent()
  {
    if( parent != null )
    {
      enableFilter();
    }
    // The job is written before the controls and the preview are refreshed from it.
    updateJobFromUi();
    enableControls();
    updateEditorPreview();
  }

  protected void setSelectedStyle()
  {
    if( fxTpRoot != null )
    {
      fxTpRoot.pseudoClassStateChanged( SELECTED, isPanelSelected() );
    }
  }

  protected void initListeners()
  {
    // Every filter control reports its changes through the same callback.
    StandardEventsListener.initStandardEvents( getFilterControls(), runs.callbackUi );
  }

  @FXML
  public void initialize()
  {
    initControls();
    initListeners();
    // Panels of the same id, in every filters panel, open and close together.
    if( fxTpRoot != null )
    {
      BooleanProperty state = expandedState();
      // bindBidirectional gives this pane the shared value, so a pane created expanded first opens
      // the shared state rather than being collapsed.
      state.set( state.get() || fxTpRoot.isExpanded() );
      fxTpRoot.expandedProperty().bindBidirectional( state );
    }
  }

  private BooleanProperty expandedState()
  {
    // Static and never emptied: an entry outlives its panels and is shared by all panels of that
    // id.
    return( EXPANDED.computeIfAbsent( getTpUiBindId(), k -> new SimpleBooleanProperty( false ) ) );
  }


// Model

  public void setParent( FiltersPanelBase parent )
  {
    this.parent = parent;
  }

  public Job getJobModel()
  {
    return( jobModel );
  }

  public void setModel( Job job, JobParts parts )
  {
    // Drops the listener on the previous job's flag, so a replaced job no longer refreshes this
    // panel.
    unbindModel();
    this.jobModel = job;
    this.jobParts = parts;
    // Panels without an enabled flag get null and no listener.
    boundEnabled = ( job == null ) ? null : getEnabledBooleanProperty( job );
    if( boundEnabled != null )
    {
      boundEnabled.addListener( enabledListener );
    }
  }

  public void updateUi()
  {
    refreshUi( true );
  }

  /**
   * Fills the controls from the job (all of them, or only the enabled state) without writing
   * back; panels without a model are left as they are.
   */
  private void refreshUi( boolean all )
  {
    if( jobModel == null || jobParts == null )
    {
      return;
    }
    // The flag is restored rather than cleared, so a nested call does not end an outer fill early.
    boolean wasAdjusting = isAdjusting;
    try
    {
      isAdjusting = true;
      setRootCheckBox();
      if( all )
      {
        updateUiFromJob();
      }
      enableControls();
      setSelectedStyle();
    }
    finally
    {
      isAdjusting = wasAdjusting;
    }
  }

  public void unbind()
  {
    unbindModel();
    if( fxTpRoot != null )
    {
      // Unbinds from the same shared property. The map entry stays for later panels of this id.
      fxTpRoot.expandedProperty().unbindBidirectional( expandedState() );
    }
  }

  private void unbindModel()
  {
    if( boundEnabled != null )
    {
      boundEnabled.removeListener( enabledListener );
      boundEnabled = null;
    }
  }

  /** The enabled flag changed in the model (a mode, a job binder, another panel): show it. */
  private final NpPropertyListener enabledListener = ( p, newValue ) -> refreshUi( false );


// Data members
  @FXML public TitledPane fxTpRoot;
  protected FiltersPanelBase parent = null;
  protected Job jobModel = null;
  protected JobParts jobParts = null;
  protected final Runs runs = new Runs();
  /**
   * True while refreshUi writes into the controls.
   */
  protected boolean isAdjusting = false;
  private NpPropertyBoolean boundEnabled = null;

  private static final Map<String, BooleanProperty> EXPANDED = new HashMap<>();
  private static final PseudoClass SELECTED = PseudoClass.getPseudoClass( "selected" );
}
