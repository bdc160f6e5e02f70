package np.app.fixflick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.Toolbar;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.video.player.VideoPlayerC;

/**
 * The main window's scene: the overlay pane for pseudo-modal dialogs over the root view. Files
 * dropped on the window become jobs (createJobs).
 */
public abstract class RootScene extends Scene {

    protected Pane rootPane;

    /** Pane over the window that pseudo-modal dialogs are shown on. */
    protected Pane fxOverlayPane;

    /**
     * Set while a pseudo-modal dialog shows; drag and drop is refused meanwhile.
     */
    private boolean showingModalDialog = false;

    public RootScene(Parent root) {
        super(root);
        // The root must be a Pane, or this cast throws.
        rootPane = (Pane) root;
        // initControls runs inside this constructor, before the subclass's field initializers have
        // run, so it must not rely on them.
        initControls();
        initDragAndDrop();
    }

    /**
     * Creates jobs from the given files and shows them.
     */
    public abstract void createJobs(List<File> files);

    public abstract Toolbar getToolbar();

    /**
     * Fills the scene from the root layout: sets fxOverlayPane and loads the root view.
     */
    protected abstract void initControls();

    public Stage getStage() {
        return (Stage) getWindow();
    }

    public boolean isShowingModalDialog() {
        return showingModalDialog;
    }

    public void setShowingModalDialog(boolean showingModalDialog) {
        this.showingModalDialog = showingModalDialog;
    }

    /**
     * Stops playback and the background work of the players (e.g. while a dialog runs).
     */
    public void stopPlayers() {
        // Errors are logged, not thrown, so a failing player cannot stop the caller, e.g. a dialog
        // that is opening.
        try {
            // The shared player is stopped even when no editor is active.
            VideoPlayerC.getInstance().stop();
            IEditor editor = getActiveEditor();
            if (editor != null) {
                editor.stop();
            }
        } catch (Exception e) {
            JavaApplication.log(e);
        }
    }

    /**
     * Resumes the background work of the players stopped by stopPlayers.
     */
    public void resumePlayers() {
        try {
            IEditor editor = getActiveEditor();
            if (editor != null) {
                editor.resume();
            }
        } catch (Exception e) {
            JavaApplication.log(e);
        }
    }

    private IEditor getActiveEditor() {
        Toolbar toolbar = getToolbar();
        if (toolbar == null || toolbar.getDataProvider() == null) {
            return null;
        }
        return toolbar.getDataProvider().getActiveEditor();
    }

    /**
     * Files (and folders, expanded) dropped on the window go to createJobs, unless a modal dialog
     * is showing.
     */
    private void initDragAndDrop() {
        setOnDragOver((DragEvent event) -> {
            Dragboard db = event.getDragboard();
            // A drag is accepted only when it carries files and no modal dialog shows; the event
            // is consumed either way.
            if (db.hasFiles() && !showingModalDialog) {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });
        setOnDragDropped((DragEvent event) -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasFiles() && !showingModalDialog) {
                success = true;
                // Dropped folders are expanded into their files, and the files are sorted by name,
                // so jobs are made in name order rather than drop order.
                final List<File> files = new ArrayList<File>(FileTools.getAllFiles(db.getFiles()));
                FileTools.sortByName(files);
                // Jobs are made after the drop ends, since making them may open dialogs.
                Platform.runLater(() -> createJobs(files));
            }
            // false tells the drag source that nothing was taken.
            event.setDropCompleted(success);
            event.consume();
        });
    }

}
