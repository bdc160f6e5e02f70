package np.app.lqdlite.control;

import javafx.event.Event;
import javafx.event.EventHandler;

import org.op.tools.fx.FxBrowser;

/**
 * Click handler that opens the URL it was given in the browser.
 */
final class ExportProgressDialogLite$2 implements EventHandler<Event> {
private String url;

/**
 * The event is ignored; only the stored URL is used.
 */
public final void handle(Event arg0)
{
  FxBrowser.navigate(this.url);
}

ExportProgressDialogLite$2(String paramString)
{
  this.url = paramString;
}
}
