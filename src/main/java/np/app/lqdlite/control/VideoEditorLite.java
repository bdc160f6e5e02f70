/*
 * Lite video editor that puts a job's player view, the job's cut-section list and a filter panel
 * together. initialize binds the list to cutSections and starts the delayed update thread; setJob
 * then builds the cut sections, loads the VideoPlayerV view into the player box, installs cells
 * that each receive this editor, and re-runs handleJobDataReset when the job's data resets.
 * setFilterPanes builds the panel returned by getFiltersPanel, and setRootPane supplies the pane
 * that cut-section controls use for size updates.
 */
package np.app.lqdlite.control;

import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import np.app.fixflick.control.FiltersPanel;
import np.app.fixflick.control.JobsViewAdvanced;
import np.app.fixflick.control.VideoEditor;
import np.app.fixflick.control.VideoPlayerV;

import np.app.lqdlite.view.VideoEditorCutSectionLiteListCell;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoEditorLite extends VideoEditor {

    private Pane filterPane1 = null;
    private Pane filterPane2 = null;
    private Pane filterPane3 = null;
    private Pane filterPane4 = null;
    private RootPane rootPane;

    /**
     * The panel setFilterPanes built; null before.
     */
    @Override
    public FiltersPanel getFiltersPanel() {
        return fp;
    }

    public RootPane getRootPane() {
        return rootPane;
    }

    @Override
    @FXML
    public void initialize() {
        // Stops ffmpeg processes tracked by FfMpegExecutor before the editor starts its own work.
        FfMpegExecutor.destroyAll();
        this.fxListCutSections.setItems(cutSections);
        startDelayedUpdateThread();
    }

    public void setFilterPanes(Pane filterPane1, Pane filterPane2, Pane filterPane3, Pane filterPane4) {
        this.filterPane1 = filterPane1;
        this.filterPane2 = filterPane2;
        this.filterPane3 = filterPane3;
        this.filterPane4 = filterPane4;
        this.fp = new FiltersPanelInitializer().initFiltersPanel(this, this.filterPane1, this.filterPane2, this.filterPane3, this.filterPane4);
    }

    @Override
    public boolean setJob(Job job) {
        this.job = job;
        createCutSections();

        FxRootControl ctrl = FxTools.load(AppFace.get().getFxml("VideoPlayerV"));
        this.player = (VideoPlayerV) ctrl.controller;
        this.player.setJob(this.job);
        this.player.setVideoEditor(this);

        this.playerRoot = (AnchorPane) ctrl.root;
        // Index 0 places the player above the other children of the player box.
        fxVboxPlayer.getChildren().add(0, this.playerRoot);

        // Unbounded max sizes plus ALWAYS grow let the player fill the space in either an HBox or
        // a VBox parent.
        this.playerRoot.setMaxHeight(Double.MAX_VALUE);
        this.playerRoot.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(playerRoot, Priority.ALWAYS);
        VBox.setVgrow(playerRoot, Priority.ALWAYS);

        fxListCutSections.setCellFactory(new Callback<ListView<CutSection>, ListCell<CutSection>>() {
            public final ListCell<CutSection> call(ListView<CutSection> listView) {
                // Each cell gets this editor so its controls can reach the player, job and root
                // pane.
                return new VideoEditorCutSectionLiteListCell(VideoEditorLite.this);
            }
        });

        // A new observer is added on each setJob call, and this editor keeps no reference to it
        // for later removal.
        this.job.observersDataReset.add(new Delegs.VoidObserver() {
            public final void invoke() {
                handleJobDataReset();
            }
        });
        return true;
    }

    @Override
    public void setJobsView(JobsViewAdvanced parent) {
    }

    public void setRootPane(RootPane rootPane) {
        this.rootPane = rootPane;
    }

}//end VideoEditorLite
