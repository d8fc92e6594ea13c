package MIRITO.comp.plugin.jfx;

import MIRITO.display.JNSFXPanelFX;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableListBase;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.util.Callback;

/**
 *
 * @implSpec
 * User can add one row at a time to the Table
 *        double[] row = new double[11]; 
 *        ... load with values
 *        TablePanel1 tp = new TablePanel1(...);
 *        tp.addToData(tp.createTableRow().add(row[0]).add(row[1]). ... .build());
 *
 */
public class TablePanel1 extends JNSFXPanelFX {
    
    public static final int INSET = 5;
    public static final int DEFCOLWIDTH = 50; 
    public static final int MAXWIDTH = 600;
    private String[] columns;
    private String[] ocolumns;
    private TableView<MyTableColumn> table;
    private int colsize;
    private int width;
    private int height;
    private TableRowList rowList = new TableRowList();
    private Double[] colWidth;
    private Double[] ocolWidth;
    private NumberFormat nf;

    /**
     * The main API here is the ability to just add a new row to the table by calling addToData(row)
     * Each row is built from a Vector<Double> called 'row' through the 'add(...)' method.
     * @param caption - caption expression passed to the panel
     * @param width - visible width of display
     * @param height - visible height of display
     * @param ocolumns - names of the columns
     * @param wdths - widths of columns used
     * @param front - unused
     * @param back - unused
     * @param title - title passed to the panel
     * @param x, y - location passed to the panel
     */
    public TablePanel1(StringExpression caption, int width, int height, String[] ocolumns, Double[] wdths, boolean front, boolean back, String title, int x, int y) {
        // Position, caption and title go to the panel; the width, height, names and widths are
        // kept here for fixColumns and initFX, which run later.
        super(caption,title, x, y);
        this.width = width;
        this.height = height;
        this.ocolumns = ocolumns;
        this.colsize = ocolumns.length;
        this.ocolWidth = wdths;
        // The FX runtime stays alive after its last window closes, so the panel can be shown again
        // without restarting the platform.
        Platform.setImplicitExit(false);
        nf = NumberFormat.getInstance(); nf.setMaximumFractionDigits(6);
        // Runs right away, so ocolumns and wdths need at least colsize entries or an index error
        // follows.
        fixColumns();
    }

    /**
     * Builds the column names and widths for colsize columns; when there are more columns
     * than names, the last name is repeated with an index suffix and the width is recomputed.
     */
    private void fixColumns() {
        columns = new String[colsize];
        colWidth = new Double[colsize];
        // When there are no more columns than names, each column keeps its own name and is at
        // least DEFCOLWIDTH wide.
        if (colsize <= ocolumns.length) {
            for (int i = 0; i < colsize; i++) {
                columns[i] = ocolumns[i]; colWidth[i] = Math.max(DEFCOLWIDTH, ocolWidth[i]); }
            return; }
        
        // Extra columns share the last name and width; for example names {"t","v"} with colsize 4
        // give "t", "v-0", "v-1", "v-2".
        int sep = ocolumns.length - 1;
        for (int i=0;i<sep;i++) {
            // These leading widths skip the DEFCOLWIDTH floor; zero widths are counted as
            // DEFCOLWIDTH in the sum below.
            columns[i] = ocolumns[i]; colWidth[i] = ocolWidth[i]; }
        String name = ocolumns[ocolumns.length - 1];
        for (int i=0;i< (colsize - sep);i++) {
            double wd = Math.max(DEFCOLWIDTH, ocolWidth[sep]);
            columns[i + sep] = String.format("%s-%d",name, i); 
            colWidth[i + sep] = wd; }
        
        // Zero widths count as DEFCOLWIDTH, so the total matches what the columns end up using.
        Double sum =
            Arrays.asList(colWidth).stream().collect(Collectors.summingDouble(dbl -> 
                (dbl==0)?DEFCOLWIDTH:dbl)); 
        // Adds both insets plus 19 pixels and caps the result at MAXWIDTH; for example widths
        // summing to 300 give 300 + 10 + 19 = 329.
        width = Math.min(MAXWIDTH, 
                       (int)(sum + (INSET*2) + 19));
    }

    @Override
    public void initFX() {
        // The whole build runs inside Synch; schedule() is called on it after the runnable is set
        // up.
        Synch r1 = new Synch(new Runnable() {
            @Override
            public void run() {
                setPrefSize(width, height);
                setMinSize(width, height);
                setStyle(String.format("-fx-padding: %d %d %d %d; -fx-background-color: white;", INSET, INSET, INSET, INSET));
                // table
                table = new TableView<>();
                table.setStyle("-fx-size: 11;");
                table.setEditable(false);
                table.setItems(rowList);
                TableColumn[] scolumns = new TableColumn[colsize];
                for (int i=0;i<colsize;i++) {
                    // modulo keeps the index inside the name and width arrays
                    // without a width the column is sized to its name
                    TableColumn col = new TableColumn(columns[i % columns.length]);
                    if ((colWidth == null) || (colWidth[i % colWidth.length] == 0)) {
                        col.setPrefWidth(new Text(columns[i % columns.length]).getBoundsInParent().getWidth()); 
                    } else {
                        col.setPrefWidth(colWidth[i % colWidth.length]); }
                    col.setCellValueFactory( new ColCallback(i));
                    col.setCellFactory(new MyTableCellCallBack(col)); // could overide base and have logic based upon data
                    col.setStyle("-fx-font-size: 10;");
                    scolumns[i] = col; }

                table.getColumns().setAll(scolumns);
                // Table size tracks the panel size less the padding on both sides.
                table.minWidthProperty().bind(minWidthProperty().add(-(INSET*2)));
                table.maxWidthProperty().bind(maxWidthProperty().add(-(INSET*2)));
                table.prefWidthProperty().bind(prefWidthProperty().add(-(INSET*2)));
                table.prefHeightProperty().bind(prefHeightProperty().add(-(INSET*2)));

                //      If a caption is provided, show it above the table
                if (caption != null) {
                    // A caption takes another 30 pixels of height above the table.
                    table.minHeightProperty().bind(minHeightProperty().add(-((INSET*2)+30)));
                    table.maxHeightProperty().bind(maxHeightProperty().add(-((INSET*2)+30)));

                    BorderPane ac = new BorderPane();
                    ac.setMaxSize(width, height + 30);
                    Label l;
                    ac.setTop(l = new Label(caption));
                    l.setPadding(new Insets(0,0,3,0));
                    ac.setCenter(table);
                    getChildren().add(ac); }
                else {
                    getChildren().add(table);
                    table.minHeightProperty().bind(minHeightProperty().add(-(INSET*2)));
                    table.maxHeightProperty().bind(maxHeightProperty().add(-(INSET*2))); }
            }
        });
        r1.schedule();
    }
        
