/*
 * A JavaFX pane that edits one text overlay: its text, text and stroke colours, nine-way
 * alignment, stroke flag, font family, style and size, and the start and end frames. setParent
 * must come before setData, because setData reads the video player from the parent panel.
 * initControls must come before any refresh, because it builds the slider and colour pickers that
 * refreshControls reads. Control events run applyToOverlay, which copies control values into the
 * overlay's FormattedText and tells the parent panel. refreshControls goes the other way: it fills
 * the controls from the overlay while the updatingControls flag mutes applyToOverlay, then applies
 * once at the end.
 */
package np.app.fixflick.control;

import java.awt.Font;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import np.app.fixflick.control.filterpanels.FilterPanelText;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxFontTools;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.ColorPickerWithCustom;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.observers.Delegs;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.JobTools;
import org.op.video.job.jobparts.JobPartText;
import org.op.video.tools.FxCvTools;

public class PopOverTextOverlayEdit extends AnchorPane {

	@FXML
	public Label	fxLblUseFromPlayerStart;

	@FXML
	public Label	fxLblUseFromPlayerEnd;

	@FXML
	public Label	fxLblSetToFirstFrame;

	@FXML
	public Label	fxLblSetToLastFrame;

	@FXML
	public Label	fxLblStartMinus1;

	@FXML
	public Label	fxLblStartPlus1;

	@FXML
	public Label	fxLblEndMinus1;

	@FXML
	public Label	fxLblEndPlus1;

	@FXML
	public VBox				fxVbRoot;

	@FXML
	public TextArea			fxTxtText;

	@FXML
	public Label			fxLblStart;

	@FXML
	public Label			fxLblEnd;

	@FXML
	public Label			fxLbWarnNoShow;

	@FXML
	public HBox				fxHboxFontSize;

	@FXML
	public HBox				fxHbColor;

	@FXML
	public HBox				fxHbColorStroke;
	@FXML
	public ToggleButton		fxTbItalic;
	@FXML
	public ToggleButton		fxTbBold;
	@FXML
	public ToggleButton		fxTbStroke;
	@FXML
	public ToggleButton		fxTbTL;
	@FXML
	public ToggleButton		fxTbT;
	@FXML
	public ToggleButton		fxTbTR;
	@FXML
	public ToggleButton		fxTbR;
	@FXML
	public ToggleButton		fxTbBR;
	@FXML
	public ToggleButton		fxTbB;
	@FXML
	public ToggleButton		fxTbBL;
	@FXML
	public ToggleButton		fxTbL;
	@FXML
	public ToggleButton		fxTbC;
	@FXML
	public ChoiceBox<String> fxChoiceFont;

	private TextOverlay		to				= null;

	private SliderWithTextField fontSizeSlider   = null;
	private FilterPanelText	parentPanel		= null;
	protected VideoPlayerV	vidPlayer		= null;
	private JobPartText		textPart;

	private boolean			updatingControls = false;

	/**
	 * Without a player there is no frame count, frame rate context or current frame, so every
	 * frame-editing label is disabled.
	 */
	protected void enableFrameButtons(){
		boolean	vp = vidPlayer==null;
		fxLblUseFromPlayerEnd.setDisable(vp);
		fxLblUseFromPlayerStart.setDisable(vp);
		fxLblSetToFirstFrame.setDisable(vp);
		fxLblSetToLastFrame.setDisable(vp);
		fxLblStartMinus1.setDisable(vp);
		fxLblStartPlus1.setDisable(vp);
		fxLblEndMinus1.setDisable(vp);
		fxLblEndPlus1.setDisable(vp);
	}

	@FXML
	public void fxHandleBtnEndMinus1(){
		if ( vidPlayer!=null ){
			// Steps back by the job's frame rate, so one second, truncated to int and clamped at
			// 0. With 25 fps and an end frame of 10, max(0, -15) gives 0.
			int endf = Math.max(0, (int)(to.getEndFrame() - textPart.getJob().getFps()) );
			to.setEndFrame(endf);
			refreshControls(false);
			}
		}

