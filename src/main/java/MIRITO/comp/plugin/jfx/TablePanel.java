/*
 * Shows a read-only table of numeric rows. TableRowBuilder collects doubles, and build turns them
 * into a MyTableColumn of formatted strings. addToData appends those to a TableRowList, a plain
 * observable view over a Vector. reset must run before addToData, because rowList stays null until
 * then. TableRowList.add fires no change events, so after each append a Platform.runLater task
 * scrolls and refreshes the table to show the new rows.
 */
package MIRITO.comp.plugin.jfx;

import MIRITO.display.JNSFXPanelFX;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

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

public class TablePanel extends JNSFXPanelFX {
	/**
	 * Panel padding; the table's size bindings subtract twice this value.
	 */
	public final static int INSET = 5;
	private String columns[];
	private TableView<MyTableColumn> table;
	private int colsize;
	private int width, height;
	private TableRowList rowList;
	/**
	 * Preferred width per column; a null array or a 0 entry falls back to the header's text width.
	 */
	private Double[] colWidth;
	private NumberFormat nf;

	public TablePanel(StringExpression ports, int width, int height, String[] columns, Double[] colWidth, boolean edit,
			boolean resize, String caption, int seqNo, int levNo) {
		super(ports, caption, seqNo, levNo);
		this.width = width;
		this.height = height;
		this.columns = columns;
		// columns is required, since its length sets the column count.
		this.colsize = columns.length;
		this.colWidth = colWidth;
		Platform.setImplicitExit(false);
		nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(6);
	}

	@Override
	public void initFX() {
		new Synch(new Runnable() {
			@Override
			public void run() {
				setPrefSize(width, height);
				setMinSize(width, height);
				setStyle(
						String.format("-fx-padding: %d %d %d %d; -fx-background-color: white;", INSET, INSET, INSET, INSET));
				table = new TableView<MyTableColumn>();
				table.setStyle("-fx-size: 11;");
				table.setEditable(false);
				TableColumn[] cols = new TableColumn[colsize];
				for (int i = 0; i < colsize; i++) {
					TableColumn col = new TableColumn(columns[i]);
					// A 0 or missing width takes the width of the header string, measured with a
					// default Text node.
					if (colWidth == null || colWidth[i] == 0)
						col.setPrefWidth(new Text(columns[i]).getBoundsInParent().getWidth());
					else
						col.setPrefWidth(colWidth[i]);
					col.setCellValueFactory(new ColCallback(i));
					// The column's default cell factory is read before being replaced, so the
					// wrapper delegates to the default and not to itself.
					col.setCellFactory(new MyTableCellCallBack(col));
					col.setStyle("-fx-font-size: 10;");
					cols[i] = col;
				}
				table.getColumns().setAll(cols);

				// minHeight,maxHeight => scrollbar visibility vs available height
				table.minWidthProperty().bind(TablePanel.this.minWidthProperty().add(-INSET * 2));
				table.maxWidthProperty().bind(TablePanel.this.maxWidthProperty().add(-INSET * 2));
				table.prefWidthProperty().bind(TablePanel.this.prefWidthProperty().add(-INSET * 2));
				table.prefHeightProperty().bind(TablePanel.this.prefHeightProperty().add(-INSET * 2));
				if (caption != null) {
					BorderPane borderPane = new BorderPane();
					// A further 30 pixels is held back for the caption row above the table.
					table.minHeightProperty().bind(TablePanel.this.minHeightProperty().add(-INSET * 2 - 30));
					table.maxHeightProperty().bind(TablePanel.this.maxHeightProperty().add(-INSET * 2 - 30));
					borderPane.setMaxSize(width, height + 30);
					Label label = new Label(caption);
					label.setPadding(new Insets(0, 0, 3, 0));
					borderPane.setTop(label);
					borderPane.setCenter(table);
					TablePanel.this.getChildren().add(borderPane);
				} else {
					TablePanel.this.getChildren().add(table);
					table.minHeightProperty().bind(TablePanel.this.minHeightProperty().add(-INSET * 2));
					table.maxHeightProperty().bind(TablePanel.this.maxHeightProperty().add(-INSET * 2));
				}
			}
		}).schedule();
	}