    public List<TableColumn<MyTableColumn,?>> getColumns() {
        return(table.getColumns()); }
    
    private void init() {
        table.setItems(rowList); }

    /**
     * rebuild the columns for the new size and start with an empty row list
     */
    public void reset(int newColSize) {
        // Column counts are stored one higher than the requested size. When that count has not
        // changed, only the rows are cleared and the table is not rebuilt.
        if (colsize == newColSize+1) {
            reset(); return; }
        colsize = newColSize+1;
        fixColumns();
        rowList = new TableRowList();
        // initFX creates a new table, so init must follow it to attach the fresh row list; the old
        // table goes first, as initFX adds and does not replace.
        new Synch( () -> { getChildren().clear(); initFX(); init(); }).schedule();
    }
    /**
     * start with an empty row list
     */
    public void reset() {
        rowList = new TableRowList();
        Synch x = new Synch( new Runnable() {
            @Override
            public void run() {
                init(); }}); 
        x.schedule(); }

    public TableRowBuilder createTableRow() { return(new TableRowBuilder()); }

    public class TableRowBuilder {
        Vector<Double> row = new Vector<>();
        private TableRowBuilder() { }
        public TableRowBuilder add(Double rtn) {
            row.add(rtn); return(this); }
        public MyTableColumn build() {
            return(new MyTableColumn(this)); }
    }
    
    /**
     * event for adding to table
     * @param rtn 
     */
    public void addToData(MyTableColumn rtn) {
        // The row is added off the FX thread; the view learns of it only through the scheduled
        // refresh, because TableRowList fires no change events.
        rowList.add(rtn);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // rowList.size() is one past the last row, and scrolling there shows the newest
                // entry.
                table.scrollTo(rowList.size());
                table.refresh();
            }
        });
    }
    
    /**
     * 
     * @param rtns 
     */
    public void addToData(Collection<MyTableColumn> rtns) {
        // Rows are added in order, followed by a single refresh for the whole batch.
        for (MyTableColumn rtn : rtns) {
            rowList.add(rtn); }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                table.scrollTo(rowList.size());
                table.refresh();
            }
        });
    }
    
    /**
     * class item stored
     */
    public class MyTableColumn {
        SimpleStringProperty row[];
        private MyTableColumn(TableRowBuilder row) {
            int i=0;
            // Cells are formatted once, when the row is built, with at most six fraction digits; a
            // null value in the builder fails here.
            this.row = new SimpleStringProperty[row.row.size()];
            for (Double rw : row.row) {
                 this.row[i++] = new SimpleStringProperty(nf.format(rw)); }}}
            
    /**
     * administers the column information
     */
    class ColCallback implements Callback<TableColumn.CellDataFeatures<MyTableColumn, String>, ObservableValue<String>> {
        private int idx;
        public ColCallback(int idx) {
            this.idx = idx;
        }

        @Override
        public ObservableValue<String> call(TableColumn.CellDataFeatures<MyTableColumn, String> p) {
            // A row shorter than the column count shows "0.0" in the cells it lacks.
            try {
                return p.getValue().row[idx];
            } catch (ArrayIndexOutOfBoundsException abe) { }
            return new SimpleStringProperty("0.0");
        }
    }
    
    class MyTableCellCallBack implements Callback<TableColumn<MyTableColumn, String>, TableCell<MyTableColumn, String>> {
        Callback<TableColumn<MyTableColumn, String>, TableCell<MyTableColumn, String>> base;
        public MyTableCellCallBack(TableColumn<MyTableColumn, String> col) {
            // Keeps the column's current cell factory and wraps it, so cells stay default apart
            // from their alignment.
            base = col.getCellFactory();
        }
        @Override
        public TableCell<MyTableColumn, String> call(TableColumn<MyTableColumn, String> callback) {
            TableCell v = (TableCell)base.call(callback);
            // Numbers are aligned right so that their digits line up.
            v.setAlignment(Pos.BASELINE_RIGHT);
            return(v);
        }
    }
    
    /**
     * view adapter for items
     */
    public static class TableRowList extends ObservableListBase<MyTableColumn> {
        Vector<MyTableColumn> rows = new Vector<>();
        public boolean add(MyTableColumn t) { return(rows.add(t)); }
        public boolean addAll(Collection<? extends MyTableColumn> rows) {
            return(this.rows.addAll(rows)); }
        @Override
        public MyTableColumn get(int idx) { return(rows.elementAt(idx)); }
        @Override
        public int size() { return(rows.size()); }
    }
}
