/*
 * Panel for the basic color filter, with exposure, saturation, temperature and tint sliders bound
 * to a JobPartColor. initSliders builds the four slider-with-text controls into their FXML boxes.
 * updateJobFromUi and updateUiFromJob copy values between the sliders and the job part, one in
 * each direction. Two buttons act on white balance directly: a picker popover that is given the
 * job part, and a reset to zero; both then reload the sliders and re-render the current frame.
 * createHistogram and setColorLevelsValuesAuto do nothing here, so FilterPanelColor can override
 * them.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.WhiteBalancePickPopup;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColor;

public class FilterPanelBasicColor extends FilterPanelBase
{
  @Override
  public NpPropertyBoolean getEnabledBooleanProperty( Job job ) { return( job.getJobParts().getColor().enabledProperty() ); }

  @Override
  public JobPartColor getJobPart() { return( jobParts.getColor() ); }

  @Override
  protected Control[] getFilterControls()
  {
    return( new Control[] {
      sldtxtExposure.fxSlider,
      sldtxtSaturation.fxSlider,
      sldtxtTemp.fxSlider,
      sldtxtTint.fxSlider,
    } );
  }

  @Override
  protected void initControls()
  {
    initSliders();
  }

  protected void initSliders()
  {
    // On double click, saturation resets to 1.0, while exposure, temperature and tint reset to
    // 0.0.
    sldtxtSaturation = SliderWithTextField.create( 0.01, 0.01, 0, 2.0, 1.0, 0, true, false, false, 2 );
    sldtxtSaturation.fxSlider.setId( "sldsaturation" );
    sldtxtSaturation.setDoubleClickDefaultValue( 1.0 );
    sldtxtSaturation.setTextOffsetValue( 0.0 );
    fxHbSaturation.getChildren().add( sldtxtSaturation.fxRoot );
    HBox.setHgrow( sldtxtSaturation.fxRoot, Priority.ALWAYS );

    sldtxtExposure = SliderWithTextField.create( 0.01, 0.01, -4, 4.0, 0.0, 0, true, false, false, 2 );
    sldtxtExposure.fxSlider.setId( "sldexposure" );
    sldtxtExposure.setDoubleClickDefaultValue( 0.0 );
    sldtxtExposure.setTextOffsetValue( 0.0 );
    fxHboxColorExposure.getChildren().add( sldtxtExposure.fxRoot );
    HBox.setHgrow( sldtxtExposure.fxRoot, Priority.ALWAYS );

    // Temperature and tint are read back with intVal in updateJobFromUi, unlike saturation
    // (dblVal) and exposure (the raw slider value).
    sldtxtTemp = SliderWithTextField.create( 1.0, 1.0, -50.0, 50.0, 0.0, 0, true, false, true, 0 );
    sldtxtTemp.fxSlider.setId( "sldtemp" );
    sldtxtTemp.setDoubleClickDefaultValue( 0.0 );
    sldtxtTemp.setTextOffsetValue( 0.0 );
    fxHbTemp.getChildren().add( sldtxtTemp.fxRoot );
    HBox.setHgrow( sldtxtTemp.fxRoot, Priority.ALWAYS );

    sldtxtTint = SliderWithTextField.create( 1.0, 1.0, -50.0, 50.0, 0.0, 0, true, false, true, 0 );
    sldtxtTint.fxSlider.setId( "sldtint" );
    sldtxtTint.setDoubleClickDefaultValue( 0.0 );
    sldtxtTint.setTextOffsetValue( 0.0 );
    fxHbTint.getChildren().add( sldtxtTint.fxRoot );
    HBox.setHgrow( sldtxtTint.fxRoot, Priority.ALWAYS );
  }

  /**
   * For Preview.
   */
  @FXML // public
  public void fxHandleBtnWbPicker()
  {
    try
    {
      // Other open popovers are closed first, so only the picker is shown.
      parent.closeOpenPops();

      final FxRootControl rcPickPop = FxTools.load( AppFace.get().getFxml( "WhiteBalancePickPopup" ) );
      final WhiteBalancePickPopup popup = (WhiteBalancePickPopup) rcPickPop.controller;
      // The popup gets its image data from the editor's player and is handed this panel's color
      // job part.
      popup.setImageDataProvider( parent.getEditor().getPlayer() );
      popup.setJobPart( getJobPart() );
      PopOverCreator creator = new PopOverCreator();
      // The hand cursor stays until the popover's close callback sets it back to the default.
      FxApp.getApp().setCursor( Cursor.HAND );

      creator.createPopOverFollowingMouse(
        (RootScene) FxApp.getApp().getMainStage().getScene(),
        (Node) rcPickPop.root,
        popup,
        () ->
        { FxApp.getApp().setCursor( Cursor.DEFAULT );
          popup.unsetImageDataProvider();
          PopOverCreator.closeAllPops();
          // The popup holds the job part and may have changed temp and tint in it, so the sliders
          // are reloaded from the job before the frame is re-rendered.
          updateUi();
          parent.getEditor().updateFilterCacheAndShowCurrentFrame();
        }
      );
    }
    catch( Exception e )
    { // ignore
    }
  }

  @FXML // public
  public void fxHandleBtnResetWb()
  {
    try
    {
      // Temp and tint are zeroed in the job first; updateUi then moves the sliders to match, and
      // the frame is re-rendered at once rather than through the delayed preview.
      getJobPart().setTemp( 0 );
      getJobPart().setTint( 0 );
      updateUi();
      parent.getEditor().updateFilterCacheAndShowCurrentFrame();
    }
    catch( Exception e )
    { // ignore
    }
  }

  @Override
  protected void updateJobFromUi()
  {
    JobPartColor jpc = getJobPart();
    jpc.setExposure( sldtxtExposure.fxSlider.getValue() );
    jpc.setSaturation( sldtxtSaturation.dblVal() );
    jpc.setTemp( sldtxtTemp.intVal() );
    jpc.setTint( sldtxtTint.intVal() );
  }

  @Override
  protected void updateUiFromJob()
  {
    // Sliders only
    JobPartColor jpc = getJobPart();

    sldtxtSaturation.set( jpc.getSaturation() );
    sldtxtTemp.set( jpc.getTemp() );
    sldtxtTint.set( jpc.getTint() );
    sldtxtExposure.set( jpc.getExposure() );
  }

  @Override
  protected String getTpUiBindId()
  {
    return( "FiltersPanel.fxTpColorBasic" );
  }

  // No own enable/disable code, disabling is done from SubPanel root enable state
  @Override
  public void enableSubControls() { }


// Data members
  protected SliderWithTextField sldtxtSaturation;
  protected SliderWithTextField sldtxtExposure;
  protected SliderWithTextField sldtxtTemp;
  protected SliderWithTextField sldtxtTint;
  @FXML public GridPane fxGridColor;
  @FXML public StackPane fxSpHist;
  @FXML public HBox fxHbTemp;
  @FXML public HBox fxHbTint;
  @FXML public HBox fxHboxColorExposure;
  @FXML public HBox fxHbSaturation;
  @FXML public CheckBox fxColorChkAuto;
  /**
   * Both are no-ops here; FilterPanelColor overrides them with the histogram and auto-levels
   * logic.
   */
  public void createHistogram() {}
  public void setColorLevelsValuesAuto() {}

}
