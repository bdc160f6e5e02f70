/*
 * Renders each CutSection of a JavaFX list with one FXML-loaded control per cell. The constructor
 * builds the control and hands it the editor, and updateItem reuses that same control as the list
 * recycles cells, dropping the graphic for empty cells.
 */
package np.app.lqdlite.view;

import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

import np.app.lqdlite.control.VideoEditorCutSectionLite;
import np.app.lqdlite.control.VideoEditorLite;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.CutSection;

public class VideoEditorCutSectionLiteListCell extends ListCell<CutSection> {
	private VideoEditorCutSectionLite cutSectionControl = null;
	private HBox root = new HBox();

	private VideoEditorLite videoEditor;

	private CutSection cutSection = null;

	public VideoEditorCutSectionLiteListCell(VideoEditorLite videoEditor) {
		this.videoEditor = videoEditor;

		// The FXML is loaded once per cell, not once per item. Its root must be an HBox and its
		// controller a VideoEditorCutSectionLite, or the casts below fail.
		FxRootControl rc = FxTools.load(AppFace.get().getFxml("VideoEditorCutSectionLite"));
		root = (HBox) rc.root;
		cutSectionControl = (VideoEditorCutSectionLite) rc.controller;
		cutSectionControl.setVideoEditor(this.videoEditor);
		setGraphic(root);
	}

	@Override
	protected void updateItem(CutSection item, boolean empty) {
		super.updateItem(item, empty);

		setText(null);
		if (empty) {
			cutSection = null;
			setGraphic(null);
		} else {
			cutSection = item;
			setGraphic(root);

			cutSectionControl.showDetails(cutSection);
		}
	}
}
