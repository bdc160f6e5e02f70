/*
 * Moves a selected filter button from a FlowPane into a VBox, where it is shown enlarged, and
 * leaves a disabled copy (the shadow) in its old slot in the flow. The button shown before is put
 * back where the shadow was. Both moves run inside opacity animations: the selected and previous
 * buttons fade, the swap happens in the fade callback, and a second fade brings both back to full
 * opacity. The working flag blocks new selections until that second fade ends, and shadowIndex
 * remembers the shadow's slot between calls.
 */
package np.app.fixflick.control;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.op.tools.fx.FxAnimations;

public class FiltersPanelWrapAnimationsDuplicateButton{
	int shadowIndex = 0;
	Button shadow = new Button();	
	public Button getShadow() {return shadow;}
	volatile boolean working = false;	
	public boolean isWorking() {return working;};	
	//-------------------------------------------------------------------------------------------------------
	public synchronized void setSelectedButton(VBox fxVbCurrentFilterOps, Button button, FlowPane fxFlFilterButtons){
		// Calls made during an animation are dropped, not queued; working is cleared only in the
		// last fade callback.
		if (working) return;
		// Choosing the button already shown does nothing.
		if (!fxVbCurrentFilterOps.getChildren().contains(button)){	
			working = true; //reentrant disable				
			 //fade the selected button and the button currently shown in the vbox
	        final Button first = fxVbCurrentFilterOps.getChildren().size() > 0 ? (Button) fxVbCurrentFilterOps.getChildren().get(0) : null; 
	        FxAnimations.animateOpacity(new Node[]{button,first},new double[]{0.66,0.0}, new Runnable(){ @Override public final void run() {
	        	if (first!=null){
		        	first.setPrefWidth(56);
					first.setPrefHeight(35);
					fxVbCurrentFilterOps.getChildren().clear();				//remove children from VBox
					// shadowIndex is -1 when the last selected button was not found in the flow,
					// so no shadow was placed and nothing is restored.
					if (!fxFlFilterButtons.getChildren().contains(first) && shadowIndex>=0) {								
						fxFlFilterButtons.getChildren().remove(shadow);
						first.setOpacity(0.66);
						fxFlFilterButtons.getChildren().add(shadowIndex, first);//Put the previous button back in place of the shadow
					}
	        	}
				
				// make a duplicate of button that is selected!
				shadow.setText(button.getText());
				shadow.setPrefWidth(56);
				shadow.setPrefHeight(35);
				shadow.getStyleClass().clear();
				shadow.getStyleClass().addAll(button.getStyleClass());
				shadow.setId(button.getId());
				shadow.setOpacity(0.66);
				shadow.setDisable(true);
				shadow.setAlignment(button.getAlignment());
				shadow.setTextAlignment(button.getTextAlignment());
				shadow.setWrapText(button.isWrapText());
				
				//Put the shadow into the flow where the selected button was
				shadowIndex =fxFlFilterButtons.getChildren().indexOf(button);
				fxFlFilterButtons.getChildren().remove(button);
				// A node can sit in a parent's children only once, so any earlier placement of the
				// shadow is removed before it is reinserted.
				fxFlFilterButtons.getChildren().remove(shadow);		
				if (shadowIndex >= 0) fxFlFilterButtons.getChildren().add(shadowIndex, shadow);
				
				if (!fxVbCurrentFilterOps.getChildren().contains(button))
					fxVbCurrentFilterOps.getChildren().add(button);
				// The shown button is enlarged to 80x50, against 56x35 for buttons in the flow.
				button.setPrefWidth(80);
				button.setPrefHeight(50);
				FxAnimations.animateOpacity(new Node[]{first,button}, new double[]{1,1}, new Runnable(){@Override public final void run() {				
					working = false;
				}});
		        }});
		}	
	}
}
