/*
 * Shows one mantissa/exponent spinner pair that edits many identified entries listed in a table,
 * and displays the number the pair stands for. Clicking a row makes its id current and loads its
 * mantissa and exponent into the spinners. From then on, spinner changes are passed to the
 * listeners given to addListener, under this pane's id and the current entry id, and written back
 * into the selected row. Edits typed into the table reach the listeners through the spinners in
 * the same way. A base of "1" removes the exponent controls and column, and the reset handler
 * returns the spinners and every entry to the starting values.
 */
package MIRITO.display.jfx;

import MIRITO.comp.MultiSpinner;
import MIRITO.comp.MultiSpinner.MultiSpinnerEntry;
import MIRITO.comp.util.Controller;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;

/**
 * Spinner for JavaFX controller
 * 
 */
public class MultiSpinnerPane implements MultiPane<Double> {
	@FXML
	private BorderPane main;
	@FXML
	private Spinner<Double> mantissaSpin;
	@FXML
	private Spinner<Integer> exponentSpin;
	@FXML
	private TableView<MultiSpinner.MultiSpinnerEntry> table;
	@FXML
	private Label valueDisplay;
	@FXML
	private Label unitDisplay;
	@FXML
	private Label title;
	@FXML
	private Label expoLabel;
	@FXML
	private AnchorPane expoPane;
	@FXML
	private AnchorPane spinPane;
	private Controller control;
	private int size;
	private double step;
	private double base;
	/**
	 * Last mantissa and exponent read by computeValue; the exponent listener in addListener reuses
	 * this mantissa.
	 */
	private double mantissa;
	/**
	 * Starting mantissa and exponent from the record, kept so the reset handler can restore them.
	 */
	private double value;
	private int exponent;
	private int evalue;
	private DoubleProperty spinValue = new SimpleDoubleProperty();
	private String myId;
	private String wrapper;
	/**
	 * Id of the row last clicked; it stays null until then, and both listeners added by
	 * addListener do nothing while it is null.
	 */
	private String current = null;
	private ObservableList<MultiSpinnerEntry> entries;
	private SpinnerValueFactory<Integer> exponentSpinFactory;
	private SpinnerValueFactory<Double> mantissaSpinFactory;

