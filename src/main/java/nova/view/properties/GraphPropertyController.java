/*
 * Drives the property pane for a graph component. It binds form controls to one graph model, or to
 * several at once, and edits the graph's list of plotted inputs through a table. install copies
 * model values into the controls and then binds the model's properties to them. multiInstall
 * gathers each model's properties into index-aligned arrays and passes them to multiSetup.
 * unInstall releases the matching bindings and then clears the form. While the add toggle is on, a
 * combo box lists sources not yet plotted, and picking one appends a row with a rotating stroke
 * color; valueSources tracks the plotted sources so none is offered twice.
 */
package nova.view.properties;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static javafx.scene.control.SelectionMode.MULTIPLE;
import static nova.model.components.NMGraph.STROKES;
import static nova.model.components.NMGraph.noFixedAxis;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;

import nova.MainApp;
import nova.model.components.NMChip;
import nova.model.components.NMComponent;
import nova.model.components.NMGraph;
import nova.model.components.NMGraph.NMGraphItem;
import nova.util.NumberField;
import nova.view.PropertyPaneController;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;
import nova.view.properties.util.ColorTableCell;
import nova.view.properties.util.TableDDRowFactory;

public class GraphPropertyController extends IOPropertyController<NMGraph> {
	private PropertyPaneController propertyPaneController;

	@FXML
	private BorderPane graphPropertyPane;
	@FXML
	private GridPane main;
	@FXML
	private Label nameLabel;
	@FXML
	private TextField nameField;
	@FXML
	private Label captionLabel;
	@FXML
	private TextField captionField;
	@FXML
	private TableView<NMGraphItem> content;
	@FXML
	private ToggleButton addCLBut;
	@FXML
	private Button delCLBut;
	@FXML
	private CheckBox multiAxesBox;
	@FXML
	private CheckBox compareBox;
	@FXML
	private Label plotLabel;
	@FXML
	private NumberField plotField;
	@FXML
	private NumberField toleranceField;
	@FXML
	private CheckBox arrayInputBox;
	@FXML
	private HBox loBox;
	@FXML
	private HBox hiBox;
	@FXML
	private CheckBox xAxisBox;
	@FXML
	private RadioButton completeBut;
	@FXML
	private RadioButton continuousBut;
	@FXML
	private NumberField xLoField;
	@FXML
	private NumberField xHiField;
	@FXML
	private Label xClockLabel;
	@FXML
	private CheckBox pinBox;
	@FXML
	private CheckBox multiBox;
	@FXML
	private TextArea commentArea;
	@FXML
	private ToggleGroup plotGroup;
	@FXML
	private ComboBox<ValueSource> selectBox;

	/**
	 * True while the add toggle is on. setAdding is the only place that writes it, and replace
	 * ignores every source unless it is set.
	 */
	private Boolean adding = false;
	/**
	 * The graph's own inputs list, shared with the table, so adding or removing rows changes the
	 * model directly; it is null between clear and the next install.
	 */
	private ObservableList<NMGraphItem> modelContent;

	// field properties for multi-selection
	private BooleanProperty[] multiAxesProps;
	/**
	 * Each array holds one property per selected model, in the same order as the models given to
	 * multiInstall, so unInstall can release them all in a single loop.
	 */
	private BooleanProperty[] arrayInputProps;
	private BooleanProperty[] pinnedProps;
	private BooleanProperty[] multiProps;
	private BooleanProperty[] compareProps;
	private IntegerProperty[] plotIntervalProps;
	private DoubleProperty[] toleranceProps;
	private DoubleProperty[] xloProps;
	private DoubleProperty[] xhiProps;
	private StringProperty[] commentProps;

	/**
	 * Local mirrors of the number fields' values, bound one-way from the fields in initialize and
	 * passed to multiSetup in place of the fields' own value properties.
	 */
	private IntegerProperty plotProperty = new SimpleIntegerProperty();
	private DoubleProperty toleranceProperty = new SimpleDoubleProperty();
	private DoubleProperty xloProperty = new SimpleDoubleProperty();
	private DoubleProperty xhiProperty = new SimpleDoubleProperty();

	/**
	 * Sources already shown as table rows: fillSelectBox skips these, while delCL and clear remove
	 * entries from it.
	 */
	private ArrayList<ValueSource> valueSources = new ArrayList<ValueSource>();

	@Override
	public void init(PropertyPaneController ppc, MainApp app) {
		propertyPaneController = ppc;
		mainApp = app;
		app.bindPopup(nameLabel, "LineGraph", event -> nameSelectAll());		
		// Clicking the caption label selects the caption text and moves focus to it, as the name
		// label's action does for the name.
		captionLabel.setOnMouseClicked(event -> captionSelectAll());
	}

