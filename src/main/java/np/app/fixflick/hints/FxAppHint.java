package np.app.fixflick.hints;

import javafx.scene.Node;
import javafx.scene.control.Label;

import org.controlsfx.control.PopOver;

/**
 * A tutorial hint: a PopOver with a text, pointing at a node of the window.
 */
public abstract class FxAppHint
{
  private PopOver popOver = null;

  public FxAppHint()
  {
  }

  public abstract PopOver.ArrowLocation getArrowLocation();

  /**
   * @return the node the hint points at, or null when there is none (then nothing is shown)
   */
  public abstract Node getHintedNode();

  public abstract String getText();

  /**
   * Shows the hint at its node; a click on the hint closes it.
   * 
   * @return false when the node is missing or not shown
   */
  public boolean show()
  {
    Node node = getHintedNode();
    if (node == null || node.getScene() == null || node.getScene().getWindow() == null)
      return false;
    Label text = new Label(getText());
    text.setWrapText(true);
    text.setMaxWidth(300);
    text.setStyle("-fx-padding: 10;");
    popOver = new PopOver(text);
    popOver.setArrowLocation(getArrowLocation());
    popOver.setDetachable(false);
    text.setOnMouseClicked(e -> hide());
    popOver.show(node);
    return true;
  }

  public void hide()
  {
    if (popOver != null)
      popOver.hide();
    popOver = null;
  }
}
