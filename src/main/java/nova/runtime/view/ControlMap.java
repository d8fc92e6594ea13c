/*
 * Opens a resizable dialog in which each control of the runtime input panel appears as a draggable
 * label in a grid copied from the panel's current layout. The user drags labels between cells and
 * sets the row and column counts with two spinners; a count that would leave a label outside the
 * grid is reverted. On OK the chosen cells are written into each control's project layout
 * properties and applied to the real panes and to the panel's grid constraints. On Cancel nothing
 * outside the dialog changes.
 */
package nova.runtime.view;

import MIRITO.display.jfx.InputControlPanel;
import MIRITO.display.jfx.InputPane;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;

import nova.MainApp;
import nova.project.NMLayout;

public class ControlMap {

    /**
     * Starting counts, used until init reads the real layout.
     */
    private static final int RowCount = 4, ColCount = 3;

    @FXML
    BorderPane root;

    @FXML
    StackPane stack;

    @FXML
    Pane overlay;

    @FXML
    GridPane grid;

    @FXML
    Spinner<Integer> rowSpin, colSpin;

    private MainApp mainApp;
    private ArrayList<Label> labels = new ArrayList<>();
    /**
     * Maps each label back to the input pane it stands for; remap walks its keys.
     */
    private HashMap<Label, InputPane<?>> ltoN = new HashMap<>();
    /**
     * Pointer position inside the label at press time, which drag uses to keep the grab point
     * under the cursor.
     */
    private Double offX, offY;
    /**
     * False while a listener is putting a rejected spinner value back, so the change it causes is
     * ignored.
     */
    private boolean flag = true;
    private int rows = RowCount, cols = ColCount;
    private SpinnerValueFactory<Integer> rowSpinFactory, colSpinFactory;
    private Dialog<Boolean> dialog;
    private InputControlPanel controls;


