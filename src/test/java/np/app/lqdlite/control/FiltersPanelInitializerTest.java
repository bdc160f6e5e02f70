package np.app.lqdlite.control;

import static np.app.fixflick.control.filterpanels.FilterPanelsTest.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.op.TestMedia.*;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import np.app.fixflick.control.FiltersPanel;
import np.app.fixflick.control.FiltersPanelBase;

import org.junit.jupiter.api.Test;
import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.JobFactory;

/** The lite editor's colour pane (the basic colour panel every lite edition shows), as the initializer places it. */
class FiltersPanelInitializerTest {

	@Test
	void liteColourPaneEditsJobAndPreview() throws Exception {
		startApp();
		String file = media();
		VBox pane = new VBox();
		String was = FiltersPanelBase.COLORPANEL_FXML;
		VideoEditorLite ed = fx(() -> {
			FxRootControl<VideoEditorLite> rc = FxTools.load(AppFace.get().getFxml("VideoEditorLite"));
			rc.controller.setJob(JobFactory.getJob(file, null));
			FiltersPanelBase.COLORPANEL_FXML = "FilterPanelBasicColor";
			rc.controller.setFilterPanes(pane, null, null, null);
			FiltersPanelBase.COLORPANEL_FXML = was;
			// the cut section cells belong to the edition's root pane, left out here
			rc.controller.fxVboxPlayer.getChildren().set(1, pane);
			Stage st = new Stage();
			st.setScene(new Scene((Parent) rc.root, 900, 850));
			st.show();
			return rc.controller;
		});
		FiltersPanel fp = ed.getFiltersPanel();
		waitFor(() -> ed.getPlayer().getImageView().getImage() != null);
		assertSame(fp.fpColor.fxApRoot, fx(() -> pane.getChildren().get(0)));
		assertEquals(0, fx(() -> fp.fpColor.fxGridColor.getRowConstraints().get(8).getMaxHeight()));
		previewChanges(ed, () -> {
			fp.fpColor.fxChkFix.setSelected(true);
			slider(fp.fpColor.fxHbSaturation).setValue(1.8);
		});
		assertEquals("true", val(ed.getJob(), "jpColor", null));
		assertEquals("1.8", val(ed.getJob(), "jpColor", "saturation"));
		close(ed);
	}
}
