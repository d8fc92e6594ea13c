package nova.view.util;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.collections.ObservableList;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

public class DragCell<S> extends ListCell<S> {
    public DragCell(ListView<S> itemList, Function<List<S>, Boolean> moveElt) {
        this(itemList, moveElt, "");
    }

    /**
     * Configures the ListCell to function correctly with drag and drop.
     * @param itemList The ListView to which this cell is contained/attached.
     * @param moveElt A function called when an item is moved and rendering that item to the ListView.
     *                If the function prevents successful movement, this function should return
     *                false so that the move can be undone.
     * @param dragId The prefix put in front of the item's text in the Dragboard.
     */
    public DragCell(ListView<S> itemList, Function<List<S>, Boolean> moveElt, String dragId) {
        this(itemList, moveElt, null, dragId);
    }

    /**
     * Configures the ListCell to function correctly with drag and drop.
     * @param itemList The ListView to which this cell is contained/attached.
     * @param moveElt A function called when an item is moved and rendering that item to the ListView.
     *                If the function prevents successful movement, this function should return
     *                false so that the move can be undone.
     * @param allowDrag Return true if the ListCell can drag.
     * @param dragId The prefix put in front of the item's text in the Dragboard.
     */
    public DragCell(ListView<S> itemList, Function<List<S>, Boolean> moveElt,
                       Supplier<Boolean> allowDrag, String dragId) {
        super();

        final ListCell<S> self = this;

        // The dragboard carries dragId followed by the item's toString, and the drop finds the
        // item by that text, so items should have distinct toString values within one list.
        this.setOnDragDetected((event) -> { /* onDragStart */
            if (allowDrag != null && !allowDrag.get())
                return;
            if (this.getItem() == null)
                return;

            Dragboard db = this.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            S item = this.getItem();
            content.putString(String.format("%s%s", dragId, item.toString()));
            db.setContent(content);
            event.consume();
        });

        this.setOnDragOver((event) -> {
            // Consumed even when not accepted, so the event does not reach parent nodes.
            if (event.getGestureSource() != self && event.getDragboard().hasString()) {
                /* Accept moves only */
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });

        this.setOnDragEntered((event) -> {
            if (event.getGestureSource() != self && event.getDragboard().hasString()) {
                this.setOpacity(0.3);
            }
        });

        this.setOnDragExited((event) -> {
            if (event.getGestureSource() != self && event.getDragboard().hasString()) {
                this.setOpacity(1);
            }
        });

        this.setOnDragDropped((event) -> {
            // Dropping on an empty cell is ignored and the drop is not marked complete.
            if (this.getItem() == null)
                return;

            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasString()) {
                /* Get list of components */
                ObservableList<S> items = itemList.getItems();
                // Assumes the string starts with this cell's dragId; a shorter string from
                // elsewhere makes substring throw.
                String name = db.getString().substring(dragId.length());
                S item = this.getItem();

                /* Swap the component with this ListCell */
                S itemToMove = null;
                for (S eachItem: items) { /* Find the item with the same name */
                    if (eachItem.toString().equals(name)) {
                        itemToMove = eachItem;
                        break;
                    }
                }
                // Returns without setDropCompleted, so the source sees the drop as failed.
                if (itemToMove == null)
                    return; /* Do nothing if there was some issue with the drag event */
                int itemIdx = items.indexOf(item);
                int idxToMove = items.indexOf(itemToMove);

                // The two items swap places rather than the dragged one being inserted; if both
                // are the same item the list is unchanged.
                items.set(itemIdx, itemToMove);
                items.set(idxToMove, item);
                /* If the items failed to move, the previous order is restored. */
                if (moveElt != null && !moveElt.apply(items)) {
                    items.set(itemIdx, item);
                    items.set(idxToMove, itemToMove);
                }

                success = true;
            }

            /* Let the source know whether the string was successfully transferred and used */
            event.setDropCompleted(success);
            event.consume();
        });

        this.setOnDragDone((event) -> {
            event.consume();
        });
    }

    @Override
    protected void updateItem(S item, boolean empty) {
        super.updateItem(item, empty);
        this.setText(empty || item == null ? null : item.toString());
    }
}