	public MultiSpinnerPane(Controller control, InputRec.MultiSpinnerRec _rec) {
		String fxml;
		final InputRec.SpinnerRec rec = _rec.inputRec;
		fxml = rec.isUnit() ? "multispinner1.fxml" : "multispinner.fxml";
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(this.getClass().getResource(fxml));
			loader.setController(this);
			// Loading injects the @FXML fields into this object, so it must run before any of them
			// is used; if it fails, the trace is printed and the first use of a field below throws
			// NullPointerException.
			main = (BorderPane) loader.load();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		this.control = control;
		wrapper = _rec.wrapper;
		title.setText(rec.text);
		myId = rec.id;
		size = rec.size;
		step = rec.step;
		entries = _rec.entries;
		value = rec.mvalue;
		evalue = rec.evalue;
		exponentSpinFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(rec.emin, rec.emax, rec.evalue);
		mantissaSpinFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(rec.mmin, rec.mmax, rec.mvalue, step);
		// The table's mantissa edit handler reuses this converter, so cells and spinner show the
		// same text form.
		mantissaSpinFactory.setConverter(SpinnerPane.mconvert);
		exponentSpin.setValueFactory(exponentSpinFactory);
		mantissaSpin.setValueFactory(mantissaSpinFactory);
		// These listeners are registered before any from addListener, so the value and its label
		// are already updated when the reporting listeners run.
		exponentSpin.valueProperty().addListener((obsval, oldval, newval) -> computeValue());
		mantissaSpin.valueProperty().addListener((obsval, oldval, newval) -> computeValue());
		expoLabel.setText(rec.base);
		// "e" selects Euler's number; any other text must parse as a number, e.g. "10" gives 10.0,
		// or a NumberFormatException is thrown.
		base = rec.base.equals("e") ? Math.E : Double.parseDouble(rec.base);
		base = rec.base.equals("e") ? Math.E : Double.parseDouble(rec.base);
		mantissaSpinFactory.setValue(value);
		exponentSpinFactory.setValue(evalue);
		// With base "1" only the mantissa is edited: the exponent pane is removed here and the
		// table gets no exponent column.
		if (rec.base.equals("1")) {
			spinPane.getChildren().remove(expoPane);
		}
		// The factories were built with the starting values, so the calls above may raise no
		// change event; this call fills in the value and its label either way.
		computeValue();
		valueDisplay.getStyleClass().add("mainlabel");
		valueDisplay.setText(InputControlPanel.nf.format(spinValue.get()));
		
		TableColumn<MultiSpinnerEntry, String> idColumn = new TableColumn<>("Id");
		idColumn.setSortable(false);
		idColumn.setStyle("-fx-font-size: 11;");
		idColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
		TableColumn<MultiSpinnerEntry, String> mantissaColumn = new TableColumn<>("Mantissa");
		mantissaColumn.setEditable(true);
		mantissaColumn.setSortable(false);
		mantissaColumn.setStyle("-fx-font-size: 11; -fx-alignment: center-right;");
		mantissaColumn.setCellValueFactory(new PropertyValueFactory<>("mantissa"));
		mantissaColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		// A typed mantissa is parsed and reformatted with the shared converter, stored in the
		// edited row, then pushed into the spinner, whose listeners report it if an entry is
		// current.
		mantissaColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<MultiSpinnerEntry, String>>() {
			@Override
			public void handle(CellEditEvent<MultiSpinnerEntry, String> t) {
				String newval = t.getNewValue();
				Double d = SpinnerPane.mconvert.fromString(newval);
				String val = SpinnerPane.mconvert.toString(d);
				t.getTableView().getItems().get(t.getTablePosition().getRow()).setMantissa(val);
				mantissaSpinFactory.setValue(d);
			}
		});
		if (!rec.base.equals("1")) {
			TableColumn<MultiSpinnerEntry, String> exponentColumn = new TableColumn<>("Exponent");
			exponentColumn.setEditable(true);
			exponentColumn.setSortable(false);
			exponentColumn.setStyle("-fx-font-size: 11; -fx-alignment: center-right;");
			exponentColumn.setCellValueFactory(new PropertyValueFactory<>("exponent"));
			exponentColumn.setCellFactory(TextFieldTableCell.forTableColumn());
			exponentColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<MultiSpinnerEntry, String>>() {
				@Override
				public void handle(CellEditEvent<MultiSpinnerEntry, String> t) {
					t.getTableView().getItems().get(t.getTablePosition().getRow()).setExponent(t.getNewValue());
					exponentSpinFactory.setValue(Integer.parseInt(t.getNewValue()));
				} 
			});
			table.getColumns().setAll(idColumn, mantissaColumn, exponentColumn);
		} else table.getColumns().setAll(idColumn, mantissaColumn);
		table.setEditable(true);
		table.setItems(entries);
		// The id is set before the spinner values so that their change events are reported for the
		// clicked entry; an empty selection is ignored. The exponent text is parsed even when no
		// exponent column is shown.
		table.setOnMouseClicked(event -> {
			MultiSpinnerEntry o = table.getSelectionModel().getSelectedItem();
			if (o == null)
				return;
			current = o.id.get();
			mantissaSpinFactory.setValue(Double.parseDouble(o.getMantissa()));
			exponentSpinFactory.setValue(Integer.parseInt(o.getExponent()));
		});
		// Each entry is given the starting mantissa, exponent and base.
		final double lbase = rec.base.equals("e") ? Math.E : Double.parseDouble(rec.base);
		for (MultiSpinnerEntry e : entries)
			e.setExp(value, evalue, lbase);
	}

	/**
	 * Combines both spinner values with the base through the shared Spinner computation and shows
	 * the result in the panel's number format.
	 */
	private void computeValue() {
		mantissa = mantissaSpin.getValue();
		exponent = exponentSpin.getValue();
		spinValue.setValue(MIRITO.comp.Spinner.computeValue(mantissa, exponent, base));
		valueDisplay.setText(InputControlPanel.nf.format(spinValue.get()));
	}

	/**
	 * The listener is applied first to this pane's id, then to the current entry id, and the
	 * resulting consumer takes the new combined value. Each call adds another pair of spinner
	 * listeners.
	 */
	public void addListener(Function<String, Function<String, Consumer<Double>>> listener) {
		mantissaSpin.valueProperty().addListener((obsval, oldval, newval) -> {
				if (current == null) return;
				// The mantissa is rounded to the step before it is combined, reported and written
				// into the row of the first selected cell.
				Double td = InputControlPanel.roundToStep(newval, step);
				Double tval = MIRITO.comp.Spinner.computeValue(td, exponent, base);
				computeValue();
				control.setResettable();
				listener.apply(myId).apply(current).accept(tval);
				entries.get(table.getSelectionModel().getSelectedCells().get(0).getRow()).setMantissa(
						SpinnerPane.mconvert.toString(td));
		});
		exponentSpin.valueProperty().addListener((obsval, oldval, newval) -> {
				if (current == null) return; 
				int newExponent = newval;
				// Combines the new exponent with the mantissa kept by the last computeValue.
				Double tval = MIRITO.comp.Spinner.computeValue(mantissa, newExponent, base);
				computeValue();
				control.setResettable();
				listener.apply(myId).apply(current).accept(tval);
				entries.get(table.getSelectionModel().getSelectedCells().get(0).getRow()).setExponent(
						Integer.toString(newExponent));
		});
	}

	/**
	 * Called from the FXML; restoring the spinners raises their change events, so the restored
	 * value is also reported when an entry is current, and then every entry is reset.
	 */
	@FXML
	private void handleReset() {
		mantissaSpinFactory.setValue(value);
		exponentSpinFactory.setValue(evalue);
		for (MultiSpinnerEntry e : entries)
			e.setExp(value, evalue, base);		
	}

	public String getWrapper() { return wrapper; }
	public String getMyId() { return myId; }
	public ObservableList<? extends MultiEntry> getMEntries() { return entries; }
	public Node getPane() { return main; }
	public String getTitle() { return title.getText(); }
}
