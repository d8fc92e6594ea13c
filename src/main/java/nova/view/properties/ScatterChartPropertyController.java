/*
 * Binds a property pane to one or more scatter chart models so that edits made in the controls
 * flow straight into the model properties. For a single chart, install copies the model's values
 * into the controls and then binds the model to them. unInstall unbinds everything and resets the
 * pane. For several charts, multiInstall gathers each chart's properties into arrays and passes
 * them to the inherited multiSetup. The table lists the chart's input items, and selecting a row
 * fills the combo box with value sources not yet used by any row, so that one can be assigned to
 * the selected row.
 */
package nova.view.properties;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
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
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import nova.MainApp;
import nova.model.components.NMChip;
import nova.model.components.NMComponent;
import nova.model.components.NMScatterChart;
import nova.model.components.NMScatterChart.NMScatterItem;
import nova.util.NumberField;
import nova.view.PropertyPaneController;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;

public class ScatterChartPropertyController extends IOPropertyController<NMScatterChart> {

	private PropertyPaneController propertyPaneController;

	@FXML
	private BorderPane scatterPropertyPane;

	@FXML
	private Label nameLabel;

	@FXML
	private TextField nameField;

	@FXML
	private Label captionLabel;

	@FXML
	private TextField captionField;

	@FXML
	private Label xMinLabel;

	@FXML
	private Label xMaxLabel;

	@FXML
	private Label yMinLabel;

	@FXML
	private Label yMaxLabel;

	@FXML
	private Label plotLabel;
	
	@FXML
	private Button delCLBut;

	@FXML
	private RadioButton completeBut, continuousBut;

	@FXML
	private TableView<NMScatterItem> content;

	@FXML
	private Spinner<Integer> dotSizeSpin;

	@FXML
	private CheckBox connectBox, compareBox, pinBox, arrayBox;

	@FXML
	private GridPane grid;

	@FXML
	private TextArea commentArea;

	@FXML
	private NumberField toleranceField, xMinField, xMaxField, yMinField, yMaxField, plotField;

	@FXML
	private ComboBox<ValueSource> selectBox;

	/**
	 * One slot per selected chart, filled in multiInstall and walked again in unInstall to unbind
	 * each chart.
	 */
	private IntegerProperty[] dotSizeProps, plotProps;
	private DoubleProperty[] toleranceProps, xMinProps, xMaxProps, yMinProps, yMaxProps;
	private BooleanProperty[] connectDotsProps, pinnedProps, arrayProps, compareProps;
	private StringProperty[] commentProps;

	private TextField[] allFields;
	private Label[] allLabels;
	/**
	 * Row selected in the table, or null when none is selected; replace, replaceText, delCL and
	 * the combo box handler all act on it and do nothing to a row while it is null.
	 */
	private NMScatterItem lastFocused = null;
	private ObservableList<NMScatterItem> modelContent;
	/**
	 * Follows the spinner value through the binding set in initialize, so multiSetup gets a plain
	 * property to work with.
	 */
	private IntegerProperty dotSizeProperty = new SimpleIntegerProperty();

	/**
	 * Sources already assigned to rows: filled from the model's inputs in install and emptied by
	 * clear. fillSelectBox leaves out anything listed here, so a source cannot be offered to two
	 * rows.
	 */
	private ArrayList<ValueSource> valueSources = new ArrayList<ValueSource>();

