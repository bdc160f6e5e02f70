package np.app.fixflick.hints;

import javafx.scene.Node;

import org.controlsfx.control.PopOver;

/**
 * A tutorial hint: a text in a PopOver whose arrow points at a node of the window.
 */
public abstract class FxAppHint
{
  /**
   * The side of the PopOver on which the arrow sits, pointing at getHintedNode().
   */
  public abstract PopOver.ArrowLocation getArrowLocation();

  /**
   * @return the node the hint points at, or null when there is none
   */
  public abstract Node getHintedNode();

  public abstract String getText();
}
