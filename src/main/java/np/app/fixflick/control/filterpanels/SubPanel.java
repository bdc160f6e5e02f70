package np.app.fixflick.control.filterpanels;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.TitledPane;

import np.app.fixflick.control.FiltersPanelBase;

import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;

/**
 * Base of the collapsible panels stacked in a FiltersPanelBase: an FXML controller whose root is
 * the TitledPane fxTpRoot. UI edits run through runs.callbackUi, which writes them to the job and
 * refreshes the preview; updateUi does the reverse.
 */
public abstract class SubPanel
{
  /**
   * The callbacks a panel hands to its controls.
   */
  public class Runs
  {
    /** Pushes the UI values into the job and refreshes the preview; ignored while the UI is being filled. */
    public final Runnable callbackUi = () ->
    {
      if( !isAdjusting && jobModel != null && jobParts != null )
      {
        handleUiChangeEvent();
      }
    };
  }


// Abstract methods

  protected abstract Control[] getFilterControls();
  protected abstract String getTpUiBindId();
  protected abstract void initControls();
  protected abstract void updateJobFromUi();
  protected abstract void updateUiFromJob();


// Hooks for panels with an enabled flag (the output panels have none)

  /**
   * The job's enabled flag of this panel, or null when the panel has none.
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
    parent.getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
  }

  /**
   * A UI edit: writes the enabled flag and the values to the job, then re-enables the controls and
   * refreshes the preview. Panels outside a FiltersPanelBase (player overlays) have no enabled
   * flag to write.
   */
  protected void handleUiChangeEvent()
  {
    if( parent != null )
    {
      enableFilter();
    }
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
    StandardEventsListener.initStandardEvents( getFilterControls(), runs.callbackUi );
  }

  @FXML
  public void initialize()
  {
    initControls();
    initListeners();
    bindUi();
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
    unbindModel();
    this.jobModel = job;
    this.jobParts = parts;
    if( job != null )
    {
      boundEnabled = getEnabledBooleanProperty( job );
      if( boundEnabled != null )
      {
        boundEnabled.addListener( enabledListener );
      }
    }
  }

  /**
   * Fills the controls from the job without writing back; panels without a model are left as they
   * are.
   */
  public void updateUi()
  {
    if( jobModel == null || jobParts == null )
    {
      return;
    }
    boolean wasAdjusting = isAdjusting;
    try
    {
      isAdjusting = true;
      setRootCheckBox();
      updateUiFromJob();
      enableControls();
      setSelectedStyle();
    }
    finally
    {
      isAdjusting = wasAdjusting;
    }
  }

  /**
   * Detaches the panel from its job and its TitledPane from the shared expanded state.
   */
  public void unbind()
  {
    unbindModel();
    if( fxTpRoot != null && getTpUiBindId() != null )
    {
      fxTpRoot.expandedProperty().unbindBidirectional( expandedState( getTpUiBindId() ) );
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

  /**
   * Panels of the same id (in every filters panel) open and close together.
   */
  private void bindUi()
  {
    if( fxTpRoot != null && getTpUiBindId() != null )
    {
      BooleanProperty state = expandedState( getTpUiBindId() );
      state.set( fxTpRoot.isExpanded() || state.get() );
      fxTpRoot.expandedProperty().bindBidirectional( state );
    }
  }

  private static BooleanProperty expandedState( String id )
  {
    return( EXPANDED.computeIfAbsent( id, k -> new SimpleBooleanProperty( false ) ) );
  }

  /**
   * The enabled flag changed in the model (another panel, a mode, a job binder): show it.
   */
  private void updateEnabledUi()
  {
    if( jobModel == null || jobParts == null )
    {
      return;
    }
    boolean wasAdjusting = isAdjusting;
    try
    {
      isAdjusting = true;
      setRootCheckBox();
      enableControls();
      setSelectedStyle();
    }
    finally
    {
      isAdjusting = wasAdjusting;
    }
  }

  private final NpPropertyListener enabledListener = new NpPropertyListener()
  {
    @Override
    public void invoke( NpProperty p, Object newValue )
    {
      if( Platform.isFxApplicationThread() )
      {
        updateEnabledUi();
      }
      else
      {
        Platform.runLater( () -> updateEnabledUi() );
      }
    }
  };


// Data members
  @FXML public TitledPane fxTpRoot;
  protected FiltersPanelBase parent = null;
  protected Job jobModel = null;
  protected JobParts jobParts = null;
  protected final Runs runs = new Runs();
  /** True while the UI is filled from the job, so control listeners don't write back. */
  protected boolean isAdjusting = false;
  private NpPropertyBoolean boundEnabled = null;

  private static final Map<String, BooleanProperty> EXPANDED = new HashMap<>();
  private static final PseudoClass SELECTED = PseudoClass.getPseudoClass( "selected" );
}