	@Override
	public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
		this.propertyPaneController = propertyPaneController;
		this.mainApp = mainApp;
		mainApp.bindPopup(nameLabel, "ScatterChart", (event) -> fieldSelectAll(event));
	}

	@FXML
	@Override
	protected void initialize() {
		super.initialize(nameField, captionField);

		content.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		// The combo box and the delete button are only usable while a row is selected, and each
		// new selection rebuilds the combo box's offer list.
		content.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, newItem) -> {
			NMScatterItem itemFocus = newItem;
			lastFocused = itemFocus;

			if (itemFocus != null) {
				fillSelectBox();
			} else {
				selectBox.getItems().clear();
			}

			alive = itemFocus != null;
			delCLBut.setDisable(itemFocus == null);
			selectBox.setDisable(itemFocus == null);
		});

		// Selection is dropped when focus leaves the table, unless focus moved to the delete
		// button or the combo box; otherwise clicking those controls would clear lastFocused
		// before they could use it.
		content.focusedProperty().addListener((observable, oldFocus, newFocus) -> {
			if (!newFocus) {
				if (delCLBut.isFocused() || selectBox.isFocused()) return;
				content.getSelectionModel().clearSelection();
			}
		});

		delCLBut.focusedProperty().addListener((observable, oldFocus, newFocus) -> {
			if (!newFocus && !selectBox.isFocused()) content.getSelectionModel().clearSelection();
		});

		selectBox.focusedProperty().addListener((observable, oldFocus, newFocus) -> {
			if (!newFocus && !delCLBut.isFocused()) content.getSelectionModel().clearSelection();
		});

		TableColumn<NMScatterItem, String> axisColumns = new TableColumn<NMScatterItem, String>("Axis");
		axisColumns.setSortable(false);
		axisColumns.setCellFactory(axisCellFactory);
		axisColumns.setMinWidth(40);
		axisColumns.setMaxWidth(40);

		TableColumn<NMScatterItem, String> legendColumns = new TableColumn<NMScatterItem, String>("Legend");
		legendColumns.setSortable(false);
		legendColumns.setCellValueFactory(new PropertyValueFactory<NMScatterItem, String>("legend"));
		legendColumns.setCellFactory(TextFieldTableCell.forTableColumn());
		// The edited row is found by its index in the table's own items, and the new legend is
		// written onto that NMScatterItem.
		legendColumns.setOnEditCommit(new EventHandler<CellEditEvent<NMScatterItem, String>>() {
			@Override
			public void handle(CellEditEvent<NMScatterItem, String> event) {
				(event.getTableView().getItems().get(event.getTablePosition().getRow())).setLegend(event.getNewValue());
			}
		});

		// Only a cell value factory is set here, so this column shows each item's value without
		// offering a text editor.
		TableColumn<NMScatterItem, String> valueColumns = new TableColumn<NMScatterItem, String>("Value");
		valueColumns.setSortable(false);
		valueColumns.setCellValueFactory(new PropertyValueFactory<NMScatterItem, String>("value"));

		content.getColumns().setAll(axisColumns, legendColumns, valueColumns);

		// nameField sits at index 0 with no entry in allLabels, so label i is paired with field i
		// + 1: captionLabel (0) goes to captionField (1), and plotLabel (5) goes to plotField (6).
		allFields = new TextField[] { nameField, captionField, xMinField, xMaxField, yMinField, yMaxField, plotField };
		allLabels = new Label[] { captionLabel, xMinLabel, xMaxLabel, yMinLabel, yMaxLabel, plotLabel };

		nameLabel.setLabelFor(nameField);
		for (int i = 0; i < allLabels.length; i++) {
			Label label = allLabels[i];
			label.setLabelFor(allFields[i + 1]);
			label.setOnMouseClicked(event -> {
				fieldSelectAll(event);
			});
		}

		delCLBut.setDisable(true);

		// The plot interval is disabled while the complete radio button is selected and enabled
		// otherwise.
		plotLabel.disableProperty().bind(completeBut.selectedProperty());
		plotField.disableProperty().bind(completeBut.selectedProperty());

		// Dot size is limited to the range 1 to 50; clear resets it to the minimum.
		SpinnerValueFactory<Integer> dotSizeSpinFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 50);
		dotSizeSpin.setValueFactory(dotSizeSpinFactory);
		dotSizeProperty.bind(dotSizeSpinFactory.valueProperty());

		selectBox.setOnAction(event -> {
			ValueSource selectedItem = selectBox.getSelectionModel().getSelectedItem();
			if (selectedItem == null) return;

			// The row's old source is freed before replace runs, because replace then records the
			// row's new value. Without this, the old source would stay in the list and never be
			// offered again.
			if (lastFocused != null) valueSources.remove(lastFocused.getValue());
			replace(selectedItem, false);

			// Deferred so it runs after the action event has finished. It also runs after the
			// fillSelectBox call that replace queued first, so the chosen item is taken out of the
			// rebuilt list.
			Platform.runLater(() -> {
				selectBox.getSelectionModel().clearSelection();
				selectBox.getItems().remove(selectedItem);
			});
		});
	}

	@Override
	public void install(NMScatterChart model) {
		this.model = model;

		// Values go from the model into the controls before any binding is made, because binding a
		// model property makes it take the control's current value at once, which would overwrite
		// the stored settings.
		nameField.setText(this.model.nameProperty().get());
		recordInitialName();
		captionField.setText(this.model.getCaption());

		super.install();

		// The table shows the model's own input list, so edits to legends and values change the
		// model directly.
		modelContent = this.model.getInputs();
		for (NMScatterItem item : this.model.getInputs())
			valueSources.add(item.getValue());

		content.setItems(modelContent);
		xMinField.setValue(this.model.getXMin());
		xMaxField.setValue(this.model.getXMax());
		yMinField.setValue(this.model.getYMin());
		yMaxField.setValue(this.model.getYMax());
		plotField.setValue(this.model.getPlotInterval());
		toleranceField.setValue(this.model.getTolerance());
		dotSizeSpin.getValueFactory().setValue(this.model.getDotSize());
		connectBox.setSelected(this.model.isConnectDots());
		compareBox.setSelected(this.model.isComparable());
		pinBox.setSelected(this.model.isPinned());
		arrayBox.setSelected(this.model.isArrayInput());
		commentArea.setText(this.model.getComment());
		continuousBut.setSelected(this.model.isContPlot());

		this.model.nameProperty().bind(nameField.textProperty());
		this.model.captionProperty().bind(captionField.textProperty());
		this.model.xMinProperty().bind(xMinField.valueProperty());
		this.model.xMaxProperty().bind(xMaxField.valueProperty());
		this.model.yMinProperty().bind(yMinField.valueProperty());
		this.model.yMaxProperty().bind(yMaxField.valueProperty());
		this.model.plotIntervalProperty().bind(plotField.valueProperty());
		this.model.toleranceProperty().bind(toleranceField.valueProperty());
		// This is the only two-way binding here, so a change to the model's pinned flag also shows
		// in the checkbox. It must be undone with unbindBidirectional against the same checkbox
		// property.
		this.model.pinnedProperty().bindBidirectional(pinBox.selectedProperty());
		this.model.arrayInputProperty().bind(arrayBox.selectedProperty());

		this.model.dotSizeProperty().bind(dotSizeSpin.getValueFactory().valueProperty());
		this.model.connectDotsProperty().bind(connectBox.selectedProperty());
		this.model.comparableProperty().bind(compareBox.selectedProperty());
		this.model.commentProperty().bind(commentArea.textProperty());
		this.model.contPlotProperty().bind(continuousBut.selectedProperty());

		propertyPaneController.installProperty(this);
	}

	@Override
	public void multiInstall(NMComponent<?>[] m) {
		super.multiInstall(m);
		xMinProps = new DoubleProperty[modelCount];
		xMaxProps = new DoubleProperty[modelCount];
		yMinProps = new DoubleProperty[modelCount];
		yMaxProps = new DoubleProperty[modelCount];
		dotSizeProps = new IntegerProperty[modelCount];
		plotProps = new IntegerProperty[modelCount];
		toleranceProps = new DoubleProperty[modelCount];
		plotProps = new IntegerProperty[modelCount];
		pinnedProps = new BooleanProperty[modelCount];
		arrayProps = new BooleanProperty[modelCount];
		connectDotsProps = new BooleanProperty[modelCount];
		compareProps = new BooleanProperty[modelCount];
		commentProps = new StringProperty[modelCount];

		// Every component passed in is cast to NMScatterChart, so a mixed selection throws
		// ClassCastException here.
		for (int i = 0; i < modelCount; i++) {
			NMScatterChart model = (NMScatterChart) m[i];
			xMinProps[i] = model.xMinProperty();
			xMaxProps[i] = model.xMaxProperty();
			yMinProps[i] = model.yMinProperty();
			yMaxProps[i] = model.yMaxProperty();
			dotSizeProps[i] = model.dotSizeProperty();
			toleranceProps[i] = model.toleranceProperty();
			plotProps[i] = model.plotIntervalProperty();
			pinnedProps[i] = model.pinnedProperty();
			arrayProps[i] = model.arrayInputProperty();
			connectDotsProps[i] = model.connectDotsProperty();
			compareProps[i] = model.comparableProperty();
			commentProps[i] = model.commentProperty();
		}

		// The third argument differs by field: 0 for the axis limits, 1 for dot size, tolerance
		// and plot interval, false for the checkboxes and "" for the comment.
		multiSetup(xMinProps, xMinField.valueProperty(), 0, number -> xMinField.setValue(number));
		multiSetup(xMaxProps, xMaxField.valueProperty(), 0, number -> xMaxField.setValue(number));
		multiSetup(yMinProps, yMinField.valueProperty(), 0, number -> yMinField.setValue(number));
		multiSetup(yMaxProps, yMaxField.valueProperty(), 0, number -> yMaxField.setValue(number));
		multiSetup(pinnedProps, pinBox.selectedProperty(), false, b -> pinBox.setSelected(b), true);
		multiSetup(arrayProps, arrayBox.selectedProperty(), false, b -> arrayBox.setSelected(b), true);
		// multiSetup passes a Number, which is cast to Integer before it reaches the spinner.
		multiSetup(dotSizeProps, dotSizeProperty, 1, number -> dotSizeSpin.getValueFactory().valueProperty().set((Integer) number));
		multiSetup(toleranceProps, toleranceField.valueProperty(), 1, number -> toleranceField.setValue(number));
		multiSetup(plotProps, plotField.valueProperty(), 1, number -> plotField.setValue(number));
		multiSetup(connectDotsProps, connectBox.selectedProperty(), false, b -> connectBox.setSelected(b));
		multiSetup(compareProps, compareBox.selectedProperty(), false, b -> compareBox.setSelected(b));
		multiSetup(commentProps, commentArea.textProperty(), "", s -> commentArea.setText(s), false);

		propertyPaneController.installProperty(this);
	}

	@Override
	public void unInstall() {
		if (multiMode) {
			// An early return here also skips clear and unInstallProperty, so the pane is left as
			// it is.
			if (models == null) return;
			for (int i = 0; i < modelCount; i++) {
				dotSizeProps[i].unbind();
				plotProps[i].unbind();
				xMinProps[i].unbind();
				xMaxProps[i].unbind();
				yMinProps[i].unbind();
				yMaxProps[i].unbind();
				plotProps[i].unbind();
				pinnedProps[i].unbindBidirectional(pinBox.selectedProperty());
				arrayProps[i].unbind();
				toleranceProps[i].unbind();
				connectDotsProps[i].unbind();
				compareProps[i].unbind();
				commentProps[i].unbind();
			}
		} else {
			// clear sets model and models to null, so a second unInstall call returns at these
			// checks without touching anything.
			if (model == null) return;
			super.unInstall();

			model.nameProperty().unbind();
			model.captionProperty().unbind();
			model.xcompName().unbind();
			model.ycompName().unbind();
			model.xMinProperty().unbind();
			model.xMaxProperty().unbind();
			model.yMinProperty().unbind();
			model.yMaxProperty().unbind();
			model.plotIntervalProperty().unbind();
			model.toleranceProperty().unbind();
			model.dotSizeProperty().unbind();
			model.pinnedProperty().unbindBidirectional(pinBox.selectedProperty());

			model.connectDotsProperty().unbind();
			model.arrayInputProperty().unbind();
			model.comparableProperty().unbind();
			model.commentProperty().unbind();
			model.contPlotProperty().unbind();
		}
		clear();
		propertyPaneController.unInstallProperty();
	}

	/**
	 * Resets every control, forgets the used sources and drops the model references. It must run
	 * only after unbinding: while the model properties are still bound, blanking the controls
	 * would blank the model too.
	 */
	public void clear() {
		for (TextField tf : allFields)
			tf.setText("");
		connectBox.setSelected(false);
		compareBox.setSelected(false);
		pinBox.setSelected(false);
		arrayBox.setSelected(false);
		dotSizeSpin.getValueFactory().setValue(1);
		commentArea.setText("");
		valueSources.clear();

		model = null;
		models = null;
	}

	@Override
	public Pane getPane() {
		return scatterPropertyPane;
	}

	@Override
	public TextField getNameField() {
		return nameField;
	}

	@FXML
	private void nameSelectAll() {
		nameField.selectAll();
		nameField.requestFocus();
	}

	/**
	 * After the inherited replacement, the focused row's new source is marked as used. The offer
	 * list is then rebuilt later on the FX thread.
	 */
	@Override
	public void replace(ValueSource valueSource, boolean changeName) {
		super.replace(valueSource, changeName);
		if (lastFocused != null) valueSources.add(lastFocused.getValue());
		Platform.runLater(() -> fillSelectBox());
	}

	/**
	 * The same text becomes both the value name and the legend of the selected row.
	 */
	@Override
	public void replaceText(String s) {
		if (lastFocused == null) return;

		lastFocused.setValueName(s);
		lastFocused.setLegend(s);
	}

	@Override
	@FXML
	protected void unFocus(MouseEvent event) {
		super.unFocus(event);
	}

	/**
	 * The list is rebuilt from scratch. A component that is itself an unused ValueSource is
	 * offered once and its chip pins are not looked at. Otherwise, when the component is an
	 * NMChip, each of its output pin points not already in valueSources is offered.
	 */
	private void fillSelectBox() {
		selectBox.getItems().clear();

		for (NMComponent component : mainApp.getComponents2()) {
			if (component instanceof ValueSource && !valueSources.contains((ValueSource) component)) { selectBox.getItems().add((ValueSource) component); continue; }
			if (component instanceof NMChip) for (PinPoint p : ((NMChip) component).getOutPinComps())
				if (!valueSources.contains(p)) selectBox.getItems().add(p);
		}
	}

	/**
	 * The source is freed from valueSources before the row is cleared, so that it shows up again
	 * the next time fillSelectBox runs.
	 */
	public void delCL() {
		if (lastFocused == null) return;
		valueSources.remove(lastFocused.getValue());
		lastFocused.clear();
	}

	// The first row holds the X axis, every other row a Y axis.
	Callback<TableColumn<NMScatterItem, String>, TableCell<NMScatterItem, String>> axisCellFactory = new Callback<TableColumn<NMScatterItem, String>, TableCell<NMScatterItem, String>>() {
		@Override
		public TableCell<NMScatterItem, String> call(TableColumn<NMScatterItem, String> param) {
			TableCell<NMScatterItem, String> cell = new TableCell<NMScatterItem, String>() {
				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					@SuppressWarnings("unchecked")
					TableRow<NMScatterItem> row = getTableRow();
					// Empty cells get null text, so rows with no item show no axis letter.
					setText(empty ? null : row.getIndex() == 0 ? "X" : "Y");
				}
			};
			return cell;
		}
	};
}
