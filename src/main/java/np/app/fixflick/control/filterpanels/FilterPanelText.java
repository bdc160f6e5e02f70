package np.app.fixflick.control.filterpanels;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.ListView;

import np.app.fixflick.control.PopOverTextOverlayEdit;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartText;

/**
 * Text overlay panel: the list of texts shown over the video, each edited in a
 * PopOverTextOverlayEdit that writes straight into the overlay.
 */
public class FilterPanelText extends FilterPanelBase {

	@FXML public ListView<String> fxLvTexts;
	@FXML public Button fxBtnTextAdd;
	@FXML public Button fxBtnTextEdit;
	@FXML public Button fxBtnTextRemove;

	private PopOver popOver = null;

	@Override
	public void enableSubControls() {
		// Edit and remove need a selected row.
		boolean none = fxLvTexts.getSelectionModel().getSelectedIndex() < 0;
		fxBtnTextEdit.setDisable(none);
		fxBtnTextRemove.setDisable(none);
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job job) {
		return job.getJobParts().getText().enabledProperty();
	}

	/**
	 * The texts are edited in the popover, which writes them itself; only the enabled box runs
	 * through the panel callback.
	 */
	@Override
	protected Control[] getFilterControls() {
		return new Control[]{};
	}

	@Override
	public JobPartText getJobPart() {
		return jobParts.getText();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpText";
	}

	@Override
	protected void initControls() {
		// The buttons follow the selection, including when it is cleared while the list is
		// rebuilt.
		fxLvTexts.getSelectionModel().selectedIndexProperty().addListener((o, oldIdx, newIdx) -> enableSubControls());
		fxLvTexts.setOnMouseClicked(e -> {
			// Double-click edits the selected text; with no row selected nothing opens.
			if (e.getClickCount() == 2) fxHandleBtnTextEdit();
		});
	}

	/**
	 * Adds a text shown over the whole video and opens it for editing.
	 */
	@FXML public void fxHandleBtnTextAdd() {
		FormattedText ft = new FormattedText(jobModel);
		ft.setText(JavaApplication.getLabel("newtext"));
		// The text spans frame 0 to the last frame. A job with no frames still gets the range
		// 0..0.
		TextOverlay to = new TextOverlay(jobModel, ft, 0, Math.max(0, jobModel.getFramesCount() - 1));
		getJobPart().getTextList().add(to);
		// The list is rebuilt first so the new row exists to be selected and then edited.
		updateUi();
		fxLvTexts.getSelectionModel().selectLast();
		fxHandleBtnTextEdit();
	}

	@FXML public void fxHandleBtnTextEdit() {
		int idx = fxLvTexts.getSelectionModel().getSelectedIndex();
		// The index is checked against the part's list too, since the list view can lag behind it.
		if (idx < 0 || idx >= getJobPart().getTextList().size()) return;
		TextOverlay to = getJobPart().getTextList().get(idx);
		// Only one editor is open at a time.
		closePopOver();
		try {
			FxRootControl<PopOverTextOverlayEdit> rc = FxTools.load(AppFace.get().getFxml("PopOverTextOverlayEdit"));
			PopOverTextOverlayEdit edit = rc.controller;
			edit.setParent(this);
			edit.initControls();
			edit.setData(getJobPart(), to, true);
			popOver = new PopOver((Node) rc.root);
			popOver.setArrowLocation(PopOver.ArrowLocation.RIGHT_CENTER);
			popOver.setDetachable(false);
			popOver.show(fxLvTexts);
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}

	@FXML public void fxHandleBtnTextRemove() {
		int idx = fxLvTexts.getSelectionModel().getSelectedIndex();
		if (idx < 0 || idx >= getJobPart().getTextList().size()) return;
		// Closed before the removal, so no editor stays open on a removed overlay.
		closePopOver();
		getJobPart().getTextList().remove(idx);
		// Rebuilds the list, saves the job and redraws the frame after the removal.
		handleTextOverlayChange();
	}

	public void closePopOver() {
		if (popOver != null) popOver.hide();
		// Cleared even when hide was not needed, so the next check finds no popover.
		popOver = null;
	}

	/**
	 * An overlay was edited: show its text in the list, save the job and redraw the frame.
	 */
	public void handleTextOverlayChange() {
		updateUi();
		jobModel.changed(true);
		updateEditorPreview();
	}

	@Override
	protected void updateJobFromUi() {
		// The overlays are written by the popover as they are edited.
	}

	@Override
	protected void updateUiFromJob() {
		// The selection is kept by index across the rebuild. When the last row was removed, the
		// old index is out of range and nothing stays selected.
		int sel = fxLvTexts.getSelectionModel().getSelectedIndex();
		List<TextOverlay> list = getJobPart().getTextList();
		fxLvTexts.getItems().clear();
		for (TextOverlay to : list) {
			fxLvTexts.getItems().add(to.getText().getText());
		}
		if (sel >= 0 && sel < list.size()) fxLvTexts.getSelectionModel().select(sel);
	}

}
