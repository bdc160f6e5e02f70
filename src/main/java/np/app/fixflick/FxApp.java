package np.app.fixflick;

import javafx.scene.Parent;
import javafx.scene.Scene;

import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.IToolbarDataProvider;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.db.PresetReader;
import np.app.fixflick.lite.RootSceneLite;

import org.op.tools.app.AppFace;
import org.op.tools.app.UndoRedo;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.video.job.Job;
import org.op.video.job.JobMetaProperties;

/**
 * The JavaFX application of the editor: its main scene is a RootScene, built from the root layout
 * (overlay pane and the edition's root view).
 */
public abstract class FxApp extends JavaFxApplication {

    /**
     * Undo and redo step the saved settings history of the active job.
     */
    private final UndoRedo undoRedo = new UndoRedo() {

        @Override
        public void undo() {
            // Does nothing when there is no job or the persistor takes no step. The editor is
            // refreshed only after a step was actually taken.
            Job job = getActiveJob();
            if (job != null && JobPersistor.getInstance().undo(job)) {
                refreshActiveEditor();
            }
        }

        @Override
        public void redo() {
            Job job = getActiveJob();
            if (job != null && JobPersistor.getInstance().redo(job)) {
                refreshActiveEditor();
            }
        }

    };

    public FxApp() {
        // Preset names written to a job's meta properties are looked up in the preset library.
        JobMetaProperties.JOBPRESETLOADER = new PresetReader();
    }

    /**
     * @return the running application
     */
    public static FxApp getApp() {
        // Throws ClassCastException if the running application is not an FxApp.
        return (FxApp) theInstance;
    }

    /**
     * @return the toolbar of the main scene
     */
    public Toolbar getToolbar() {
        // Relies on the main stage showing the RootScene made by createMainScene.
        return ((RootScene) getMainStage().getScene()).getToolbar();
    }

    @Override
    public UndoRedo getUndoRedo() {
        return undoRedo;
    }

    @Override
    protected Scene createMainScene() {
        FxRootControl<?> root = FxTools.load(AppFace.get().getFxml("RootSceneLite"));
        RootScene scene = new RootSceneLite((Parent) root.root);
        // The inherited overlayPane is where pseudo-modal dialogs are shown, so it must point at
        // this scene's overlay pane.
        overlayPane = scene.fxOverlayPane;
        return scene;
    }

    /**
     * @return the job of the active editor, else the single selected job, else null
     */
    private Job getActiveJob() {
        // A missing toolbar or data provider gives no job, e.g. before the main scene is shown.
        IToolbarDataProvider dp = getToolbar() == null ? null : getToolbar().getDataProvider();
        if (dp == null) {
            return null;
        }
        IEditor editor = dp.getActiveEditor();
        if (editor != null && editor.getJob() != null) {
            return editor.getJob();
        }
        // Falls back to the selected job, so undo also works from the job list when no editor is
        // open.
        return dp.getSelectedJobForCopy();
    }

    private void refreshActiveEditor() {
        IEditor editor = getToolbar().getDataProvider().getActiveEditor();
        if (editor != null) {
            // The filter panel is updated first so it shows the restored settings, then the frame
            // is rendered again.
            if (editor.getFiltersPanel() != null) {
                editor.getFiltersPanel().updateUiFromJob();
            }
            editor.updateFilterCacheAndShowCurrentFrame();
        }
    }

}
