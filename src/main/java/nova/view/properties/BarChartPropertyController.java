/*
 * Edits one bar chart model through a property pane. initialize wires the controls once. install
 * copies an NMBarChart's values into the controls and then binds the model's properties to them.
 * unInstall unbinds and resets the controls so another chart can be installed. The input table
 * shows the model's own inputs list, so adding or deleting rows changes the chart directly, while
 * valueSources mirrors each row's value to keep already charted sources out of the select box.
 */
package nova.view.properties;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import nova.MainApp;
import nova.model.components.NMBarChart;
import nova.model.components.NMBarChart.NMBarChartItem;
import nova.model.components.NMChip;
import nova.model.components.NMComponent;
import nova.util.NumberField;
import nova.view.PropertyPaneController;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;
import nova.view.properties.util.ColorTableCell;
import nova.view.properties.util.TableDDRowFactory;

public class BarChartPropertyController extends IOPropertyController<NMBarChart> {
	
	private PropertyPaneController propertyPaneController;
	@FXML private BorderPane barChartPropertyPane;
	@FXML private GridPane yaxisPane;
	@FXML private Label nameLabel, plotLabel;
	@FXML private TextField nameField;
	@FXML private Label captionLabel;
	@FXML private TextField captionField;
	@FXML private NumberField plotField;
	@FXML private TextArea commentArea;
	@FXML private TableView<NMBarChartItem> content;
	@FXML private ToggleButton addCLBut;
	@FXML private Button delCLBut;
	@FXML private HBox arrayBox;
	@FXML private CheckBox arrayInputBox;
	@FXML private Spinner<Integer> dimSpin;
	@FXML private RadioButton  completeBut, continuousBut;
	@FXML private ComboBox<ValueSource> selectBox;
	@FXML private CheckBox pinBox;

	private IntegerProperty plotProperty = new SimpleIntegerProperty();
	private IntegerProperty dimProperty = new SimpleIntegerProperty();
	private NumberField ylowField = new NumberField();
	private NumberField yhighField = new NumberField();
	/**
	 * True only while adding mode is on; replace ignores every call otherwise.
	 */
	private Boolean adding = false;
	
	private ObservableList<NMBarChartItem> modelContent;
	/**
	 * Holds the value of each table row, rebuilt in install and kept in step by replace and delCL,
	 * so fillSelectBox can skip sources already charted.
	 */
	private ArrayList<ValueSource> valueSources = new ArrayList<ValueSource>();
	