	@FXML
	public void fxHandleBtnEndPlus1(){
		if ( vidPlayer!=null ){
			// Steps forward one second, capped at the job's frame count. With 25 fps, end frame 90
			// and 100 frames, min(100, 115) gives 100.
			int endf = Math.min(vidPlayer.getJobFramesCount(), (int)(to.getEndFrame() + textPart.getJob().getFps()) );
			to.setEndFrame(endf);
			refreshControls(false);
			}
		}

	@FXML
	public void fxHandleBtnSetToFirstFrame(){
			// Needs no player, since frame 0 is a fixed bound.
			to.setStartFrame(0);
			refreshControls(false);
		}

	@FXML
	public void fxHandleBtnSetToLastFrame(){
		if ( vidPlayer!=null ){
			int tf = vidPlayer.getJobFramesCount();
			to.setEndFrame(tf);
			refreshControls(false);
			}
		}

	@FXML
	public void fxHandleBtnStartMinus1(){
		if ( vidPlayer!=null ){
			int startf = Math.max(0, (int)(to.getStartFrame() - textPart.getJob().getFps()) );
			to.setStartFrame(startf);
			refreshControls(false);
			}
		}

	@FXML
	public void fxHandleBtnStartPlus1(){
		if ( vidPlayer!=null ){
			int startf = Math.min(vidPlayer.getJobFramesCount(), (int)(to.getStartFrame() + textPart.getJob().getFps()) );
			to.setStartFrame(startf);
			refreshControls(false);
			}
		}

	@FXML
	public void fxHandleBtnUseFromPlayerEnd(){
		if ( vidPlayer!=null ){
			int frameFrPlayer = vidPlayer.getShowingFrameIndex();
			to.setEndFrame(frameFrPlayer);
			refreshControls(false);
			}
		}

	@FXML
	public void fxHandleBtnUseFromPlayerStart(){
		if ( vidPlayer!=null ){
			// Takes the frame before the one showing, never below 0, while the end button takes
			// the showing frame unchanged.
			int frameFrPlayer = Math.max(0, vidPlayer.getShowingFrameIndex()-1);
			to.setStartFrame(frameFrPlayer);
			refreshControls(false);
		}
	}

	@FXML
	public void fxHandleTb(){
		// Pushes the toggle state into the overlay first. The refresh then redraws labels and the
		// stroke-colour box from it without reloading the controls.
		applyToOverlay();
		refreshControls(false);
	}

	public TextOverlay getTextOverlay(){
		return this.to;
		}

	public void initControls(){
		fxChoiceFont.setItems(FxFontTools.getFonts());
		// Double-clicking the size slider resets it to 12.
		fontSizeSlider = SliderWithTextField.create(1.0, 1.0, 6.0, 250.0, 48.0, 0, true, false, true, 0);
		fontSizeSlider.setDoubleClickDefaultValue(12.0d);
		fontSizeSlider.setTextOffsetValue(0.0d);
		fxHboxFontSize.getChildren().add(fontSizeSlider.fxRoot);
		HBox.setHgrow(fontSizeSlider.fxRoot, Priority.ALWAYS);
		enableFrameButtons();

		textColorPicker = ColorPickerWithCustom.create(fxHbColor);
		strokeColorPicker = ColorPickerWithCustom.create(fxHbColorStroke);

		// Each listed control, when changed, writes the whole control state back through
		// applyToOverlay.
		StandardEventsListener.initStandardEvents(
				new Control[]{
						fxTbB, fxTbBL, fxTbL, fxTbTL, fxTbT,
						fxTbTR, fxTbR, fxTbBR, fxTxtText, textColorPicker.fxColorPicker, fxChoiceFont,
						fxTbBold, fxTbItalic, fontSizeSlider.fxSlider, fxTbStroke, strokeColorPicker.fxColorPicker
						}
				, new Runnable() { @Override public final void run() { applyToOverlay(); }
				});
	}