	@FXML
	private void nameSelectAll() {
		nameField.selectAll();
		nameField.requestFocus();
	}

	@FXML
	private void captionSelectAll() {
		captionField.selectAll();
		captionField.requestFocus();
	}

	@Override
	public Pane getPane() {
		return graphPropertyPane;
	}

	@Override
	@FXML
	protected void initialize() {
		super.initialize(nameField, captionField);

		// Multiple selection lets delCL remove several rows at once.
		content.getSelectionModel().setSelectionMode(MULTIPLE);
		content.setRowFactory(new TableDDRowFactory<NMGraphItem>(content));

		plotProperty.bind(plotField.valueProperty());
		toleranceProperty.bind(toleranceField.valueProperty());
		xloProperty.bind(xLoField.valueProperty());
		xhiProperty.bind(xHiField.valueProperty());

		// Comparison mode and adding exclude each other: with compare on, the add toggle is
		// disabled; while adding, delete is disabled and the source picker is enabled.
		addCLBut.disableProperty().bind(compareBox.selectedProperty());
		delCLBut.disableProperty().bind(addCLBut.selectedProperty());
		selectBox.disableProperty().bind(addCLBut.selectedProperty().not());
		multiAxesBox.disableProperty().bind(compareBox.selectedProperty());

		// The fixed x bounds are visible only when the x-axis box is ticked, and the clock label
		// shows otherwise; the plot interval is greyed out for complete plots.
		hiBox.visibleProperty().bind(xAxisBox.selectedProperty());
		loBox.visibleProperty().bind(xAxisBox.selectedProperty());
		plotLabel.disableProperty().bind(completeBut.selectedProperty());
		plotField.disableProperty().bind(completeBut.selectedProperty());
		xClockLabel.visibleProperty().bind(xAxisBox.selectedProperty().not());

		// Multi-pin is only editable while the graph is pinned.
		multiBox.disableProperty().bind(pinBox.selectedProperty().not());
		// Ticking compare also clears multi-axes, which the binding above then disables, so the
		// form never leaves both ticked.
		compareBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				multiAxesBox.setSelected(FALSE);
			}
		});

		// Picking a source adds it as a row. Clearing the pick and removing the item are deferred
		// until this action event is done, so the combo box is not changed while it is still
		// handling the pick; removal stops the same source being picked again.
		selectBox.setOnAction(event -> {
			ValueSource source;
			// Clearing the selection can fire this action again with nothing selected; returning
			// here ignores that event.
			if ((source = selectBox.getSelectionModel().getSelectedItem()) == null)
				return;
			replace(source, false);
			Platform.runLater(() -> {
				selectBox.getSelectionModel().clearSelection();
				selectBox.getItems().remove(source);
			});
		});

		TableColumn legendColumn;
		(legendColumn = new TableColumn("Legend")).setCellValueFactory(new PropertyValueFactory<NMGraphItem, String>("legend"));
		legendColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		legendColumn.setOnEditCommit(new EventHandler<CellEditEvent<NMGraphItem, String>>() {
			@Override
			public void handle(CellEditEvent<NMGraphItem, String> event) {
				// The edited row is looked up by its position in the table's items, which are the
				// model's inputs list, so the new legend is stored on the model's row.
				event.getTableView().getItems().get(event.getTablePosition().getRow()).setLegend(event.getNewValue());
			}
		});

		TableColumn valueColumn;
		(valueColumn = new TableColumn("Comp")).setCellValueFactory(new PropertyValueFactory<NMGraphItem, ValueSource>("value"));

		TableColumn lowColumn;
		(lowColumn = new TableColumn("Low")).setCellValueFactory(new PropertyValueFactory<NMGraphItem, Double>("low"));
		// Low and high share one cell factory and differ only in which setter their numHandler
		// calls.
		lowColumn.setCellFactory(axisFactory);
		lowColumn.setOnEditCommit(numHandler("low"));

		TableColumn highColumn;
		(highColumn = new TableColumn("High")).setCellValueFactory(new PropertyValueFactory<NMGraphItem, Double>("high"));
		highColumn.setCellFactory(axisFactory);
		highColumn.setOnEditCommit(numHandler("high"));

		TableColumn colorColumn;
		(colorColumn = new TableColumn("Color")).setCellValueFactory(new PropertyValueFactory<NMGraphItem, Color>("color"));
		colorColumn.setCellFactory(new Callback<TableColumn<NMGraphItem, Color>, TableCell<NMGraphItem, Color>>() {
			@Override
			public TableCell<NMGraphItem, Color> call(TableColumn<NMGraphItem, Color> param) {
				return new ColorTableCell<NMGraphItem>(colorColumn);
			}
		});
		colorColumn.setOnEditCommit((EventHandler<CellEditEvent<NMGraphItem, Color>>) event -> event.getTableView()
				.getItems().get(event.getTablePosition().getRow()).setColor(event.getNewValue()));

		// setAll replaces any existing columns and fixes their order as legend, component, low,
		// high, color.
		content.getColumns().setAll(legendColumn, valueColumn, lowColumn, highColumn, colorColumn);
	}

	@Override
	public void install(NMGraph model) {
		this.model = model;
		// Controls are filled from the model before any binding. The bindings below make the model
		// follow the controls, so binding first would overwrite the model with the form's old
		// values.
		nameField.setText(this.model.nameProperty().get());
		recordInitialName();
		captionField.setText(this.model.captionProperty().get());
		multiAxesBox.setSelected(this.model.isMultiAxes());
		arrayInputBox.setSelected(this.model.isArrayInput());
		compareBox.setSelected(this.model.isComparable());
		xAxisBox.setSelected(this.model.isXAxis());
		pinBox.setSelected(this.model.isPinned());
		multiBox.setSelected(this.model.isMultiPin());
		plotField.setValue(this.model.getPlotInterval());
		toleranceField.setValue(this.model.getTolerance());
		xLoField.setValue(this.model.getXlo());
		xHiField.setValue(this.model.getXhi());
		// Selecting one radio button clears the other, so continuousBut alone carries the plot
		// mode that is bound below.
		if (this.model.isContPlot()) {
			continuousBut.setSelected(true);
		} else {
			completeBut.setSelected(true);
		}
		super.install();
		commentArea.setText(this.model.getComment());

		// From here on the controls drive the model, and every edit in the form is written
		// straight into the graph's properties.
		this.model.nameProperty().bind(nameField.textProperty());
		this.model.captionProperty().bind(captionField.textProperty());
		this.model.multiAxesProperty().bind(multiAxesBox.selectedProperty());
		this.model.arrayInputProperty().bind(arrayInputBox.selectedProperty());
		this.model.comparableProperty().bind(compareBox.selectedProperty());

		this.model.plotIntervalProperty().bind(plotField.valueProperty());
		this.model.toleranceProperty().bind(toleranceField.valueProperty());
		this.model.xloProperty().bind(xLoField.valueProperty());
		this.model.xhiProperty().bind(xHiField.valueProperty());
		this.model.commentProperty().bind(commentArea.textProperty());
		// Pinning is the only two-way binding, so a pin change made on the model side also shows
		// in the checkbox; unInstall must release it with unbindBidirectional against the same
		// checkbox.
		this.model.pinnedProperty().bindBidirectional(pinBox.selectedProperty());
		this.model.multiPinProperty().bind(multiBox.selectedProperty());
		this.model.xAxisProperty().bind(xAxisBox.selectedProperty());
		this.model.contPlotProperty().bind(continuousBut.selectedProperty());

		modelContent = this.model.getInputs();

		// Seeds the list of plotted sources so the picker will not offer any of them again.
		for (NMGraphItem gi : this.model.getInputs())
			valueSources.add(gi.getValue());

		content.setItems(modelContent);

		// Comparison is offered only for a graph with at most one input; with more inputs it is
		// unticked and locked.
		if (modelContent.size() > 1) {
			compareBox.setSelected(FALSE);
			compareBox.setDisable(TRUE);
		}

		// Any change to the inputs unticks compare, even a change that brings the count back down.
		// Example: three rows, delete two, and one remains, so compare is enabled again but left
		// unticked.
		modelContent.addListener((InvalidationListener) observable -> {
			compareBox.setSelected(FALSE);
			compareBox.setDisable(modelContent != null && modelContent.size() > 1);
		});

		propertyPaneController.installProperty(this);
	}

	@Override
	public void multiInstall(NMComponent<?>[] models) {
		super.multiInstall(models);
		// The arrays are sized by modelCount, read after the superclass call.
		multiAxesProps = new BooleanProperty[modelCount];
		arrayInputProps = new BooleanProperty[modelCount];
		compareProps = new BooleanProperty[modelCount];
		pinnedProps = new BooleanProperty[modelCount];
		multiProps = new BooleanProperty[modelCount];
		plotIntervalProps = new IntegerProperty[modelCount];
		toleranceProps = new DoubleProperty[modelCount];
		commentProps = new StringProperty[modelCount];
		xloProps = new DoubleProperty[modelCount];
		xhiProps = new DoubleProperty[modelCount];
		NMGraph model;
		for (int i = 0; i < modelCount; i++) {
			// Each selected model must be an NMGraph, or this cast throws ClassCastException.
			model = (NMGraph) models[i];
			multiAxesProps[i] = model.multiAxesProperty();
			arrayInputProps[i] = model.arrayInputProperty();
			pinnedProps[i] = model.pinnedProperty();
			multiProps[i] = model.multiPinProperty();
			compareProps[i] = model.comparableProperty();
			plotIntervalProps[i] = model.plotIntervalProperty();
			toleranceProps[i] = model.toleranceProperty();
			commentProps[i] = model.commentProperty();
			xloProps[i] = model.xloProperty();
			xhiProps[i] = model.xhiProperty();
		}
		multiSetup(multiAxesProps, multiAxesBox.selectedProperty(), FALSE, b -> multiAxesBox.setSelected(b));
		multiSetup(arrayInputProps, arrayInputBox.selectedProperty(), FALSE, b -> arrayInputBox.setSelected(b));
		multiSetup(compareProps, compareBox.selectedProperty(), FALSE, b -> compareBox.setSelected(b));
		// Pinned gets an extra trailing argument here and is later released with
		// unbindBidirectional, unlike the other check boxes.
		multiSetup(pinnedProps, pinBox.selectedProperty(), FALSE, b -> pinBox.setSelected(b), true);
		multiSetup(multiProps, multiBox.selectedProperty(), FALSE, b -> multiBox.setSelected(b));

		// The number fields go through the mirror properties bound in initialize rather than
		// through the fields themselves; 1, .001, 0 and 100 are the fallback values handed over
		// for interval, tolerance, low x and high x.
		multiSetup(plotIntervalProps, plotProperty, 1, i -> plotField.valueProperty().setValue(i));
		multiSetup(toleranceProps, toleranceProperty, .001, n -> toleranceField.valueProperty().setValue(n));
		multiSetup(commentProps, commentArea.textProperty(), "", s -> commentArea.setText(s), FALSE);
		multiSetup(xloProps, xloProperty, 0, n -> xLoField.valueProperty().setValue(n));
		multiSetup(xhiProps, xhiProperty, 100, n -> xHiField.valueProperty().setValue(n));

		propertyPaneController.installProperty(this);
	}

	/**
	 * Formats axis bounds for the low and high cells. The noFixedAxis marker shows as an empty
	 * cell, and any other value is shown in the root locale, without grouping and with exactly
	 * three decimals, so 1234.5 shows as 1234.500.
	 */
	private Callback<TableColumn<NMGraphItem, Double>, TableCell<NMGraphItem, Double>> axisFactory = TextFieldTableCell
			.forTableColumn(new StringConverter<Double>() {

				private final DoubleStringConverter dsc = new DoubleStringConverter();

				private final NumberFormat nf = DecimalFormat.getNumberInstance(Locale.ROOT);
				{
					nf.setGroupingUsed(false);
					nf.setMaximumFractionDigits(3);
					nf.setMinimumFractionDigits(3);
				}

				@Override
				public String toString(Double d) {
					if (d == null || d.equals(noFixedAxis))
						return "";
					return nf.format(d);
				}

				@Override
				public Double fromString(String s) {
					if (s == "") {
						return noFixedAxis;
					}
					// DoubleStringConverter trims the text and returns null when nothing is left;
					// numHandler turns that null into noFixedAxis.
					return dsc.fromString(s);
				}
			});

	/**
	 * Builds the commit handler for a bound column: cue "low" picks setLow and any other cue picks
	 * setHigh. A null new value, as from a blanked cell, is stored as noFixedAxis.
	 */
	private EventHandler<CellEditEvent<NMGraphItem, Double>> numHandler(String cue) {
		return new EventHandler<CellEditEvent<NMGraphItem, Double>>() {
			@Override
			public void handle(CellEditEvent<NMGraphItem, Double> event) {
				Double bound;
				if ((bound = event.getNewValue()) == null)
					bound = noFixedAxis;
				if (cue.equals("low"))
					event.getTableView().getItems().get(event.getTablePosition().getRow()).setLow(bound);
				else
					event.getTableView().getItems().get(event.getTablePosition().getRow()).setHigh(bound);
			}
		};
	}

	/**
	 * Resets the controls and drops the references to the model and its list. unInstall calls it
	 * only after unbinding, because while the bindings are live these blank values would be
	 * written into the model.
	 */
	public void clear() {
		nameField.setText("");
		captionField.setText("");
		commentArea.setText("");
		content.setItems(null);
		// Turning adding off also empties the source picker.
		setAdding(FALSE);
		addCLBut.setSelected(FALSE);
		pinBox.setSelected(FALSE);
		multiBox.setSelected(FALSE);
		multiAxesBox.setSelected(FALSE);
		arrayInputBox.setSelected(FALSE);
		compareBox.setSelected(FALSE);
		compareBox.setDisable(FALSE);
		xLoField.setText("");
		xHiField.setText("");

		// With model and models set to null, a second unInstall returns early.
		modelContent = null;
		valueSources.clear();
		model = null;
		models = null;
	}

	@Override
	public void unInstall() {
		// Each mode releases the bindings its own install made; pinned needs unbindBidirectional
		// with the same checkbox it was bound to.
		if (multiMode) {
			if (models == null)
				return;
			for (int i = 0; i < modelCount; i++) {
				multiAxesProps[i].unbind();
				arrayInputProps[i].unbind();
				pinnedProps[i].unbindBidirectional(pinBox.selectedProperty());
				multiProps[i].unbind();
				compareProps[i].unbind();
				plotIntervalProps[i].unbind();
				toleranceProps[i].unbind();
				xloProps[i].unbind();
				xhiProps[i].unbind();
				commentProps[i].unbind();
			}
		} else {
			if (model == null)
				return;
			super.unInstall();
			content.setItems(null);
			model.nameProperty().unbind();
			model.captionProperty().unbind();
			model.multiAxesProperty().unbind();
			model.arrayInputProperty().unbind();
			model.pinnedProperty().unbindBidirectional(pinBox.selectedProperty());
			model.multiPinProperty().unbind();
			model.comparableProperty().unbind();
			model.plotIntervalProperty().unbind();
			model.toleranceProperty().unbind();
			model.xAxisProperty().unbind();
			model.commentProperty().unbind();
			model.xloProperty().unbind();
			model.xhiProperty().unbind();
			model.contPlotProperty().unbind();
		}
		// clear runs only after unbinding, so its blank values stay in the controls and never
		// reach the model.
		clear();
		propertyPaneController.unInstallProperty();
	}

	/**
	 * Highlights the table in green and fills the picker while adding; otherwise it restores the
	 * plain style and empties the picker.
	 */
	public void setAdding(boolean adding) {
		content.setStyle(adding ? "-fx-background-color: lightgreen; -fx-padding: 5; -fx-font-size: 11;"
				: "-fx-padding: 0; -fx-font-size: 11;");
		if (adding) {
			fillSelectBox();
		} else {
			selectBox.getItems().clear();
		}
		this.adding = adding;
	}

	private void fillSelectBox() {
		// Offers each component that is itself a value source, plus each chip's output pins,
		// skipping any source that is already plotted.
		for (NMComponent component : mainApp.getComponents2()) {
			if (component instanceof ValueSource && !valueSources.contains((ValueSource) component)) {
				selectBox.getItems().add((ValueSource) component);
			} else if (component instanceof NMChip) {
				for (PinPoint pp : ((NMChip) component).getOutPinComps())
					if (!valueSources.contains(pp))
						selectBox.getItems().add(pp);
			}
		}
	}

	/**
	 * Clears the row selection, then puts the form into or out of adding mode to match the toggle.
	 */
	public void addCL() {
		content.getSelectionModel().clearSelection();
		setAdding(addCLBut.isSelected());
	}

	public void delCL() {
		ObservableList<NMGraphItem> selectedItems = content.getSelectionModel().getSelectedItems();
		// Sources are released before their rows go, so they become pickable again the next time
		// adding is turned on.
		selectedItems.stream().forEach(i -> valueSources.remove(i.getValue()));
		modelContent.removeAll(selectedItems);
	}

	@Override
	public void replace(ValueSource vs, boolean mouse) {
		if (!adding)
			return;

		NMGraphItem gi;
		(gi = model.newTableColumn()).setColor(Color.web(STROKES[modelContent.size() % STROKES.length]));
		gi.setLegend(vs.getName());
		gi.setValue(vs);
		// The check relies on NMGraphItem equality; if an equal row already exists, nothing is
		// added and the source is not recorded.
		if (modelContent.contains(gi))
			return;
		valueSources.add(vs);
		modelContent.add(gi);
	}

	@FXML
	@Override
	protected void unFocus(MouseEvent e) {
		super.unFocus(e);
	}

	@Override
	public TextField getNameField() {
		return nameField;
	}
}
