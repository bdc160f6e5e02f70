/*
 * Moves a chosen button from a FlowPane into a VBox that holds the selected button, with a
 * fade-out and fade-in, and puts the previously selected button back into the flow at the spot the
 * outgoing button last occupied.
 */
package np.app.fixflick.control;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.op.tools.fx.FxAnimations;

public class FiltersPanelWrapAnimations {

    /**
     * Flow index that the selected button had before it was removed; -1 if it was not in the flow.
     */
    int insertIndex=0;

    /**
     * Does nothing if the button is already selected; assumes the VBox's first child, if any, is a
     * Button.
     */
    public void setSelectedButton(final VBox vbox,final Button button,final FlowPane flowPane) {
        if (!vbox.getChildren().contains(button)) {
            Button otherButton=null;
            if (vbox.getChildren().size() > 0) otherButton = (Button) vbox.getChildren().get(0);
            final Button prevButton = otherButton;
            final Node[] nodes = new Node[]{button, prevButton};

            // Both buttons fade to 0, the swap happens in the callback, and then both fade back to
            // 1.
            FxAnimations.animateOpacity(nodes, new double[]{0d, 0d}, new Runnable() {
                @Override
                public void run() {
                    if (prevButton != null) {
                        prevButton.setPrefWidth(56d);
                        prevButton.setPrefHeight(35d);
                        vbox.getChildren().remove(prevButton);
                        // Example: flow [A, B, C]; selecting B sets insertIndex to 1, leaving [A,
                        // C] with B in the box; selecting C re-inserts B at 1, giving [A, B, C],
                        // then sets insertIndex to 2 and removes C.
                        if (!flowPane.getChildren().contains(prevButton) && insertIndex >= 0)
                            flowPane.getChildren().add(insertIndex, prevButton);
                    }

                    insertIndex = flowPane.getChildren().indexOf(button);
                    flowPane.getChildren().remove(button);

                    if (!vbox.getChildren().contains(button)) vbox.getChildren().add(button);
                    // The selected button is shown at 80 by 50, while a returned button shrinks
                    // back to 56 by 35.
                    button.setPrefWidth(80d);
                    button.setPrefHeight(50d);

                    FxAnimations.animateOpacity(nodes, new double[]{1d, 1d}, null);
                }
            });
        }
    }

}