    //Automatically called by FXML after @FXML fields are assigned.
    @FXML
    private void initialize(){

        // The clip follows the stack's size, so the grid draws nothing outside the visible area.
        Rectangle mask = new Rectangle(0, 0, 100, 100);
        grid.setClip(mask);
        mask.widthProperty().bind(stack.widthProperty());
        mask.heightProperty().bind(stack.heightProperty());

        // Both spinners allow 1 to 100 in steps of 1.
        rowSpinFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 100, rows, 1);
        colSpinFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 100, cols, 1);
        rowSpin.setValueFactory(rowSpinFactory);
        colSpin.setValueFactory(colSpinFactory);

        //silently revert row/column counts that would leave a control outside the grid
        rowSpinFactory.valueProperty().addListener((ov, o, n) -> {
            if(!flag) return;
            // With a label in row 3, lowering rows from 4 to 3 fails rowCheck and the spinner goes
            // back to 4.
            if(rowCheck(n)){
                rows = n;
                fixRowConstraints(grid, n);
            } else{
                flag = false;
                rowSpinFactory.setValue(o);
                flag = true;
            }
        });

        colSpinFactory.valueProperty().addListener((ov, o, n) -> {
            if(!flag) return;
            if(colCheck(n)){
                cols = n;
                fixColumnConstraints(grid, n);
            } else{
                flag = false;
                colSpinFactory.setValue(o);
                flag = true;
            }
        });
    }

    //sets up the dialog, waits for it to close and applies the layout on OK
    public void init(MainApp mainApp){
        this.mainApp = mainApp;

        //setup the contained main content
        try{
            // Loading runs initialize, which needs the injected fields; a failed load prints the
            // trace and opens no dialog.
            FXMLLoader loader = new FXMLLoader();
            loader.setController(this);
            loader.setLocation(getClass().getResource("ControlMap.fxml"));
            loader.load();

        } catch(IOException ioe){
            ioe.printStackTrace();
            return;
        }

        controls = mainApp.getRuntime().getNRTCanvas().getInputPanel();

        // The grid size comes from the highest row and column any control occupies, not from the
        // panel's constraints.
        int maxRow = 0, maxCol = 0;
        for(InputPane<?> np : controls.getIPanes()){
            Node n = np.getPane();
            Label l = new Label(np.getTitle());
            labels.add(l);
            ltoN.put(l, np);
            l.setStyle("-fx-padding: 5;");

            // Each label starts in the same cell as its pane.
            int row = GridPane.getRowIndex(n);
            int col = GridPane.getColumnIndex(n);
            maxRow = Math.max(maxRow, row);
            maxCol = Math.max(maxCol, col);

            grid.add(l, col, row);
            l.setOnMousePressed(this::pressed);
            l.setOnMouseReleased(this::released);
            l.setOnMouseDragged(this::drag);
        }

        rows = maxRow + 1;
        cols = maxCol + 1;

        // Setting the spinners runs their listeners, which apply the counts to the grid's
        // constraints; every label already fits.
        rowSpinFactory.setValue(rows);
        colSpinFactory.setValue(cols);

        dialog = new Dialog<>();
        dialog.setTitle("Control Panel Setup");
        dialog.setHeaderText("Drag and Drop Controls to Desired Positions.\nAdd/Remove Rows and Columns and Resize Dialog as Needed.");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(root);

        // In player mode the dialog has no owner window.
        if(!MainApp.playerMode){
            dialog.initOwner(mainApp.getRuntime());
        }

        dialog.setResizable(true);
        // Only OK maps to true; Cancel or closing leaves every pane where it was.
        dialog.setResultConverter((b) -> b == ButtonType.OK);

        Optional<Boolean> response = dialog.showAndWait();
        response.ifPresent((b) -> {
            if(b) remap();
        });
    }



    //updates nodes, panes, and model.
    private void remap(){

        // Tracks the largest used row and column, so the panel ends up with just enough equal
        // tracks.
        int xMax = 0, yMax = 0;
        for(Label l : ltoN.keySet()){
            InputPane<?> input = ltoN.get(l);
            NMLayout layout = mainApp.getProject().getLayout(input.getMyId());
            HashMap<String, String> props = layout.getProperties();

            Integer rix = GridPane.getRowIndex(l);
            Integer cix = GridPane.getColumnIndex(l);

            // Stored as strings in the control's layout properties, so the project keeps the new
            // position.
            props.put("row", rix.toString());
            props.put("col", cix.toString());

            yMax = Math.max(yMax, rix);
            xMax = Math.max(xMax, cix);

            GridPane.setColumnIndex(input.getPane(), cix);
            GridPane.setRowIndex(input.getPane(), rix);
        }

        fixRowConstraints(controls, yMax + 1);
        fixColumnConstraints(controls, xMax + 1);

        controls.requestLayout();
        controls.getParent().layout();
    }


    /**
     * Moves the label into the overlay so it can be placed freely; its grid row and column stay
     * set on the node.
     */
    private void pressed(MouseEvent event){
        Node source = (Node)event.getSource();
        grid.getChildren().remove(source);
        overlay.getChildren().add(source);
        offX = event.getX();
        offY = event.getY();
        event.consume();
    }

    private void released(MouseEvent event){
        Node source = (Node)event.getSource();
        overlay.getChildren().remove(source);

        //figure out exact position and adjust to nearest spot
        int column = (int)Math.floor(source.getLayoutX()*cols/grid.getWidth());
        // Scales the drop position to a cell: with x = 250, 3 columns and a grid 600 wide, column
        // = floor(1.25) = 1. Both indices are then clamped into the grid.
        int row = (int)Math.floor(source.getLayoutY()*rows/grid.getHeight());

        column = Math.max(0, Math.min(cols - 1, column));
        row = Math.max(0, Math.min(rows - 1, row));

        // A taken cell sends the label back to its old cell, whose indices are still set on it;
        // dropping a label on its own cell counts as taken and puts it back in the same place.
        if(occupied(row, column)){
            grid.getChildren().add(source);
        } else{
            grid.add(source, column, row);
        }

        event.consume();
    }

    private void drag(MouseEvent event){
        Node source = (Node)event.getSource();
        // getX and getY are in the label's own coordinates, so adding their change since the press
        // moves the label with the pointer.
        source.setLayoutX(source.getLayoutX() + event.getX() - offX);
        source.setLayoutY(source.getLayoutY() + event.getY() - offY);
        event.consume();
    }

    /**
     * Replaces all row constraints with equal percentages, 25 each for 4 rows, so the rows share
     * the height.
     */
    public static void fixRowConstraints(GridPane grid, int rows){
        double per = 100.0/rows;
        grid.getRowConstraints().clear();
        for(int i = 0; i < rows; ++i){
            RowConstraints r = new RowConstraints();
            r.setPercentHeight(per);
            grid.getRowConstraints().add(r);
        }
    }

    /**
     * Same as for rows: 3 columns get about 33.3 percent of the width each.
     */
    public static void fixColumnConstraints(GridPane grid, int cols){
        double per = 100.0/cols;
        grid.getColumnConstraints().clear();
        for(int i = 0; i < cols; ++i){
            ColumnConstraints c = new ColumnConstraints();
            c.setPercentWidth(per);
            grid.getColumnConstraints().add(c);
        }
    }

    /**
     * Compares the stored indices of every label, including the one being dragged.
     */
    private boolean occupied(int rix, int cix){
        for(Label l : labels){
            if(GridPane.getColumnIndex(l) == cix && GridPane.getRowIndex(l) == rix) return true;
        }
        return false;
    }

    /**
     * True only if every label's column index is below the proposed count; rowCheck applies the
     * same test to rows.
     */
    private boolean colCheck(Integer cols){
        for(Label l : labels){
            if(GridPane.getColumnIndex(l) >= cols) return false;
        }
        return true;
    }

    private boolean rowCheck(Integer rows){
        for(Label l : labels){
            if(GridPane.getRowIndex(l) >= rows) return false;
        }
        return true;
    }
}
