/*
 * Shows one on/off switch that edits many identified entries listed in a table. The switch is a
 * button and a coloured label side by side in a row box, and clicking either flips a boolean
 * property. Listeners on that property restyle the label and reorder the pair. After addListener,
 * they also report the new state for the entry last clicked in the table and store it in the
 * selected row as "1" or "0". A reset restores the starting state to the switch and to every row.
 */
package MIRITO.display.jfx;

import MIRITO.comp.MultiToggle;
import MIRITO.comp.MultiToggle.MultiToggleEntry;
import MIRITO.comp.util.Controller;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

public class MultiTogglePane implements MultiPane<Boolean> {
	private static final String ONCOLBG = "lightgreen";
	private static final String ONCOLFILL = "blue";
	private static final String OFFCOLBG = "red";
	private static final String OFFCOLFILL = "white";
	@FXML
	private BorderPane main;
	@FXML
	private HBox main1;
	@FXML
	private Label caption;
	@FXML
	private Button button;
	@FXML
	private Label label;
	@FXML
	private TableView<MultiToggle.MultiToggleEntry> table;
	private Controller control;
	private String myId;
	private String wrapper;
	/**
	 * Id of the last clicked row; null until then, which keeps addListener's reporting off.
	 */
	private String current;
	private ObservableList<MultiToggleEntry> entries;
	/**
	 * Starting state from the record, where 1 means on; used again by the reset handler.
	 */
	private int value;
	private SimpleBooleanProperty switchedOn = new SimpleBooleanProperty(false);
	/**
	 * These colours start from the constants but are replaced by the record's values in the
	 * constructor.
	 */
	public String onColBg = ONCOLBG;
	public String onColFill = ONCOLFILL;
	public String offColBg = OFFCOLBG;
	public String offColFill = OFFCOLFILL;
	private InputRec.ToggleRec trec;

