/*
 * Editor pane for one video job: it hosts a VideoPlayerV loaded from FXML, a FiltersPanel and a
 * list of cut sections. cutSections mirrors job.getCutSections() for the ListView, so adding and
 * removing must touch both lists. initialize builds the filters panel and radio group when the
 * FXML loads; setJob later fills the sections, loads the player and wires resizing, keys, list
 * cells and the job's data-reset observer. stop and resume pause and restart the player together
 * with thumbnail extraction, and analyzeVideo wraps an analysis run between the two. Preview
 * updates are skipped while an attached jobsView is not showing or setJob is still running.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import np.app.fixflick.FxApp;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.VideoThumbnailExtractor;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoEditor extends EditorBase {

    /**
     * UI mirror of the job's cut sections, bound to fxListCutSections in initialize.
     */
    public final ObservableList<CutSection> cutSections = FXCollections.observableArrayList();

    /**
     * Created in setJob; stop, resume, dispose and the preview updates rely on it.
     */
    public VideoPlayerV     player;

    @FXML
    public Button           fxBtnAddCutSect;

    @FXML
    public AnchorPane       playerRoot;

    @FXML
    public AnchorPane       fxPlayerPane;

    @FXML
    public AnchorPane       fxAnchorRight;

    @FXML
    public ImageView        fxImgLoader;

    @FXML
    public ImageView        fxImgExportOor;

    @FXML
    public ListView<CutSection> fxListCutSections;

    @FXML
    public VBox             fxVboxPlayer;

    @FXML
    public VBox             fxVbCutSections;

    @FXML
    public SplitPane        fxSplitPlayer;

    /**
     * Created here; initialize puts both export radio buttons into it.
     */
    @FXML
    public ToggleGroup      fxGroupSectionExport = new ToggleGroup();

    @FXML
    public RadioButton      fxRbSectIndividual;

    @FXML
    public RadioButton      fxRbSectMerged;

    public Job              job                  = null;

    private VideoPlayerKeyHandler keyHandler;

    /**
     * Last computed split fraction, read later by the runLater task in handlePlayerResized.
     */
    private float           dividerPosition      = 0.5f;

    public FiltersPanel     fp;

    private JobsViewAdvanced jobsView            = null;

    /**
     * Set and cleared only under thumbnailLock, so begin and cancel calls are issued in pairs.
     */
    private volatile boolean thumbnailsStarted   = false;

    private final Object    thumbnailLock        = new Object();

    protected void addSection () {

        // The job's model is updated before the observable list, and changed(false) marks the
        // edit; with two or more sections the export choice becomes available.
        CutSection cs = new CutSection(job);
        job.getCutSections().add(cs);
        job.changed(false);
        cutSections.add(cs);
        updateSectionRadioButtons();

    }

    @Override
    public void analyzeVideo (Delegs.BooleanObserver compl) {

        try {

            // Playback and thumbnails are stopped for the analysis; the callback resumes them
            // whatever the result, then forwards it to compl if one was given.
            stop();

            new VideoAnalysisRunner(job).analyzeVideo(new Delegs.BooleanObserver() {

                @Override
                public void invoke (boolean value) {

                    VideoEditor.this.resume();

                    if (compl != null) {

                        compl.invoke(value);

                    }

                }

            });

        } catch (Exception ex) {
        }

    }

    public void createCutSections () {

        // Appends without clearing, so handleJobDataReset clears first; the first section is
        // selected when there is any.
        for (CutSection cs : job.getCutSections().getList()) {

            cutSections.add(cs);

        }

        if (cutSections.size() > 0) {

            fxListCutSections.getSelectionModel().select(0);

        }

        updateSectionRadioButtons();

    }

    @Override
    public void dispose () {

        // Sets the base-class flag, then releases the player and closes every open popover.
        super.disposed = true;
        player.dispose();
        PopOverCreator.closeAllPops();

    }

    private void updateSectionRadioButtons () {

        try {

            // Individual versus merged export only matters with two or more sections; the null
            // checks cover calls before FXML injection.
            boolean canSetMerged = cutSections.size() > 1;

            if (fxRbSectIndividual != null) {

                fxRbSectIndividual.setDisable(!canSetMerged);

            }

            if (fxRbSectMerged != null) {

                fxRbSectMerged.setDisable(!canSetMerged);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    @FXML
    public void fxHandleBtnAddSection () {

        addSection();

    }

    @FXML
    public void fxHandleKeyPressed (KeyEvent e) {

        keyHandler.handle(e);

    }

    @FXML
    public void fxHandleToggleSectionExport () {

        // Clicking the already-selected radio can leave both unselected; the selection is then
        // rebuilt from the saved output setting instead of being stored.
        if (!fxRbSectIndividual.isSelected() && !fxRbSectMerged.isSelected()) {

            fxRbSectIndividual.setSelected(job.getOutputSettings().isExportSectionsIndividually());
            fxRbSectMerged.setSelected(!fxRbSectIndividual.isSelected());
            return;

        }

        job.getOutputSettings().setCutSectionsExportIndividually(fxRbSectIndividual.isSelected());

    }

    public ObservableList<CutSection> getCutSections () {

        return cutSections;

    }

    @Override
    public Stage getEditorDialogStage () {

        return FxApp.getApp().getMainStage();

    }

    @Override
    public FiltersPanel getFiltersPanel () {

        return fp;

    }

    @Override
    public Job getJob () {

        return job;

    }

    @Override
    public PlayerAnchorPane getPlayer () {

        return player;

    }

    /**
     * Runs from the job's observersDataReset, registered in setJob.
     */
    public void handleJobDataReset () {

        cutSections.clear();
        createCutSections();

    }

    public void handlePlayerResized () {

        try {

            if (fxSplitPlayer == null || player == null || playerRoot == null) {

                return;

            }

            // Example: a width of 800 with aspect 16/9 gives 450 plus a 40 pixel allowance, 490;
            // in a 700 high split that is 0.7. Aspects below 1 are raised to 1 and the fraction is
            // capped at 0.95.
            float aspectRatio = player.getAspectRatio();
            aspectRatio = Math.max(1.0f, aspectRatio);
            double divHeight = 40;

            float playerHeight = (float) ((playerRoot.getWidth() / aspectRatio) + divHeight);
            dividerPosition = (float) Math.min(0.95, playerHeight / (float) fxSplitPlayer.getHeight());
            Platform.runLater(new Runnable() {

                @Override
                public void run () {

                    fxSplitPlayer.setDividerPosition(0, dividerPosition);

                }

            });

        } catch (Exception e) {
        }

    }

    public void hideLoaderImage () {

        // Already hidden: nothing to do.
        if (!fxImgLoader.isVisible())
            return;

        fxImgLoader.setFitHeight(0);
        fxImgLoader.setFitWidth(0);
        fxImgLoader.setVisible(false);

    }

    @FXML
    public void initialize () {

        FfMpegExecutor.destroyAll();

        fxRbSectIndividual.setToggleGroup(fxGroupSectionExport);
        fxRbSectMerged.setToggleGroup(fxGroupSectionExport);
        fxListCutSections.setItems(cutSections);

        // The local fp shadows the field; the field receives the controller, and job is normally
        // still null here until setJob passes the real one.
        FxRootControl fp = FiltersPanel.getNewFiltersPanel();
        this.fp = (FiltersPanel) fp.controller;
        this.fp.setJob(job);
        this.fp.setEditor(this);

        fxAnchorRight.getChildren().add((AnchorPane) fp.root);

        startDelayedUpdateThread();
        updateSectionRadioButtons();

    }

    @Override
    protected void quickUpdatePreview () {

        // A hidden jobs view skips the quick refresh; a missing jobsView does not.
        if (jobsView != null && !jobsView.isShowing())
            return;

        if (player != null) {

            player.updateFiltersQuick();

        }

    }

    public void removeCutSection (CutSection cut) {

        // The last section cannot be removed; it is stretched back to the full range, frame 0 to
        // the job's frame count, instead.
        if (cutSections.size() > 1) {

            job.getCutSections().remove(cut);
            cutSections.remove(cut);
            job.changed(false);

        } else {

            cut.setStartFrame(0);
            cut.setEndFrame(player.getJobFramesCount());

        }

        updateSectionRadioButtons();

    }

    @Override
    public void resume () {

        super.resume();

        try {

            // Runs after the base resume; thumbnail extraction restarts only if stop cleared its
            // flag.
            player.resume();
            startThumbnailExtraction();

        } catch (Exception e) {

        }

    }

    public void setCutSectionEnd (int frame) {

        try {

            // With no selected section the next line throws, and the exception is swallowed, so
            // nothing changes.
            CutSection cut = fxListCutSections.getSelectionModel().getSelectedItem();
            cut.setEndFrame(frame);

        } catch (Exception e) {

        }

    }

    public void setCutSectionStart (int frame) {

        try {

            // Same as setCutSectionEnd: no selection means no change.
            CutSection cut = fxListCutSections.getSelectionModel().getSelectedItem();
            cut.setStartFrame(frame);

        } catch (Exception e) {

        }

    }

    @Override
    public boolean setJob (Job job) {

        try {

            // Keeps updateFilterCacheAndShowCurrentFrame from running during setup; finally clears
            // it even when setup throws.
            isInitJob = true;

            this.job = job;

            createCutSections();

            fp.setJob(this.job);
            boolean ise = this.job.getOutputSettings().isExportSectionsIndividually();
            fxRbSectIndividual.setSelected(ise);
            fxRbSectMerged.setSelected(!ise);

            FxRootControl fptc = FxTools.load(AppFace.get().getFxml("VideoPlayerV"));
            player = (VideoPlayerV) fptc.controller;
            player.setJob(job);
            player.setVideoEditor(this);
            playerRoot = (AnchorPane) fptc.root;

            // Index 0 places the player above the other contents of the box.
            fxVboxPlayer.getChildren().add(0, playerRoot);

            // Each width change recomputes the split divider from the player's aspect ratio.
            this.playerRoot.widthProperty().addListener(new ChangeListener<Number>() {

                @Override
                public void changed (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                    VideoEditor.this.handlePlayerResized();

                }

            });

            // Needs the player, so it is built after the player is loaded; the radios get event
            // filters from it.
            keyHandler = new VideoPlayerKeyHandler(player);
            this.fp.setVideoPlayerKeyHandler(keyHandler);

            keyHandler.setControlEventFilters(new Control[] { fxRbSectIndividual, fxRbSectMerged });

            fxListCutSections.setCellFactory(new Callback<ListView<CutSection>, ListCell<CutSection>>() {

                @Override
                public ListCell<CutSection> call (ListView<CutSection> p) {

                    return new CutSectionCell(p);

                }

            });

            this.job.observersDataReset.add(new Delegs.Action0() {

                @Override
                public void invoke () {

                    handleJobDataReset();

                }

            });

        } finally {

            isInitJob = false;

        }

        // Reached only when setup completes; an exception propagates after the flag is cleared.
        return true;

    }

    @Override
    public void setJobsView (JobsViewAdvanced jobsView) {

        this.jobsView = jobsView;

    }

    final void startThumbnailExtraction () {

        synchronized (thumbnailLock) {

            // The flag makes repeated resume calls begin extraction only once until
            // stopThumbnailExtraction clears it.
            if (!thumbnailsStarted) {

                try {

                    thumbnailsStarted = true;
                    VideoThumbnailExtractor.getExtractor().beginExtractThumbnails(job);

                } catch (Exception e) {
                }

            }

        }

    }

    @Override
    public void stop () {

        // Mirrors resume: base stop first, then player, then thumbnail cancel.
        super.stop();

        try {

            player.stop();
            stopThumbnailExtraction();

        } catch (Exception e) {

        }

    }

    final void stopThumbnailExtraction () {

        synchronized (thumbnailLock) {

            try {

                if (thumbnailsStarted) {

                    thumbnailsStarted = false;
                    VideoThumbnailExtractor.getExtractor().cancel();

                }

            } catch (Exception e) {
            }

        }

    }

    public void updateExportOor () {

        try {

            int cfi = player.getShowingFrameIndex();
            // A frame outside every active cut section is shown at half opacity with the
            // out-of-range image; inside one, both are restored.
            boolean oor = !job.getCutSections().isFrameInActiveCutSection(cfi);

            if (!oor) {

                if (fxImgExportOor != null) {

                    fxImgExportOor.setVisible(false);

                }

                player.fxImgVideo.setOpacity(1.0);

                return;

            }

            if (fxImgExportOor != null) {

                fxImgExportOor.setVisible(true);

            }

            player.fxImgVideo.setOpacity(.5);

        } catch (Exception ex) {

            JavaApplication.log(ex);

        }

    }

    @Override
    public void updateFilterCacheAndShowCurrentFrame () {

        // Full filter refresh, skipped during setJob and while an attached jobs view is hidden.
        if (isInitJob)
            return;

        if (jobsView != null && !jobsView.isShowing())
            return;

        if (player != null) {

            player.updateFilters();

        }

    }

}
