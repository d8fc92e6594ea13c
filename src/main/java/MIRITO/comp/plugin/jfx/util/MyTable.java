/*
 * Shows rows of numbers in a JavaFX table, with each value formatted as text to at most six
 * fraction digits. Each column reads the cell at its fixed index from a row's string array and
 * draws it right-aligned. Rows are built with TableRowBuilder and appended through addToData. The
 * backing TableRowList exists only after reset() has run, so reset() must come before addToData or
 * getData. Because that list fires no change events, each change is followed by refresh().
 */
package MIRITO.comp.plugin.jfx.util;

import MIRITO.display.JNSFXPanelFX;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableListBase;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.text.Text;
import javafx.util.Callback;

public class MyTable extends TableView<MyTable.MyTableRow>
{
	public static final int DEFCOLWIDTH = 100;
	private TableRowList rowList;
	private NumberFormat nf;
	/**
	 * Holds the columns in display order; every change to it is pushed to the view with
	 * getColumns().setAll.
	 */
	private ArrayList<TableColumn<MyTableRow, String>> columns = new ArrayList<>();

	public MyTable()
	{
		nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(6);
	}

	public void initTable(Collection<String> colnames)
	{
		initTable(colnames, DEFCOLWIDTH);
	}

	/**
	 * Gives the columns indexes 0, 1, 2 and so on in the order that the collection iterates.
	 */
	public void initTable(Collection<String> colnames, int defcolwidth)
	{
		int cnt = 0;
		columns.clear();
		for(String colname : colnames)
		{
			TableColumn<MyTableRow, String> newcol = buildColumn(colname, cnt++, defcolwidth);
			columns.add(newcol);
		}
		getColumns().setAll(columns);
	}

	private TableColumn<MyTableRow, String> buildColumn(String colname, int cnt, int defcolwidth)
	{
		TableColumn<MyTableRow, String> newcol = new TableColumn<MyTableRow, String>(colname);
		newcol.setMinWidth(defcolwidth);
		// Widens the column past the default when the header text is wider, with a 4-pixel margin;
		// a 150-pixel header against a default of 100 gives 154.
		newcol.setPrefWidth(Math.max(new Text(colname).getBoundsInLocal().getWidth() + 4.0, defcolwidth));
		// The cell factory wrapper is built before setCellFactory replaces it, so it captures the
		// column's default factory.
		newcol.setCellValueFactory(new ColCallback(cnt));
		newcol.setCellFactory(new MyTableCellCallBack(newcol));
		return newcol;
	}

	public void addColumn(String colname)
	{
		addColumn(colname, DEFCOLWIDTH);
	}

	public void addColumn(String colname, int defcolwidth)
	{
		// Takes one past the highest index in use, so indexes are not reused after a removal: with
		// indexes 0, 1 and 2, removing 1 and then adding gives 3, not 1.
		int next = 0;
		for(TableColumn<MyTableRow, String> col : columns)
			next = Math.max(next, ((ColCallback) col.getCellValueFactory()).idx + 1);
		columns.add(buildColumn(colname, next, defcolwidth));
		getColumns().setAll(columns);
	}

	public void removeColumn(String colname)
	{
		for(Iterator<TableColumn<MyTable.MyTableRow, String>> iter = columns.iterator(); iter.hasNext();)
		{
			TableColumn<MyTableRow, String> col = iter.next();
			// Only the first column whose header equals colname is removed; if none matches, the
			// columns are reapplied unchanged.
			if(col.getText().equals(colname))
			{
				iter.remove();
			    break;
			}
		}
		
		getColumns().setAll(columns);
	}
	
	public void clear()
	{
	    reset();
		columns.clear();
	}
	
	public void reset() 
	{
		// A new empty list replaces the rows, and the view is pointed at it through
		// JNSFXPanelFX.Synch.
		rowList = new TableRowList();
		new JNSFXPanelFX.Synch(new Runnable(){
			public void run()
			{
				MyTable.this.setItems(rowList);
				MyTable.this.refresh();
			}
		}).schedule();			
	}

	public TableRowBuilder createTableRow()
	{
		return new TableRowBuilder();
	}

	public List<List<String>> getData()
	{
		ArrayList<List<String>> rtn = new ArrayList<List<String>>();
		for(MyTableRow row : rowList.rows)
			rtn.add(Arrays.asList(row.row).stream().map(t -> t.get()).collect(Collectors.toList()));

		return rtn;
	}
	
	public void addToData(MyTableRow newrow) 
	{
		rowList.add(newrow);
		Platform.runLater(new Runnable(){
			public void run(){
				try {
					// Scrolls to the second-to-last row, clamped to 0 when there are fewer than
					// two rows.
					MyTable.this.scrollTo(Math.max(0, rowList.size() - 2));
				} catch(Exception e) {}
				MyTable.this.refresh();
			}
		});
	}

	public void addToData(Collection<MyTableRow> newrows)
	{
		for(MyTableRow newrow : newrows)
			rowList.add(newrow);
		Platform.runLater(new Runnable(){
			public void run(){
				MyTable.this.scrollTo(rowList.size());
				MyTable.this.refresh();
			}
		});
	}

	/**
	 * add and addAll write straight to the ArrayList without beginChange or nextAdd, so no
	 * listener is told about new rows.
	 */
	public static class TableRowList extends ObservableListBase<MyTableRow>
	{
		ArrayList<MyTableRow> rows = new ArrayList<MyTableRow>();
		public boolean add(MyTableRow numbers){ return rows.add(numbers); }
		public boolean 	addAll(Collection<? extends MyTableRow> c){ return rows.addAll(c); } 
		@Override
		public MyTableRow get(int i){ return rows.get(i); }
		@Override
		public int size(){ return rows.size(); }
	}

	public class TableRowBuilder
	{
		ArrayList<Double> row = new ArrayList<Double>();

		private TableRowBuilder(){}

		public TableRowBuilder add(Double number)
		{
			row.add(number);
			return this;
		}

		public MyTableRow build()
		{
			return new MyTableRow(this);
		}
	}

	public class MyTableRow
	{
		SimpleStringProperty[] row;

		/**
		 * Copies and formats the builder's values at construction; later adds to the builder do
		 * not reach this row.
		 */
		private MyTableRow(TableRowBuilder builder)
		{
			int cnt = 0;
			row = new SimpleStringProperty[builder.row.size()];
			for (Double rv : builder.row)
				row[cnt++] = new SimpleStringProperty(nf.format(rv));
		}
	}

	class ColCallback implements Callback<TableColumn.CellDataFeatures<MyTableRow, String>, ObservableValue<String>>
	{
		private int idx;
		public ColCallback(int idx){ this.idx = idx;}
		public ObservableValue<String> call(TableColumn.CellDataFeatures<MyTableRow, String> p)
		{
			SimpleStringProperty[] cells = p.getValue().row;
			// A row with fewer values than the column index shows an empty cell: a two-value row
			// in column 3 shows "".
			return idx < cells.length ? cells[idx] : new SimpleStringProperty("");
		}
	}

	class MyTableCellCallBack implements Callback<TableColumn<MyTableRow, String>, TableCell<MyTableRow, String>>
	{
		Callback<TableColumn<MyTableRow, String>, TableCell<MyTableRow, String>> base;

		public MyTableCellCallBack(TableColumn<MyTableRow, String> column)
		{
			base = column.getCellFactory();
		}

		@Override
		public TableCell<MyTableRow, String> call(TableColumn<MyTableRow, String> column)
		{
			TableCell<MyTableRow, String> ce = base.call(column); 
			ce.setAlignment(Pos.BASELINE_RIGHT);
			return ce;
		}
	}
}