	public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
    	this.propertyPaneController = propertyPaneController;
    	this.mainApp = mainApp;
    	this.mainApp.bindPopup(nameLabel, "Barchart", event->this.nameSelectAll());
    	this.captionLabel.setOnMouseClicked(event->this.captionSelectAll());
	}
	
	@FXML private void nameSelectAll() {
    	nameField.selectAll();
    	nameField.requestFocus();
	}

	@FXML private void captionSelectAll() {
    	captionField.selectAll();
    	captionField.requestFocus();
	}
	
	public Pane getPane() {
		return barChartPropertyPane;
	}
	
	/**
	 * Sets up the y-axis fields, the property bindings and the input table columns.
	 */
	@FXML @Override protected void initialize() {
		super.initialize(nameField, captionField);
		
		// The y-axis number fields are created in code, so they are placed here into columns 1 and
		// 2 of row 1 of the grid.
		yaxisPane.add(ylowField, 1, 1);
		yaxisPane.add(yhighField, 2, 1);
		
		plotProperty.bind(plotField.valueProperty());
		
		// create value factory
        SpinnerValueFactory<Integer> dimValueFactory;
		// Dimension range is 0 to 100, starting at 1; dimProperty follows the spinner so install
		// can bind the model's array dimension to it.
		dimValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100, 1);
		dimSpin.setValueFactory(dimValueFactory);
		dimProperty.bind(dimValueFactory.valueProperty());
		
		arrayBox.disableProperty().bind(arrayInputBox.selectedProperty().not());
		// The plot interval can only be edited while the complete radio button is not selected.
		plotLabel.disableProperty().bind(completeBut.selectedProperty());
		plotField.disableProperty().bind(completeBut.selectedProperty());
		
		plotField.setInteger(true);
		
		selectBox.disableProperty().bind(addCLBut.selectedProperty().not());
		// Picking a source adds it as a row through replace, which only acts while adding mode is
		// on.
		selectBox.setOnAction((e) -> {
			ValueSource vs;
			if((vs = selectBox.getSelectionModel().getSelectedItem()) == null) return;
			replace(vs, false);
			// Clearing the selection and removing the item is deferred until the current action
			// event has finished; the cleared selection fires this handler again with null, which
			// the check above ignores.
			Platform.runLater(() -> {
				selectBox.getSelectionModel().clearSelection();
				selectBox.getItems().remove(vs);;				
			});
		});		

		// Rows cannot be deleted while adding mode is on.
		delCLBut.disableProperty().bind(addCLBut.selectedProperty());
		
		final TableColumn legCol = new TableColumn("Legend");
		legCol.setCellValueFactory(new PropertyValueFactory<NMBarChartItem, String>("legend"));
		legCol.setCellFactory(TextFieldTableCell.<NMBarChartItem> forTableColumn());
		legCol.setOnEditCommit(new EventHandler<CellEditEvent<NMBarChartItem, String>>() {
	        @Override
	        public void handle(CellEditEvent<NMBarChartItem, String> t) {
	            NMBarChartItem item = t.getTableView().getItems().get(
	                    t.getTablePosition().getRow());
	            item.setLegend( t.getNewValue() );
	        }
	    });
		final TableColumn cmpCol = new TableColumn("Comp");
		// No cell factory is set, so this column is read-only and the default cell shows the
		// source's text.
		cmpCol.setCellValueFactory(new PropertyValueFactory<NMBarChartItem, ValueSource>("value"));
		// The colour column is taken from the third column declared in FXML, so the table must
		// declare at least three; setAll below places it after the two new columns.
		final TableColumn colCol = content.getColumns().get(2);
		colCol.setCellValueFactory(new PropertyValueFactory<NMBarChartItem, Color>("color"));
		colCol.setCellFactory(new Callback<TableColumn<NMBarChartItem, Color>, TableCell<NMBarChartItem, Color>>() {
			 
            public TableCell<NMBarChartItem, Color> call(TableColumn<NMBarChartItem, Color> col) {
            	return new ColorTableCell(colCol);
            }
        });
		colCol.setOnEditCommit((EventHandler<CellEditEvent<NMBarChartItem, Color>>) c -> c.getTableView().getItems()
				.get(c.getTablePosition().getRow()).setColor(c.getNewValue()));
		
		content.getColumns().setAll(legCol, cmpCol, colCol);
		content.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
	    // Rows are produced by TableDDRowFactory for this table.
	    content.setRowFactory(new TableDDRowFactory<NMBarChartItem> ( content ) );	    	 		
	}

	/**
	 * Fills the controls from the given bar chart and binds the model to them.
	*/
	public void install(NMBarChart barChart) {				
		this.model = barChart;		

		// Each control gets the model's value before the binds below, because a bind makes the
		// model take the control's current value.
		this.nameField.setText(this.model.nameProperty().get());
		recordInitialName();
		this.captionField.setText(this.model.captionProperty().get());
		
		super.install();

		this.ylowField.setValue(this.model.getYAxisLo());
		this.yhighField.setValue(this.model.getYAxisHi());
		
		// Both the editor text and the factory value are set, so the text shown and the committed
		// value match the model.
		this.dimSpin.getEditor().setText(this.model.getArrayDim().toString());
		this.dimSpin.getValueFactory().setValue(this.model.getArrayDim());
		
		this.plotField.setValue(this.model.getPlotInterval());
		
		this.arrayInputBox.setSelected(this.model.isArrayInput());
		
		this.pinBox.setSelected(this.model.isPinned());		
		
		this.commentArea.setText( this.model.getComment() );
		
		// Exactly one radio button is selected here; contPlot is later bound to continuousBut
		// alone.
		if(this.model.isContPlot()) 
			continuousBut.setSelected(true);
		else
			completeBut.setSelected(true);

		this.model.yAxisLoProperty().bind(ylowField.valueProperty());
		this.model.yAxisHiProperty().bind(yhighField.valueProperty());
		this.model.nameProperty().bind(nameField.textProperty());
		this.model.captionProperty().bind(captionField.textProperty());
		this.model.arrayDimProperty().bind(dimProperty);
		this.model.plotIntervalProperty().bind(plotField.valueProperty());
		this.model.arrayInputProperty().bind(arrayInputBox.selectedProperty());
		this.model.contPlotProperty().bind(continuousBut.selectedProperty());
		this.model.commentProperty().bind(commentArea.textProperty());
		// Pinned is the only bidirectional binding, so model changes to it also update the
		// checkbox.
		this.model.pinnedProperty().bindBidirectional(pinBox.selectedProperty());
		
		modelContent = model.getInputs();
		
		// valueSources is appended to, not reset, so clear or unInstall must run before another
		// chart is installed.
		for (NMBarChartItem item: modelContent)
			valueSources.add(item.getValue());
		
		content.setItems(modelContent);
		
		propertyPaneController.installProperty(this);
	}

	/**
	 * Clear what is needed to setup the controller for another install
	 */
	public void clear() {
		this.nameField.setText("");
		this.captionField.setText("");
		// Detaching the items stops the table from showing or editing the old model's inputs.
		this.content.setItems(null);
		this.commentArea.clear(); 
		setAdding(false);
		this.addCLBut.setSelected(false);
		this.valueSources.clear();
		this.model = null;
		this.models = null;
	}
	
	/**
	 * Unbinds the table and nameField from the model
	 * Call this when the controller properties should not affect the model properties any longer
	 */
	public void unInstall() {
		// Nothing is bound without a model, so a second call does nothing.
		if (this.model == null) return;

		super.unInstall();

		this.content.setItems(null);

		this.model.nameProperty().unbind();
		this.model.captionProperty().unbind();
		this.model.yAxisLoProperty().unbind();
		this.model.yAxisHiProperty().unbind();
		this.model.arrayDimProperty().unbind();
		this.model.plotIntervalProperty().unbind();
		this.model.arrayInputProperty().unbind();
		this.model.contPlotProperty().unbind();;
        this.model.pinnedProperty().unbindBidirectional(pinBox.selectedProperty());
		this.model.commentProperty().unbind();
		// clear runs only after unbinding; blanking the name and caption fields first would also
		// blank the model's name and caption.
		clear();
		this.modelContent = null;
		this.model = null;
		
		this.propertyPaneController.unInstallProperty();
	}
	
	public void setAdding(boolean active) {
		// A green background marks adding mode.
		content.setStyle(active?"-fx-background-color: lightgreen; -fx-padding: 5; -fx-font-size: 11;":
							 "-fx-padding: 0; -fx-font-size: 11;");
		// The select box is refilled each time adding starts, so it lists the components present
		// at that moment.
		if (active)
			fillSelectBox();
		else
			selectBox.getItems().clear();
			
		adding = active;
	}

	private void fillSelectBox() {
		// Offers each component that is a ValueSource not already charted; otherwise, if it is a
		// chip, offers each of its output pins not yet charted.
		for (NMComponent c: mainApp.getComponents2()) {
			if (c instanceof ValueSource && !valueSources.contains(c))
				selectBox.getItems().add((ValueSource)c);
			else if (c instanceof NMChip)
				for (PinPoint p: ((NMChip)c).getOutPinComps())
					if (!valueSources.contains(p))
						selectBox.getItems().add(p);
		}			
	}
	
	public void addCL() {
		// The selection is cleared so a row stays selected neither while adding nor when adding
		// ends.
		content.getSelectionModel().clearSelection();
		setAdding(addCLBut.isSelected());
	}

	public void delCL() {
		ObservableList<NMBarChart.NMBarChartItem> selected;
		selected = content.getSelectionModel().getSelectedItems();
		// Values are removed from valueSources before the rows, since the selection list follows
		// the table and shrinks once the rows go.
		selected.stream().forEach((item) -> {
			valueSources.remove(item.getValue());
		});
		modelContent.removeAll(selected);	
	}
	
	@Override
	/**
	 *  Adds the source specified as a bar chart input
	 */
	public void replace(ValueSource vs, boolean commit) {
		// Outside adding mode a chosen source is ignored.
		if (!adding) return;
		NMBarChartItem item;
		item = model.newTableColumn();
		// Colours cycle through STROKES by row count: with 2 existing rows the new item gets
		// STROKES[2 % length], so colours repeat once the rows outnumber the strokes.
		item.setColor(Color.web(NMBarChart.STROKES[modelContent.size() % NMBarChart.STROKES.length]));
		item.setLegend(vs.getName());
		item.setValue(vs);
		// If the list already holds an equal item, nothing is added and valueSources stays
		// unchanged.
		if (modelContent.contains(item)) return;
		valueSources.add(vs);
		modelContent.add(item);
	}

	@Override
	public TextField getNameField() {
		return nameField;
	}
}