	public void setData(JobPartText textPart, TextOverlay to, boolean initControls){
		// The player is looked up only until a lookup succeeds, so the frame observer is
		// registered once. A failed lookup leaves vidPlayer null and is retried on the next call.
		if ( vidPlayer==null ){
			try{
				// The warning stays hidden if the lookup throws. It is shown only after the player
				// and observer are in place, and refreshControls then sets its real state.
				fxLbWarnNoShow.setVisible(false);
				vidPlayer = (VideoPlayerV) parentPanel.getEditor().getPlayer();
				vidPlayer.getController().observersShowingFrameChanged.add( new Delegs.IntObserver() {
					// Runs on each change of the player's shown frame, against whichever overlay
					// is current at that moment.
					@Override public void invoke(int param) { updateWarning(); }
					});
				fxLbWarnNoShow.setVisible(true);
				}
			catch( Exception ignore ){
				JavaApplication.log(ignore.getMessage());
				vidPlayer = null;
				}
			}
		this.to = to;
		this.textPart = textPart;
		// Refreshes before enabling the buttons, because the refresh itself depends only on
		// vidPlayer, which is already settled here.
		refreshControls(initControls);
		enableFrameButtons();
		}

	public void setParent(FilterPanelText parent) {
		this.parentPanel = parent;
		}

	final void updateWarning(){
		if ( vidPlayer!=null ){
			int to1=to.getEndFrame();
			int from1=to.getStartFrame();
			int frameFrPlayer = vidPlayer.getShowingFrameIndex();
			// Shows the warning when the player's frame lies outside the inclusive start..end
			// range. With start 10 and end 50, frame 60 shows it and frame 50 does not.
			fxLbWarnNoShow.setVisible(to1 < frameFrPlayer || from1 > frameFrPlayer);
			}
		}
	private ColorPickerWithCustom textColorPicker;
	private ColorPickerWithCustom strokeColorPicker;

	// Alignment codes: vAlign 1 = center, 3 = top, 4 = bottom; hAlign 0 = left, 1 = center, 2 = right
	private void applyToOverlay(){
		FormattedText ft;
		// Returns early while the controls are being filled, so half-updated controls are never
		// written into the overlay.
		if (  updatingControls || to == null ) return;
		     ft = to.getText();
		     ft.setText(fxTxtText.getText());
		     ft.setColorText(FxTools.getAwtColorFromFx(textColorPicker.fxColorPicker.getValue()));
		     ft.setColorStroke(FxTools.getAwtColorFromFx(strokeColorPicker.fxColorPicker.getValue()));

		     // If no alignment toggle is selected, the overlay keeps its current alignment.
		     if ( fxTbB.isSelected() ){
		          ft.setvAlign(4);
		          ft.sethAlign(1);
			      }
		     else if ( fxTbBL.isSelected() ) {
		          ft.setvAlign(4);
		          ft.sethAlign(0);
			      }
		     else if ( fxTbL.isSelected() ) {
		          ft.setvAlign(1);
		          ft.sethAlign(0);
			      }
		     else if ( fxTbTL.isSelected() ) {
		          ft.setvAlign(3);
		          ft.sethAlign(0);
			      }
		     else if ( fxTbT.isSelected() ) {
		          ft.setvAlign(3);
		          ft.sethAlign(1);
			      }
		     else if ( fxTbTR.isSelected() ) {
		          ft.setvAlign(3);
		          ft.sethAlign(2);
			      }
		     else if ( fxTbR.isSelected() ) {
		          ft.setvAlign(1);
		          ft.sethAlign(2);
			      }
		     else if ( fxTbBR.isSelected() ) {
		          ft.setvAlign(4);
		          ft.sethAlign(2);
			      }
		     else if ( fxTbC.isSelected() ) {
		          ft.setvAlign(1);
		          ft.sethAlign(1);
			      }

		     ft.setStroke(fxTbStroke.isSelected());

		    // Set font
		     int fstyle= Font.PLAIN;
		     if ( fxTbBold.isSelected() ) fstyle=Font.BOLD;
		     if ( fxTbItalic.isSelected() ) fstyle=Font.ITALIC;
		     // Bold and italic together combine both style bits. Either one alone overrides the
		     // plain default.
		     if ( fxTbBold.isSelected() && fxTbItalic.isSelected() ) fstyle=Font.BOLD | Font.ITALIC;
		     String fname= fxChoiceFont.getSelectionModel().getSelectedItem();
		     // The slider value is truncated, so 48.9 becomes size 48.
		     int    fsize= (int)fontSizeSlider.fxSlider.getValue();
		     ft.setFont(new java.awt.Font(fname, fstyle, fsize ));

		     parentPanel.handleTextOverlayChange();
		}

