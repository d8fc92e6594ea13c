/*
 * Table cell that shows and edits a Color value through a ColorPicker graphic, committing each new
 * pick to the table.
 */
package nova.view.properties.util;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.paint.Color;

public class ColorTableCell<T> extends TableCell<T, Color> {

    private final ColorPicker colorPicker;

    public ColorTableCell(TableColumn<T, Color> tableColumn) {
        this.colorPicker = new ColorPicker();
        // The picker follows the column's editable flag and is disabled when the column cannot be
        // edited.
        this.colorPicker.editableProperty().bind(tableColumn.editableProperty());
        this.colorPicker.disableProperty().bind(tableColumn.editableProperty().not());
        // Opening the picker selects this row and starts an edit, because the value listener
        // commits only while the cell is editing.
        this.colorPicker.setOnShowing(event -> {
            final TableView<T> tableView = getTableView();
            tableView.getSelectionModel().select(getTableRow().getIndex());
            tableView.edit(tableView.getSelectionModel().getSelectedIndex(), tableColumn);
        });
        this.colorPicker.valueProperty().addListener((ObservableValue<? extends Color> observable, Color oldValue, Color newValue) -> {
            if (isEditing()) {
                commitEdit(newValue);
            }
        });
        this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    @Override
    protected void updateItem(Color color, boolean empty) {
        super.updateItem(color, empty);
        this.setText(null);
        if (empty) {
            this.setGraphic(null);
        } else {
            // This happens while the cell is not editing, so setting the picker's value here does
            // not commit.
            colorPicker.setValue(color);
            this.setGraphic(colorPicker);
        }
    }
}
