/*
 * Builds table rows that let the user reorder a table's items by dragging one row onto another. A
 * drag carries only the source row's index on the dragboard. The target row accepts it if its own
 * index differs. The drop removes the item at that index and reinserts it at the target's
 * position, or at the end when dropped on an empty row, then selects it.
 */
package nova.view.properties.util;

import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;

/**
 * Allows drag and drop to any TableRow
 */
public class TableDDRowFactory<S> implements Callback<TableView<S>, TableRow<S>> {
    /**
     * Custom data format under which the dragged row's index is placed.
     */
    private static final DataFormat SERIALIZED_MIME_TYPE =
            new DataFormat("application/x-java-serialized-object");

    /**
     * Drops edit this table's items, not those of the view passed to call.
     */
    private TableView<S> table;
    public TableDDRowFactory(TableView<S> table) {
        this.table = table;
    }

    @Override
    public TableRow<S> call(TableView<S> tv) {
        TableRow<S> row = new TableRow<>();
        row.setOnDragDetected(event -> {
            if (!row.isEmpty()) {
                Integer index = row.getIndex();
                Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                db.setDragView(row.snapshot(null, null));
                ClipboardContent cc = new ClipboardContent();
                cc.put(SERIALIZED_MIME_TYPE, index);
                db.setContent(cc);
                event.consume();
            }
        });
        row.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            if (db.hasContent(SERIALIZED_MIME_TYPE)) {
                // Dropping a row onto itself is never accepted.
                if (row.getIndex() != ((Integer) db.getContent(SERIALIZED_MIME_TYPE)).intValue()) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                    event.consume();
                }
            }
        });

        row.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            if (db.hasContent(SERIALIZED_MIME_TYPE)) {
                int draggedIndex = (Integer) db.getContent(SERIALIZED_MIME_TYPE);
                // Removing first shifts later items up. In A, B, C, D, E, dragging B (index 1)
                // onto D (index 3) gives A, C, D, E after removal, then A, C, D, B, E after
                // inserting at 3, so B lands after D.
                S draggedElt = table.getItems().remove(draggedIndex);
                int dropIndex;

                if (row.isEmpty()) {
                    // An empty row lies past the last item, so the item is appended; the size is
                    // read after the removal.
                    dropIndex = table.getItems().size();
                } else {
                    dropIndex = row.getIndex();
                }
                table.getItems().add(dropIndex, draggedElt);
                event.setDropCompleted(true);
                table.getSelectionModel().select(dropIndex);
                event.consume();
            }
        });
        return row;
    }
}