	private void refreshControls(boolean readOverlay){
		try{
			// Set before any control is touched. Each setter below may fire listeners, and those
			// must not write back into the overlay.
			updatingControls = true;
			FormattedText ft =  to.getText();
			fxTxtText.setText(ft.getText());

			updateWarning();

			if ( vidPlayer!=null ){
				// Show only the part of the time string before the first space
				String startStr = JobTools.getTimeString(to.getStartFrame(), textPart.getJob(),true);
				// Keeps only the text before the first space. A string with no space, or one
				// starting with a space, is kept whole.
				if ( startStr.indexOf(" ") > 0 ) startStr = startStr.substring(0, startStr.indexOf(" "));
				fxLblStart.setText(startStr);
				String endStr = JobTools.getTimeString(to.getEndFrame(), textPart.getJob(),true);
				if ( endStr.indexOf(" ") > 0 ) endStr = endStr.substring(0, endStr.indexOf(" "));
				fxLblEnd.setText(endStr);
				}
			else{
				fxLblStart.setText("-");
				fxLblEnd.setText("-");
				fxLbWarnNoShow.setVisible(false);
				}

			// With readOverlay false, the user's current colour, alignment and font choices stay
			// as they are, and the final apply writes them back over the overlay.
			if ( readOverlay ){
				textColorPicker.fxColorPicker.setValue(FxCvTools.getFxColorFromAwt(ft.getColorText()));
				strokeColorPicker.fxColorPicker.setValue(FxCvTools.getFxColorFromAwt(ft.getColorStroke()));

				if      ( ft.getvAlign() ==  4 && ft.gethAlign() == 1) fxTbB.setSelected(true);
				else if ( ft.getvAlign() ==  4 && ft.gethAlign() == 0) fxTbBL.setSelected(true);
				else if ( ft.getvAlign() ==  1 && ft.gethAlign() == 0) fxTbL.setSelected(true);
				else if ( ft.getvAlign() ==  3 && ft.gethAlign() == 0) fxTbTL.setSelected(true);
				else if ( ft.getvAlign() ==  3 && ft.gethAlign() == 1) fxTbT.setSelected(true);
				else if ( ft.getvAlign() ==  3 && ft.gethAlign() == 2) fxTbTR.setSelected(true);
				else if ( ft.getvAlign() ==  1 && ft.gethAlign() == 2) fxTbR.setSelected(true);
				else if ( ft.getvAlign() ==  4 && ft.gethAlign() == 2) fxTbBR.setSelected(true);
				else if ( ft.getvAlign() ==  1 && ft.gethAlign() == 1) fxTbC.setSelected(true);

				String fontName = ft.getFont().getFamily();
						fxChoiceFont.getSelectionModel().select(fontName);

				fxTbStroke.setSelected(ft.isStroke());
				// A font family missing from the choice list falls back to the first entry.
				if ( fxChoiceFont.getSelectionModel().getSelectedIndex()< 0 ) fxChoiceFont.getSelectionModel().select(0);
				fontSizeSlider.fxSlider.setValue(ft.getFont().getSize());
				fxTbBold.setSelected(ft.getFont().isBold());
				fxTbItalic.setSelected(ft.getFont().isItalic());
				}

			if ( fxChoiceFont.getSelectionModel().getSelectedIndex()< 0 ) fxChoiceFont.getSelectionModel().select(0);
			// The stroke colour can be edited only while stroke is on.
			fxHbColorStroke.setDisable(!fxTbStroke.isSelected());

			}finally{
		// Cleared in finally, so an exception cannot leave applyToOverlay muted for good.
		updatingControls = false;
		}
		// Runs after the flag is cleared, so the overlay and the parent panel receive the
		// refreshed values, including any font fallback.
		applyToOverlay();
	}
}
