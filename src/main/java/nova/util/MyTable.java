package nova.util;

import MIRITO.display.JNSFXPanelFX;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableListBase;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

/**
 * Each row of the table represents a number of values as double, encapsulated in a MyTableRow object
 * The "builder" TableRowBuilder registers the values and yields the MyTableRow object
 *
 */
public class MyTable extends TableView<MyTable.MyTableRow> {

	public static final int DEFCOLWIDTH = 100;

	/**
	 * This is the list of known rows
	 */
	private TableRowList rowList;
	private NumberFormat nf = NumberFormat.getInstance();
	{
		// Up to six fraction digits, with the locale's grouping; e.g. 12345.123456789 shows as
		// 12,345.123457 in an English locale.
		nf.setMaximumFractionDigits(6);
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Initialize the table to the given column names
	 * @param colnames must be String aware of the visualized values
	 */
	public void initTable(Collection<String> colnames) {
        TableColumn[] cols = new TableColumn[colnames.size()];
        int idx = 0;
        for (String name: colnames) {
            TableColumn c;
            (c = new TableColumn(name)).setMinWidth(DEFCOLWIDTH);
            // idx follows the iteration order of colnames, so the n-th name labels the n-th value
            // of every row.
            c.setCellValueFactory(new ColCallback(idx));
            // wraps the column's current cell factory, only to adjust the alignment
            c.setCellFactory(new MyTableCellCallBack(c));
            cols[idx++] = c;
        }
		getColumns().setAll(cols);
	}

	public void reset() {
		// addToData uses the new list at once, even before the scheduled runnable attaches it to
		// the table.
		rowList = new TableRowList();
		Runnable sr = new Runnable() {
			@Override
			public void run() {
		       	setItems(rowList);	// the list that stores the actual values
		       	refresh();
			}
		};
		new JNSFXPanelFX.Synch(sr).schedule();
	}

	public TableRowBuilder createTableRow () {
		return new TableRowBuilder();
	}
	public List<List<String>> getData() {
		ArrayList<List<String>>data = new ArrayList<>();
		for (MyTableRow row: rowList.rows)
			data.add(Arrays.asList(row.row).stream().map(a -> a.get()).collect(Collectors.toList()));
		return (data);
	}
	public void addToData(MyTableRow row) {
        this.rowList.add(row);
        // The row is stored on the calling thread; scrolling and refreshing are queued for the FX
        // thread.
        Platform.runLater(new Runnable() {
			@Override
			public void run() {
				scrollTo(rowList.size());
				refresh();
			}
		});
	}
	public void addToData(Collection<MyTableRow> data) {
        this.rowList.addAll(data);
        Platform.runLater(new Runnable() {
			@Override
			public void run() {
				scrollTo(rowList.size());
				refresh();
			}
		});
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Maintains the MyTableRow list as Observable
	 */
	public static class TableRowList extends ObservableListBase<MyTableRow> {
		Vector<MyTableRow> rows = new Vector<>();
		@Override public MyTableRow get(int index) { return rows.elementAt(index);}
		@Override public int size() { return rows.size(); }
		/**
		 * add only appends to the vector and fires no list change, so addToData follows it with
		 * refresh to make new rows appear.
		 */
		@Override public boolean add(MyTableRow row) { return rows.add(row); }
		@Override public boolean addAll(Collection<? extends MyTableRow> c) { return rows.addAll(c); }
	}

	public class MyTableRow {
		SimpleStringProperty row [];
		private MyTableRow(TableRowBuilder builder) {
			int ix = 0;
			row = new SimpleStringProperty[builder.row.size()];
			for (Double val: builder.row) {
				// Values are formatted once here, so later changes to nf leave built rows as they
				// are; a null value makes the format call throw.
				row[ix++] = new SimpleStringProperty(nf.format(val));
			}
		}
	}

	public class TableRowBuilder {
		Vector<Double> row = new Vector<>();
		private TableRowBuilder() {}
		public TableRowBuilder add(Double col) {
			row.add(col);
			return this;
		}
		/**
		 * Copies the current values, so adding to this builder afterwards does not change a row
		 * already built.
		 */
		public MyTableRow build() {
			return new MyTableRow(this);	// not very elegant, access to f with private constructor
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * each row of the table is directly associated with an array of String properties (the columns)
	 */
	class ColCallback implements Callback<TableColumn.CellDataFeatures<MyTableRow, String>, ObservableValue<String>> {
	    private int idx = 0;
	    public ColCallback(int ix) { idx = ix;}
	    @Override public ObservableValue<String> call(TableColumn.CellDataFeatures<MyTableRow, String> x) {
	        SimpleStringProperty [] r = x.getValue().row;
	        // Rows shorter than the column count show an empty cell instead of failing.
	        return(idx < r.length ? r[idx] : new SimpleStringProperty(""));
	    }
	}

	//-----------------------------------------------------------------------------------------------------------------
	class MyTableCellCallBack implements Callback<TableColumn<MyTableRow, String>, TableCell<MyTableRow, String>> {
		Callback<TableColumn<MyTableRow, String>, TableCell<MyTableRow, String>> base;
		/**
		 * The column's cell factory is read here, before setCellFactory replaces it, so base is
		 * the previous factory and call never comes back into this wrapper.
		 */
		public MyTableCellCallBack(TableColumn<MyTableRow, String> tc) { base = tc.getCellFactory(); }
	        @Override
	        public TableCell<MyTableRow, String> call(TableColumn<MyTableRow, String> param) {
	        	TableCell<MyTableRow, String> tcell;
	          tcell = base.call(param);
	          tcell.setAlignment(Pos.BASELINE_RIGHT);
	            return (tcell);
	        }
	}

}
