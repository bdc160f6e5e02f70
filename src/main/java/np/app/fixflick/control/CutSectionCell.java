package np.app.fixflick.control;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.CutSection;
import org.op.video.player.VideoPlayerC;

/**
 * Cell of the full editor's cut-section list: one VideoEditorCutSection row, reused for every item
 * the cell shows.
 */
public class CutSectionCell extends ListCell<CutSection> {

	private HBox root = null;
	private VideoEditorCutSection control = null;

	public CutSectionCell(ListView<CutSection> list) {
		// Keeps the row inside the list, so no horizontal scroll bar appears.
		prefWidthProperty().bind(list.widthProperty().subtract(20));
		setMaxWidth(Double.MAX_VALUE);
	}

	/**
	 * The editor is the one whose player the shared player engine is serving.
	 */
	private boolean initControl() {
		// The row is loaded once per cell and reused for every item the cell shows.
		if (control != null)
			return true;
		Object ui = VideoPlayerC.getInstance().getUi();
		// Until the player UI is a VideoPlayerV with an editor, nothing is loaded and the cell
		// shows no graphic. A later updateItem tries again.
		if (!(ui instanceof VideoPlayerV) || ((VideoPlayerV) ui).getVideoEditor() == null)
			return false;
		FxRootControl<VideoEditorCutSection> rc = FxTools.load(AppFace.get().getFxml("VideoEditorCutSection"));
		root = (HBox) rc.root;
		control = rc.controller;
		control.setVideoEditor(((VideoPlayerV) ui).getVideoEditor());
		return true;
	}

	@Override
	protected void updateItem(CutSection item, boolean empty) {
		super.updateItem(item, empty);
		// Only the graphic is shown, never text.
		setText(null);
		if (empty || item == null || !initControl()) {
			setGraphic(null);
		} else {
			control.showDetails(item);
			setGraphic(root);
		}
	}

}
