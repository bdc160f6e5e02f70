package org.op.tools.fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import org.op.tools.fx.dialogs.AlertDialog;
import org.op.tools.fx.dialogs.InputDescriptor;
import org.op.tools.fx.dialogs.InputDialogOkHandler;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;

/**
 * Standard modal dialogs built in code. Called on the FX thread they wait for the answer; from
 * another thread they are shown later on the FX thread.
 */
public class FxDialogs {
	/**
	 * Stylesheet URLs given to every dialog.
	 */
	public static List<String> cssSheets = new ArrayList<>();

	public static void info(Stage owner, String title, String msg) {
		// cssSheets is read when each dialog is built, so sheets added later affect only later
		// dialogs. Off the FX thread these methods return before the dialog shows.
		FxTools.runInUiThread(() -> AlertDialog.show(owner, AlertDialog.INFO, title, msg, cssSheets, ButtonType.OK));
	}

	public static void warn(Stage owner, String title, String msg) {
		FxTools.runInUiThread(() -> AlertDialog.show(owner, AlertDialog.WARN, title, msg, cssSheets, ButtonType.OK));
	}

	public static void error(Stage owner, String title, String msg) {
		FxTools.runInUiThread(() -> AlertDialog.show(owner, AlertDialog.ERROR, title, msg, cssSheets, ButtonType.OK));
	}

	/**
	 * Asks yes or no; the handler gets YES (1) or NO (0), also NO when the dialog is closed.
	 */
	public static void yesNo(Stage owner, String title, String msg, YesNoCancelDialogHandler handler) {
		FxTools.runInUiThread(() -> {
			ButtonType r = AlertDialog.show(owner, AlertDialog.ASK, title, msg, cssSheets, ButtonType.YES, ButtonType.NO);
			// Any other result, such as closing the window, counts as NO. The handler runs on the
			// FX thread.
			handler.handle(r == ButtonType.YES ? YesNoCancelDialogHandler.YES : YesNoCancelDialogHandler.NO);
		});
	}

	/**
	 * A form with one text field (or area) per descriptor; OK hands the texts keyed by label to
	 * the handler, cancel hands null.
	 */
	public static void input(Stage owner, String title, List<InputDescriptor> inputs, InputDialogOkHandler handler) {
		FxTools.runInUiThread(() -> {
			Dialog<ButtonType> d = new Dialog<>();
			d.setTitle(title);
			if (owner != null) {
				d.initOwner(owner);
			}
			d.setResizable(true);
			d.getDialogPane().getStylesheets().addAll(cssSheets);
			d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			GridPane grid = new GridPane();
			grid.setHgap(8);
			grid.setVgap(8);
			List<TextInputControl> fields = new ArrayList<>();
			int row = 0;
			// Rows follow the list order; fields keeps the same indexes as inputs for reading
			// back.
			for (InputDescriptor in : inputs) {
				TextInputControl field;
				if (in.multiline) {
					TextArea ta = new TextArea();
					ta.setPrefRowCount(6);
					ta.setWrapText(true);
					ta.setPrefColumnCount(40);
					GridPane.setVgrow(ta, Priority.ALWAYS);
					field = ta;
				} else {
					field = new TextField();
					((TextField) field).setPrefColumnCount(40);
				}
				// A null value shows as an empty field.
				field.setText(in.value == null ? "" : in.value);
				field.setEditable(in.editable);
				GridPane.setHgrow(field, Priority.ALWAYS);
				grid.addRow(row++, new Label(in.label), field);
				fields.add(field);
			}
			d.getDialogPane().setContent(grid);
			// Blocks until the dialog closes; runInUiThread makes sure this runs on the FX thread.
			Optional<ButtonType> r = d.showAndWait();
			HashMap<String, String> data = null;
			// Cancel or closing gives null; OK with no inputs gives an empty map.
			if (r.isPresent() && r.get() == ButtonType.OK) {
				data = new HashMap<>();
				for (int i = 0; i < inputs.size(); i++) {
					// Keys are labels, so with duplicate labels the later field's text wins.
					data.put(inputs.get(i).label, fields.get(i).getText());
				}
			}
			// Called on the FX thread in every case, with null or the texts.
			handler.handleOkResponse(data);
		});
	}
}
