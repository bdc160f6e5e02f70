/*
 * Full color filter panel, extending the basic color panel with shadow and highlight recovery,
 * shadow and highlight colors with their strengths, black and white points, vignette, and a
 * three-handle levels slider with a histogram image beneath it. initControls creates the color
 * pickers and all sliders and wires two listeners. One keeps the histogram width in step with the
 * levels slider; the other applies or resets the levels when the auto checkbox changes.
 * updateJobFromUi and updateUiFromJob let the superclass handle the four basic values and then
 * handle the rest. Each ends by trying to build the histogram and restyling the strength slider
 * tracks.
 */
package np.app.fixflick.control.filterpanels;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.ColorPickerWithCustom;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.TripleSliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.video.analyzer.MinMax;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.tools.FxCvTools;

public class FilterPanelColor extends FilterPanelBasicColor
{
// Implemented abstract

  @Override
  protected Control[] getFilterControls()
  {
    // Adds the auto checkbox, the levels slider, the pickers and the extra sliders to the four
    // basic slider controls.
    return( new Control[] {
      sldtxtExposure.fxSlider,
      fxColorChkAuto,
      levelsSlider.fxSlider,
      sldtxtSaturation.fxSlider,
      sldtxtTemp.fxSlider,
      shadowSlider.fxSlider,
      highlightSlider.fxSlider,
      shadowSatSlider.fxSlider,
      highlightSatSlider.fxSlider,
      sldtxtTint.fxSlider,
      highlightColorPicker.fxColorPicker,
      shadowColorPicker.fxColorPicker,
      whitePointSlider.fxSlider,
      blackPointSlider.fxSlider,
      vignetteSlider.fxSlider,
    } );
  }

  @Override
  protected void initControls()
  {
    // The pickers are built before initSliders, and all controls exist before the listeners below
    // attach to them.
    shadowColorPicker = ColorPickerWithCustom.create( fxHbCpShadow );
    highlightColorPicker = ColorPickerWithCustom.create( fxHbCpHighlight );
    initSliders();

    // Levels run from 0 to 1 with handles starting at 0, 0.5 and 1, the same neutral values
    // resetColorLevels writes.
    levelsSlider = TripleSliderWithTextField.create( 1.0/100.0, 1.0/100.0, 0, 1.0, 0.0, 0.50, 1.0, 0, true, false, 2 );
    fxColorLevelsHbox.getChildren().add( levelsSlider.fxRoot );
    HBox.setHgrow( levelsSlider.fxRoot, Priority.ALWAYS );

    levelsSlider.fxSlider.widthProperty().addListener( new ChangeListener<Number>()
      {
        @Override
        public void changed( ObservableValue<? extends Number> value, Number oldWidth, Number newWidth )
        {
          // The histogram image is kept 14 pixels narrower than the slider; for example, a slider
          // 300 wide gives an image 286 wide.
          fxColorImgHistogram.fitWidthProperty().set( levelsSlider.fxSlider.widthProperty().doubleValue() - 14.0 );
        }
      }
    );
    // Also set once now, since the listener fires only on later width changes.
    fxColorImgHistogram.fitWidthProperty().set( levelsSlider.fxSlider.widthProperty().doubleValue() - 14.0 );

    // Ticking the auto check box applies the histogram levels, unticking resets them to neutral.
    fxColorChkAuto.selectedProperty().addListener(
      ( ov, oldValue, newValue ) -> { if( !isAdjusting ) { if( newValue ) setColorLevelsValuesAuto(); else resetColorLevels(); } }
    );
  }

