/*
 * Effect filter panel: an EffectsGrid lets the user pick an effect and a blend mode, and a slider
 * sets the effect's opacity, all stored in a JobPartEffect. The grid is created when the panel
 * object is constructed and is filled for a job in setModel, before the superclass refreshes the
 * UI. Selection changes in the grid go through runs.callbackUi like other UI changes.
 * updateJobFromUi then copies the grid and slider values into the job part.
 */
package np.app.fixflick.control.filterpanels;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.control.EffectsGrid;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartEffect;
import org.op.video.job.jobparts.JobParts;

public class FilterPanelEffect extends FilterPanelBase
{
// Implemented abstract

  @Override
  public JobPartEffect getJobPart() { return( jobParts.getEffect() ); }

  @Override
  protected Control[] getFilterControls()
  {
    // Only the opacity slider is listed; grid selections reach the callback through the listeners
    // in initControls.
    return( new Control[] {
      opacitySlider.fxSlider,
    } );
  }

  protected EffectsGrid createEffectsGrid()
  {
    // Protected so a subclass can supply a differently configured grid; it is called from the
    // field initializer of effectsGrid.
    return( new EffectsGrid( null, -1, 3 ) );
  }

  @Override
  protected void initControls()
  {
    // Opacity runs from 0 to 1 and resets to full opacity, 1.0, on double click.
    opacitySlider = SliderWithTextField.create( 0.01, 0.01, 0.0, 1.0, 1.0, 0, true, false, false, 2 );
    opacitySlider.setDoubleClickDefaultValue( 1.0 );
    opacitySlider.setTextOffsetValue( 0.0 );
    fxHbEffectStrength.getChildren().add( opacitySlider.fxRoot );
    HBox.setHgrow( opacitySlider.fxRoot, Priority.ALWAYS );

    ChangeListener effectChangeListener = new ChangeListener()
    {
      @Override
      public void changed( ObservableValue value, Object oldValue, Object newValue )
      {
        // Changes to both the effect and the blend mode trigger the same UI callback as the other
        // panel controls.
        runs.callbackUi.run();
      }
    };

    effectsGrid.selectedEffectProperty().addListener( effectChangeListener );
    effectsGrid.selectedBlendModeProperty().addListener( effectChangeListener );
  }

  @Override
  public void setModel( Job job, JobParts fixParts )
  {
    // Images lose the update-effects button; the null check must come first because getInputFile
    // is called on the job.
    if( job != null && job.getInputFile().isImage() )
    {
      // Remove update effects button for images
      FxTools.removeControlFromParent( fxBtnUpdateEffects );
    }

    if( job != null )
    {
      // The grid and the blend choice box are filled before super.setModel, so its closing
      // updateUi runs against a populated grid.
      effectsGrid.createEffectsGrid( job, fxApContainerEffects );
      effectsGrid.initBlendChoiceBox( fxCbBlendMode );
    }

    super.setModel( job, fixParts );
  }

  @FXML // public
  public void fxHandleBtnUpdateEffects()
  {
    try
    {
      // Renders the grid's previews from the frame the player currently shows; failures are
      // logged.
      effectsGrid.updatePreview( jobModel, getEditor().getPlayer().getCurrentImage().getMat() );
    }
    catch( Exception e )
    {
      JavaApplication.log( e );
    }
  }

  @Override
  protected void updateJobFromUi()
  {
    String effectName = effectsGrid.selectedEffectProperty().get();

    // Without a cut section, the job's top-level effect part also gets the effect name and
    // opacity, but not the blend mode.
    if( parent.getCutSection() == null )
    {
      // Standalone fix (processing or preview)
      JobPartEffect eft = jobModel.getJobParts().getEffect();
      eft.setEffectName( effectName );
      eft.setOpacity( opacitySlider.fxSlider.getValue() );
    }

    JobPartEffect jx = getJobPart();
    jx.setEffectName( effectName );
    jx.setBlendMode( effectsGrid.selectedBlendModeProperty().get() );
    jx.setOpacity( opacitySlider.fxSlider.getValue() );
  }

  @Override
  protected void updateUiFromJob()
  {
    JobPartEffect jx = getJobPart();
    effectsGrid.select( jx.getEffectName() );
    // The blend mode is set directly on the grid's selectedBlendMode field.
    effectsGrid.selectedBlendMode.set( jx.getBlendMode() );
    opacitySlider.fxSlider.setValue( jx.getOpacity() );
  }

  @Override
  public NpPropertyBoolean getEnabledBooleanProperty( Job job ) { return( job.getJobParts().getEffect().enabledProperty() ); }

  @Override
  protected String getTpUiBindId()
  {
    return( "FiltersPanel.fxTpEffect" );
  }

  // No own enable/disable code, disabling is done from SubPanel root enable state
  @Override
  public void enableSubControls() { }

  public EffectsGrid getEffectsGrid() { return( effectsGrid ); }

// Data members
  @FXML public ScrollPane fxScrollEffects;
  @FXML public AnchorPane fxApContainerEffects;
  @FXML public ChoiceBox<String> fxCbBlendMode;
  @FXML public HBox fxHbEffectStrength;
  @FXML public Button fxBtnUpdateEffects;
  private SliderWithTextField opacitySlider;
  private EffectsGrid effectsGrid = createEffectsGrid();

}