	public List<TableColumn<MyTableColumn, ?>> getColumns() {
		// Returns the table's own column list; it is null until the initFX task has run.
		return table.getColumns();
	}

	private void init() {
		table.setItems(rowList);
	}

	public void reset() {
		// The new list is created at once on the caller's thread, so addToData after reset fills
		// it even before the table is switched to it.
		rowList = new TableRowList();
		new Synch(new Runnable() {
			@Override
			public void run() {
				init();
			}
		}).schedule();
	}

	public TableRowBuilder createTableRow() {
		return new TableRowBuilder();
	}

	public void addToData(MyTableColumn tb) {
		rowList.add(tb);

		Platform.runLater(new Runnable() {
			public void run() {
				// Passes the row count, one past the last index, so the view moves to the end of
				// the table.
				table.scrollTo(rowList.size());
				table.refresh();
			}
		});

	}

	public void addToData(Collection<MyTableColumn> tbs) {
		for (MyTableColumn tb : tbs)
			rowList.add(tb);
		Platform.runLater(new Runnable() {
			public void run() {
				table.scrollTo(rowList.size());
				table.refresh();
			}
		});
	}

	/**
	 * get and size read the Vector, while add and addAll change it without notifying listeners.
	 */
	public static class TableRowList extends ObservableListBase<MyTableColumn> {
		Vector<MyTableColumn> rows;

		public TableRowList() {
			super();
			rows = new Vector<MyTableColumn>();
		}

		public boolean add(MyTableColumn tb) {
			return rows.add(tb);
		}

		public boolean addAll(Collection<? extends MyTableColumn> tbs) {
			return rows.addAll(tbs);
		}

		@Override
		public MyTableColumn get(int index) {
			return rows.elementAt(index);
		}

		@Override
		public int size() {
			return rows.size();
		}
	}

	/** each row is a bean, required to populate each row in a table */
	public class MyTableColumn {
		/**
		 * One property per value, each formatted once with the panel's nf: 0.1234567 becomes
		 * "0.123457".
		 */
		SimpleStringProperty[] row;

		/**
		 * Reached only through TableRowBuilder.build.
		 */
		private MyTableColumn(TableRowBuilder builder) {
			int i = 0;
			row = new SimpleStringProperty[builder.row.size()];
			for (Double y : builder.row) {
				row[i++] = new SimpleStringProperty(nf.format(y));
			}
		}

	}

	/**
	 * each row is mutable-bean, required to populate each row in a table
	 */
	public class TableRowBuilder {
		/**
		 * Values in call order; add returns the builder, so
		 * createTableRow().add(1.0).add(2.5).build() gives the cells "1" and "2.5".
		 */
		Vector<Double> row;

		private TableRowBuilder() {
			this.row = new Vector<Double>();
		}

		public TableRowBuilder add(Double y) {
			this.row.add(y);
			return this;
		}

		public MyTableColumn build() {
			return new MyTableColumn(this);
		}
	}

	class ColCallback
			implements Callback<TableColumn.CellDataFeatures<MyTableColumn, String>, ObservableValue<String>> {
		private int idx;

		public ColCallback(int idx) {
			this.idx = idx;
		}

		public ObservableValue<String> call(TableColumn.CellDataFeatures<MyTableColumn, String> cellDataFeatures) {
			// A row shorter than the column count shows "0.0" in each missing cell.
			try {
				return cellDataFeatures.getValue().row[idx];
			} catch (ArrayIndexOutOfBoundsException e) {
				return new SimpleStringProperty("0.0");
			}
		}
	}

	class MyTableCellCallBack implements Callback<TableColumn<MyTableColumn, String>, TableCell<MyTableColumn, String>> {
		Callback<TableColumn<MyTableColumn, String>, TableCell<MyTableColumn, String>> base;

		public MyTableCellCallBack(TableColumn<MyTableColumn, String> col) {
			this.base = col.getCellFactory();
		}

		@Override
		public TableCell<MyTableColumn, String> call(TableColumn<MyTableColumn, String> mytablecolumn) {
			// The default cell is kept and only its alignment is changed to right-aligned.
			TableCell t = base.call(mytablecolumn);
			t.setAlignment(Pos.BASELINE_RIGHT);
			return t;
		}
	}
}