  @Override
  protected void initSliders()
  {
    // The four basic sliders come from the superclass; the seven below are added after them.
    super.initSliders();

    shadowSlider = SliderWithTextField.create( 1.0, 1.0, 0.0, 100.0, 0.0, 0, true, false, true, 0 );
    shadowSlider.fxSlider.setId( "sldshadow" );
    shadowSlider.setDoubleClickDefaultValue( 0.0 );
    shadowSlider.setTextOffsetValue( 0.0 );
    fxHboxColorShadow.getChildren().add( shadowSlider.fxRoot );
    HBox.setHgrow( shadowSlider.fxRoot, Priority.ALWAYS );

    highlightSlider = SliderWithTextField.create( 1.0, 1.0, 0.0, 100.0, 0.0, 0, true, false, true, 0 );
    highlightSlider.fxSlider.setId( "sldhighlight" );
    highlightSlider.setDoubleClickDefaultValue( 0.0 );
    highlightSlider.setTextOffsetValue( 0.0 );
    fxHboxColorHighlight.getChildren().add( highlightSlider.fxRoot );
    HBox.setHgrow( highlightSlider.fxRoot, Priority.ALWAYS );

    shadowSatSlider = SliderWithTextField.create( 1.0, 1.0, 0.0, 100.0, 0.0, 0, true, false, true, 0 );
    shadowSatSlider.fxSlider.setId( "sldshadowsat" );
    shadowSatSlider.setDoubleClickDefaultValue( 0.0 );
    shadowSatSlider.setTextOffsetValue( 0.0 );
    fxHbColShadowStr.getChildren().add( shadowSatSlider.fxRoot );
    HBox.setHgrow( shadowSatSlider.fxRoot, Priority.ALWAYS );

    highlightSatSlider = SliderWithTextField.create( 1.0, 1.0, 0.0, 100.0, 0.0, 0, true, false, true, 0 );
    highlightSatSlider.fxSlider.setId( "sldhighlightsat" );
    highlightSatSlider.setDoubleClickDefaultValue( 0.0 );
    highlightSatSlider.setTextOffsetValue( 0.0 );
    fxHbColHlStr.getChildren().add( highlightSatSlider.fxRoot );
    HBox.setHgrow( highlightSatSlider.fxRoot, Priority.ALWAYS );

    // Black and white points span 0 to 255; the white point starts at and resets to 255, the black
    // point to 0.
    blackPointSlider = SliderWithTextField.create( 1.0, 1.0, 0.0, 255.0, 0.0, 0, true, false, true, 0 );
    blackPointSlider.fxSlider.setId( "sldblackwhitepoint" );
    blackPointSlider.setDoubleClickDefaultValue( 0.0 );
    blackPointSlider.setTextOffsetValue( 0.0 );
    fxHbBlackPoint.getChildren().add( blackPointSlider.fxRoot );
    HBox.setHgrow( blackPointSlider.fxRoot, Priority.ALWAYS );

    whitePointSlider = SliderWithTextField.create( 1.0, 1.0, 0.0, 255.0, 255.0, 0, true, false, true, 0 );
    whitePointSlider.fxSlider.setId( "sldblackwhitepoint" );
    whitePointSlider.setDoubleClickDefaultValue( 255.0 );
    whitePointSlider.setTextOffsetValue( 0.0 );
    fxHbWhitePoint.getChildren().add( whitePointSlider.fxRoot );
    HBox.setHgrow( whitePointSlider.fxRoot, Priority.ALWAYS );

    vignetteSlider = SliderWithTextField.create( 1.0, 1.0, 0.0, 100.0, 0.0, 0, true, false, true, 0 );
    vignetteSlider.fxSlider.setId( "sldvignette" );
    vignetteSlider.setDoubleClickDefaultValue( 0.0 );
    vignetteSlider.setTextOffsetValue( 0.0 );
    fxHbVignette.getChildren().add( vignetteSlider.fxRoot );
    HBox.setHgrow( vignetteSlider.fxRoot, Priority.ALWAYS );
  }

  @FXML // public
  public void fxHandleColorHypHistNotYet()
  {
    // This link is shown only when no histogram image exists; clicking it asks the parent to
    // analyze the video.
    parent.analyzeVideo( false, true );
  }

  @Override
  public void createHistogram()
  {
    // The image is built once and cached; if creation returns null, the field stays null and every
    // later call tries again.
    if( histogramImage == null )
    {
      HistogramCreator hc = new HistogramCreator();
      histogramImage = hc.createHistogramImage( jobModel );
      fxColorImgHistogram.setImage( histogramImage );
      // Exactly one of the histogram image and the link is made visible.
      fxColorImgHistogram.setVisible( histogramImage != null );
      fxColorHypHistNotYet.setVisible( histogramImage == null );
    }
  }

  @Override
  protected void updateJobFromUi()
  {
    super.updateJobFromUi();
    JobPartColor jpc = getJobPart();
    jpc.setShadowRecovery( shadowSlider.intVal() );
    jpc.setHighlightRecovery( highlightSlider.intVal() );
    jpc.setShadowColorStrength( shadowSatSlider.intVal() );
    jpc.setHighlightColorStrength( highlightSatSlider.intVal() );
    // Picker colors are converted from JavaFX to AWT colors for the job part.
    jpc.setShadowColor( FxTools.getAwtColorFromFx( shadowColorPicker.fxColorPicker.getValue() ) );
    jpc.setHighlightColor( FxTools.getAwtColorFromFx( highlightColorPicker.fxColorPicker.getValue() ) );
    // The positions of the three handles are stored together as the levels.
    jpc.setLevels( levelsSlider.fxSlider.getLowValue(), levelsSlider.fxSlider.getMidValue(), levelsSlider.fxSlider.getHighValue() );
    jpc.setWhitePoint( whitePointSlider.intVal() );
    jpc.setBlackPoint( blackPointSlider.intVal() );
    jpc.setVignette( vignetteSlider.intVal() );

    // Runs after every copy from UI to job, so a histogram that could not be built before is tried
    // again, and the strength slider tracks follow the current picker colors.
    createHistogram();
    updateTrackStyles();
  }

