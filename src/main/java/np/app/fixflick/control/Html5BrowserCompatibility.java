package np.app.fixflick.control;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Shows which browsers play at least one of the chosen HTML5 formats: those are listed in full,
 * the others dimmed.
 */
public class Html5BrowserCompatibility {

    private static final String[] BROWSERS = { "Chrome", "Firefox", "Edge", "Safari", "Opera" };
    // per browser: plays mp4 (H.264), webm, ogg (Theora)
    private static final boolean[][] PLAYS = { { true, true, true }, { true, true, true }, { true, true, false },
            { true, false, false }, { true, true, true } };

    public void show(HBox logos, boolean mp4, boolean webm, boolean ogg) {
        // Cleared first, so repeated calls replace the labels instead of adding more.
        logos.getChildren().clear();
        for (int i = 0; i < BROWSERS.length; i++) {
            Label l = new Label(BROWSERS[i]);
            // A browser stays enabled if it plays any one of the chosen formats. With no format
            // chosen, every label is disabled.
            l.setDisable(!(mp4 && PLAYS[i][0] || webm && PLAYS[i][1] || ogg && PLAYS[i][2]));
            logos.getChildren().add(l);
        }
    }
}