	public MultiTogglePane(Controller control, InputRec.MultiToggleRec _rec) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(this.getClass().getResource("multitoggle.fxml"));
			loader.setController(this);
			loader.setRoot(main);
			loader.load();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		wrapper = _rec.wrapper;
		this.entries = _rec.entries;
		trec = _rec.inputRec;
		this.control = control;
		caption.setText(trec.text);
		myId = trec.id;
		onColBg = trec.onBkCol;
		onColFill = trec.onTextCol;
		offColBg = trec.offBkCol;
		offColFill = trec.offTextCol;
		value = trec.value;
		setStyle(trec.value);	
		init(trec.off, trec.on, trec.value);
		// Added after init has set the starting state, so that first set does not mark the
		// controller resettable. Calling toFront moves a node to the end of the box's children, so
		// the label sits on the right when on and the button when off, the same order init sets
		// up.
		switchedOn.addListener((obs, old, switchedOn) -> {
			control.setResettable();
			if (switchedOn) {
				label.setText(trec.on);
				label.setStyle(String.format(Locale.US, "-fx-background-color: %s; -fx-text-fill: %s;", onColBg, onColFill));
				label.toFront();
			} else {
				label.setText(trec.off);
				label.setStyle(String.format(Locale.US, "-fx-background-color: %s; -fx-text-fill: %s", offColBg, offColFill));
				button.toFront();
			}
		});
	}

	/**
	 * Builds the switch for the starting state: only a value of 1 is on, any other number is off.
	 */
	private void init(String off, String on, int value) {
		label.setText(value == 1 ? on : off);
		main1.getChildren().clear();
		if (value == 1) main1.getChildren().addAll(button, label);
		else main1.getChildren().addAll(label, button);
		switchedOn.set(value == 1);
		button.setOnAction(event -> switchedOn.set(! switchedOn.get()));
		label.setOnMouseClicked(e -> switchedOn.set(! switchedOn.get()));
		setStyle(value);
		Text offText = new Text(off);
		Text onText = new Text(on);
		offText.applyCss();
		onText.applyCss();
		bindProperties();
		// The box is as wide as the longer of the two texts plus 70 pixels, and each half goes to
		// the label or the button.
		double width = Math.max(offText.getLayoutBounds().getWidth(), onText.getLayoutBounds().getWidth());
		main1.setPrefWidth(width + 70);
		main1.setMinWidth(width + 70);
		
		TableColumn<MultiToggleEntry, String> idColumn = new TableColumn<>("Id");
		idColumn.setSortable(false);
		idColumn.setStyle("-fx-font-size: 11;");
		idColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
		TableColumn<MultiToggleEntry, String> valueColumn = new TableColumn<>("Value");
		valueColumn.setEditable(true);
		valueColumn.setSortable(false);
		valueColumn.setStyle("-fx-font-size: 11; -fx-alignment: center-right;");
		valueColumn.setCellValueFactory(new PropertyValueFactory<>("val"));
		valueColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		// Typed text is reduced to "1" or "0": a number equal to 1 gives "1", e.g. "1.0", while
		// "2" gives "0"; non-numeric text gives "1" only if it reads "true", ignoring case. The
		// row is updated, then the switch follows.
		valueColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<MultiToggleEntry, String>>() {
			@Override
			public void handle(CellEditEvent<MultiToggleEntry, String> t) {
				Double d;
				String val = "0";
				try {
					d = Double.parseDouble(t.getNewValue());
					if (d == 1L) val = "1";}
				catch (NumberFormatException e) {
					try {if (Boolean.parseBoolean(t.getNewValue())) val = "1";} catch (Exception e1) {}
				}
				t.getTableView().getItems().get(t.getTablePosition().getRow()).setVal(val);
				switchedOn.setValue(val.equals("1") ? true : false);
			}
		});
		table.setEditable(true);
		table.getColumns().setAll(idColumn, valueColumn);
		table.setItems(entries);
		// The id is set before the switch so the listeners report the change for the clicked
		// entry; the row's text must parse as an integer.
		table.setOnMouseClicked(event -> {
			MultiToggleEntry o = table.getSelectionModel().getSelectedItem();
			if (o == null)
				return;
			current = o.id.get();
			switchedOn.setValue(Integer.parseInt(o.getVal()) == 1 ? true : false);
		});
		// Every row starts with the record's starting value as text.
		for (MultiToggle.MultiToggleEntry e : entries) e.setVal(Integer.toString(trec.value));
	}

	/**
	 * Picks the on colours for a value of 1 and the off colours otherwise.
	 */
	public void setStyle(int value) {
		label.setAlignment(Pos.CENTER);
		label.setStyle(String.format(Locale.US, "-fx-background-color: %s; -fx-text-fill: %s;", value == 1 ? onColBg : offColBg, 
				value == 1 ? onColFill : offColFill));
		main1.setAlignment(Pos.CENTER_LEFT);
	}

	
	/**
	 * The listener is applied to this pane's id and then to the current entry id, and the consumer
	 * gets the new state; only real changes of the property call it.
	 */
	public void addListener(Function<String, Function<String, Consumer<Boolean>>> listener) {
		switchedOn.addListener((obs, old, val) -> {
			if (current == null) return;
			control.setResettable();
			listener.apply(myId).apply(current).accept(val);
			entries.get(table.getSelectionModel().getSelectedCells().get(0).getRow()).setVal(val ? "1" : "0");
		});
	}

	public boolean getValue() { 
		return switchedOn.get(); 
	}
	public SimpleBooleanProperty switchOnProperty() { 
		return switchedOn; 
	}

	/**
	 * Label and button each take half of the box's width and all of its height.
	 */
	private void bindProperties() {
		label.prefWidthProperty().bind(main1.widthProperty().divide(2));
		label.prefHeightProperty().bind(main1.heightProperty());
		button.prefWidthProperty().bind(main1.widthProperty().divide(2));
		button.prefHeightProperty().bind(main1.heightProperty());
	}

	/**
	 * Called from the FXML; setting the switch back reports the change if an entry is current, and
	 * then every row gets the starting value.
	 */
	@FXML
	private void handleReset() {
		switchedOn.setValue(value == 1);
		for (MultiToggle.MultiToggleEntry e : entries) 
			e.setVal(Integer.toString(value));
	}

	@Override public String getWrapper() { return wrapper; }
	@Override public String getMyId() { return myId; }

	public ObservableList<? extends MultiEntry> getMEntries() { return entries; }
	public Node getPane() { return main; }
	public String getTitle() {
		return caption.getText();
	}

}