  private void updateTrackStyles()
  {
    // Shadow strength fades from near-black to the shadow color, and highlight strength from
    // near-white to the highlight color.
    setTrackGradient( shadowSatSlider.fxSlider, shadowColorPicker.fxColorPicker, "#111111" );
    setTrackGradient( highlightSatSlider.fxSlider, highlightColorPicker.fxColorPicker, "#eeeeee" );
  }

  private static void setTrackGradient( Slider slider, ColorPicker cp, String hex1 )
  {
    java.awt.Color awtColor = FxTools.getAwtColorFromFx( cp.getValue() );
    // Looks up the slider's track node, which exists only once the slider's skin has been created.
    StackPane spTrack = (StackPane) FxTools.getSubNodeWithStyleClass( slider, "track" );
    if( spTrack == null )
    { // Not shown yet (e.g. in a collapsed pane of a new dialog): the skin comes later.
      // Retries when a skin is set, reading the picker's value at that time.
      slider.skinProperty().addListener( o -> setTrackGradient( slider, cp, hex1 ) );
      return;
    }
    // The track background becomes a left-to-right gradient, for example #111111 at 0% running to
    // the picked color's hex code at 100%.
    spTrack.setStyle( "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + hex1 + " 0%, " + StringTools.getColorHexCode( awtColor ) + " 100%);" );
  }

  @Override
  protected void updateUiFromJob()
  {
    super.updateUiFromJob();
    JobPartColor jpc = getJobPart();

    // The auto check box shows whether the levels are the histogram's; the level handles are
    // set afterwards from the job.
    fxColorChkAuto.setSelected( jpc.isAutoLevels() );
    shadowSlider.set( jpc.getShadowRecovery() );
    highlightSlider.set( jpc.getHighlightRecovery() );
    shadowSatSlider.set( jpc.getShadowColorStrength() );
    highlightSatSlider.set( jpc.getHighlightColorStrength() );
    // Job colors are converted from AWT back to JavaFX for the pickers.
    shadowColorPicker.fxColorPicker.setValue( FxCvTools.getFxColorFromAwt( jpc.getShadowColor() ) );
    highlightColorPicker.fxColorPicker.setValue( FxCvTools.getFxColorFromAwt( jpc.getHighlightColor() ) );
    whitePointSlider.set( jpc.getWhitePoint() );
    blackPointSlider.set( jpc.getBlackPoint() );
    vignetteSlider.set( jpc.getVignette() );

    levelsSlider.fxSlider.setLowValue( jpc.getLevelsLow() );
    levelsSlider.fxSlider.setMidValue( jpc.getLevelsMid() );
    levelsSlider.fxSlider.setHighValue( jpc.getLevelsHigh() );

    createHistogram();
    updateTrackStyles();
  }

  @Override
  protected String getTpUiBindId()
  {
    return( "FiltersPanel.fxTpColor" );
  }

  // Color Levels
  @Override
  public void setColorLevelsValuesAuto()
  {
    MinMax mm = jobModel.getAnalysisData().getHistogramMinMax();

    // When histogram min/max exist, they are applied to the levels and the UI is refreshed at
    // once; otherwise the job part is only flagged as having requested auto levels.
    if( mm != null )
    {
      getJobPart().setLevels( mm );
      updateUi();
    }
    else
    {
      getJobPart().setAutoLevelsRequested( true );
    }
  }

  // Resets the levels to their neutral values
  private void resetColorLevels()
  {
    // These are the same 0, 0.5 and 1 positions the levels slider starts with; updateUi then moves
    // the handles there.
    getJobPart().setLevels( 0.0, 0.5, 1.0 );
    updateUi();
  }

  // No own enable/disable code, disabling is done from SubPanel root enable state
  @Override
  public void enableSubControls() { }


// Data members

  // Color Levels
  @FXML public ImageView fxColorImgHistogram;
  @FXML public Hyperlink fxColorHypHistNotYet;
  @FXML public HBox fxColorLevelsHbox;
  @FXML public HBox fxHbBlackPoint;
  @FXML public HBox fxHbWhitePoint;
  @FXML public HBox fxHbColHlStr;
  @FXML public HBox fxHbColShadowStr;
  @FXML public HBox fxHboxColorHighlight;
  @FXML public HBox fxHboxColorShadow;
  @FXML public HBox fxHbCpHighlight;
  @FXML public HBox fxHbCpShadow;
  @FXML public HBox fxHbVignette;
  /**
   * Stays null until HistogramCreator returns an image; createHistogram checks it to avoid
   * rebuilding.
   */
  private Image histogramImage = null;
  private TripleSliderWithTextField levelsSlider;
  private ColorPickerWithCustom shadowColorPicker;
  private ColorPickerWithCustom highlightColorPicker;
  private SliderWithTextField whitePointSlider;
  private SliderWithTextField blackPointSlider;
  private SliderWithTextField highlightSatSlider;
  private SliderWithTextField shadowSatSlider;
  private SliderWithTextField highlightSlider;
  private SliderWithTextField shadowSlider;
  private SliderWithTextField vignetteSlider;

}
