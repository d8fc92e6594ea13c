package nova.dependency;

import java.util.Collection;

import javafx.event.ActionEvent;
import javafx.scene.control.MenuItem;

import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import nova.MainApp;

/**
 * Represents a clear front-end undo controller for supporting undo/redo on the workspace.
 */
public final class UndoController {
    private UndoHistory history = new UndoHistory(); // Back-end edit history container
    private MenuItem undoItem;
    private MenuItem redoItem;
    private MainApp app;

    public UndoController(MainApp app) {this.app = app;}

    /**
     * Must be called before any edit is added or clear() runs, since refreshMenuItems uses both
     * items.
     */
    public final void bindMenuItems(MenuItem u, MenuItem r) {
        undoItem = u;
        redoItem = r;
        refreshMenuItems();

        u.setOnAction((ActionEvent e) -> {
            history.undo();
            refreshMenuItems();
        });
        r.setOnAction((ActionEvent e) -> {
            history.redo();
            refreshMenuItems();
        });
    }

    public final void clear() {
        history.discardAllEdits();
        refreshMenuItems();
    }

    private void refreshMenuItems() {
        // Refreshes the disable set of the menu items
        undoItem.setDisable(!history.canUndo());
        redoItem.setDisable(!history.canRedo());
        // Refresh the text display of the menu item
        undoItem.setText(history.canUndo() ? history.getUndoPresentationName() : "Undo");
        redoItem.setText(history.canRedo() ? history.getRedoPresentationName() : "Redo");
    }

    /**
     * These methods provide other NM components with a convenient means of raising undoable
     * edit objects (composite or simple) that need to be tracked in the undo history.
     */
    public final void addEdits(Collection<CanvasEdit> edits) {
        addEdits(edits, true);
    }

    public final void addEdit(CanvasEdit edit) {
        addEdit(edit, true);
    }

    /**
     * Grouped edits become one CompoundEdit, undone and redone as a single step.
     */
    public final void addEdits(Collection<CanvasEdit> edits, boolean significance) {
        addEdit(new CanvasEdit.CompoundEdit(edits, app), significance);
    }

    public final void addEdit(CanvasEdit edit, boolean significance) {
        // Binding happens before the edit enters the history, so it is ready if it is undone right
        // away.
        edit.bind(app);
        edit.setSignificant(significance);
        history.addEdit(edit);
        refreshMenuItems();
    }

    private void addEdit(UndoableEdit edit) {
        history.addEdit(edit);
        refreshMenuItems();
    }

    /**
     * An UndoHistory is an UndoManager that makes the edits next in line for undo
     * and redo publicly accessible.
     */
    public static final class UndoHistory extends UndoManager {

        /**
         * editToBeUndone and editToBeRedone are protected in UndoManager; these overrides make
         * them public for CanvasEdit.
         */
        @Override
        public final UndoableEdit editToBeUndone() {
            return super.editToBeUndone();
        }

        @Override
        public final UndoableEdit editToBeRedone() {
            return super.editToBeRedone();
        }
    }

    public final UndoHistory getHistory() {return history;}

}
