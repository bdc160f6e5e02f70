package org.op.tools.fx.dialogs;

import java.net.URL;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

/**
 * Modal message dialog with an icon per type; the IMG_* icons may be replaced by the application
 * (null keeps the built-in one).
 */
public class AlertDialog {
	public static Image IMG_ASK, IMG_ERROR, IMG_WARN, IMG_INFO;

	public static final int INFO = 0, WARN = 1, ERROR = 2, ASK = 3;

	/**
	 * Shows the dialog and waits; returns the button pressed, or null when closed otherwise.
	 */
	public static ButtonType show(Stage owner, int type, String title, String message, List<String> css, ButtonType... buttons) {
		// With AlertType.NONE, the buttons come only from the arguments.
		Alert a = new Alert(AlertType.NONE, message, buttons);
		a.setTitle(title);
		// No header, so only the message text is shown.
		a.setHeaderText(null);
		Image icon = getIcon(type);
		if (icon != null) {
			a.setGraphic(new ImageView(icon));
		}
		if (owner != null) {
			a.initOwner(owner);
		}
		if (css != null) {
			a.getDialogPane().getStylesheets().addAll(css);
		}
		a.setResizable(true);
		Optional<ButtonType> r = a.showAndWait();
		// null when no button closed the dialog.
		return r.orElse(null);
	}

	static Image getIcon(int type) {
		// Any type other than ASK, ERROR or WARN gets the INFO icon.
		Image img = type == ASK ? IMG_ASK : type == ERROR ? IMG_ERROR : type == WARN ? IMG_WARN : IMG_INFO;
		if (img == null) {
			String name = type == ASK ? "confirm" : type == ERROR ? "error" : type == WARN ? "warning" : "information";
			// Falls back to the built-in Modena icon; if that resource is not found, the dialog
			// shows no graphic.
			URL url = Alert.class.getResource("/com/sun/javafx/scene/control/skin/modena/dialog-" + name + ".png");
			img = url == null ? null : new Image(url.toExternalForm());
		}
		return img;
	}
}
