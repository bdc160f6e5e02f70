/*
 * Reorders jobs within a ListView by drag and drop. The dragged cell puts a prefixed row index on
 * the dragboard, and other cells of the same list accept it as a MOVE. On drop, the job is removed
 * at that index, inserted at the target cell's index and selected. Subclasses supply the pane
 * whose opacity marks the dragged cell (0.4) and the hovered cell (0.6).
 */
package np.app.fixflick.view;

import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.collections.ObservableList;

import org.op.video.job.Job;

/**
 * A job list cell that can be dragged onto another cell of the same list to move its job there.
 * While a cell is dragged its root is dimmed; the cell under the pointer is marked.
 */
public abstract class ListCellJobsViewDraggable extends ListCell<Job> {

    /**
     * Marks the dragboard string as a job move; the source row index follows it, e.g. the prefix
     * plus "3" for row 3.
     */
    private static final String DRAG_KEY = "np.app.fixflick.job-index:";

    public ListCellJobsViewDraggable() {
        setOnDragDetected(event -> {
            // Empty cells start no drag.
            if (getItem() == null) {
                return;
            }
            Dragboard db = startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.putString(DRAG_KEY + getIndex());
            db.setContent(content);
            setCellOpacity(0.4);
            event.consume();
        });
        // Other drags (e.g. files dropped on the window) pass on to the scene.
        setOnDragOver(event -> {
            if (isJobDrag(event)) {
                // The source cell refuses itself as a target, but the event is still consumed so
                // the scene does not handle it.
                if (event.getGestureSource() != this) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }
                event.consume();
            }
        });
        setOnDragEntered(event -> {
            if (event.getGestureSource() != this && isJobDrag(event)) {
                setCellOpacity(0.6);
            }
        });
        setOnDragExited(event -> {
            if (event.getGestureSource() != this && isJobDrag(event)) {
                setCellOpacity(1.0);
            }
        });
        setOnDragDropped(event -> {
            if (isJobDrag(event)) {
                // The number after the prefix is the source row.
                int from = Integer.parseInt(event.getDragboard().getString().substring(DRAG_KEY.length()));
                // An empty cell below the rows maps to the last index; e.g. with 5 jobs, dropping
                // row 1 there gives to = 4, so the job ends up last.
                event.setDropCompleted(moveJob(getListView(), from, isEmpty() ? getListView().getItems().size() - 1 : getIndex()));
                event.consume();
            }
        });
        // Fires on the source cell, so its dimming is undone whether or not the drop completed.
        setOnDragDone(event -> {
            setCellOpacity(1.0);
            event.consume();
        });
    }

    /**
     * @return the root node of the cell's graphic, dimmed while dragging
     */
    protected abstract Pane getCellRoot();

    private boolean isJobDrag(DragEvent event) {
        Dragboard db = event.getDragboard();
        // The source must be a draggable cell of this same ListView. A matching string from
        // another list, or a drag whose source is not such a cell, is not treated as a move.
        return db.hasString() && db.getString().startsWith(DRAG_KEY)
                && event.getGestureSource() instanceof ListCellJobsViewDraggable
                && ((ListCellJobsViewDraggable) event.getGestureSource()).getListView() == getListView();
    }

    private static boolean moveJob(ListView<Job> list, int from, int to) {
        ObservableList<Job> items = list.getItems();
        // Bad indexes and same-row drops return false, so the drop is not marked completed and the
        // list stays unchanged.
        if (from < 0 || from >= items.size() || to < 0 || to >= items.size() || from == to) {
            return false;
        }
        // e.g. [A,B,C,D,E] from 1 to 3: removing B gives [A,C,D,E], and inserting at 3 gives
        // [A,C,D,B,E], so B lands on the target row.
        Job job = items.remove(from);
        items.add(to, job);
        list.getSelectionModel().clearAndSelect(to);
        return true;
    }

    private void setCellOpacity(double opacity) {
        Pane root = getCellRoot();
        // A null root leaves the opacity unchanged.
        if (root != null) {
            root.setOpacity(opacity);
        }
    }

}
