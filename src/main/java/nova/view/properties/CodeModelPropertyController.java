/*
 * Edits one NMCodeModel in a property pane: its name, code text, cacheable flag, pre/post choice,
 * argument and result name lists, and a name/value fields table. FXML loading runs initialize once
 * to build the editor and handlers, and init supplies the main app. install copies model values
 * into the controls and then binds the model to them, and unInstall unbinds them and detaches the
 * lists. Arguments and results share one code path through the parallel dataFields/dataViews
 * arrays, and handleAdd/handleDelete map button ids onto the same indices, with 2 meaning the
 * fields table. Name edits call the CodeModelController, so setCodeModelController must run before
 * install.
 */
package nova.view.properties;

import java.util.List;
import java.util.Vector;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import nova.MainApp;
import nova.project.NMCodeModel;
import nova.util.NVUtil;
import nova.view.CodeModelController;
import nova.view.PropertyPaneController;
import nova.view.components.util.NameFilter;
import nova.view.properties.util.TableDDRowFactory;
import nova.view.util.DragCell;
import nova.view.util.codemirror.CodeEditor;

public class CodeModelPropertyController extends PropertyManager {

	@FXML
	BorderPane mainPane;
	@FXML
	Label nameLabel;
	@FXML
	Label codeLabel;
	@FXML
	TabPane iopane;
	@FXML
	TextField nameField;
	@FXML
	ListView<String> argsView;
	@FXML
	ListView<String> resultsView;
	@FXML
	TableView<NMCodeModel.Field> fieldsTable;
	@FXML
	TextField argsField;
	@FXML
	TextField resultsField;
	@FXML
	TextField fieldNameField;
	@FXML
	TextField fieldValueField;
	@FXML
	StackPane codePane;
	@FXML
	CheckBox cacheableBox;
	@FXML
	RadioButton preBut;
	@FXML
	RadioButton postBut;
	@FXML
	ToggleGroup toggleGroup;

	private CodeEditor codeArea = new CodeEditor();
	private PropertyPaneController propertyPaneController;
	private NMCodeModel model;
	/**
	 * Parallel to dataViews: index 0 pairs argsField with argsView and index 1 pairs resultsField
	 * with resultsView.
	 */
	private TextField[] dataFields;
	private ListView<String>[] dataViews;
	private CodeModelController codeModelController;

	@Override
	public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
		this.propertyPaneController = propertyPaneController;
		this.mainApp = mainApp;
		codeArea.setMainApp(mainApp);
		mainApp.bindPopup(nameLabel, "CodeChip", event -> fieldSelectAll(event));
	}

	@FXML
	private void initialize() {
		initialize(nameField, mainPane);

		codePane.getChildren().add(codeArea);

		nameLabel.setLabelFor(nameField);
		codeLabel.setLabelFor(codeArea);

		codeLabel.setOnMouseClicked(event -> fieldSelectAll(event));

		// Pre/post is written straight to the model as a button fires, because install only
		// selects the matching toggle and never binds it; both filters need an installed model.
		preBut.addEventFilter(ActionEvent.ACTION, event -> model.setPre(true));

		postBut.addEventFilter(ActionEvent.ACTION, event -> model.setPre(false));

		// Fires on every text change, including the setText in install, so model and
		// codeModelController must already be set; the model is reinitialized with the new name
		// and the code model view is refreshed.
		nameField.textProperty().addListener((ChangeListener<String>) (value, oldValue, newValue) -> {
			model.reInitialize(newValue, model);
			codeModelController.refresh();
		});

		dataFields = new TextField[]{argsField, resultsField};
		dataViews = new ListView[]{argsView, resultsView};

		// The refreshable skin lets install, unInstall and handleDelete force a redraw after the
		// item list is swapped or shrunk.
		for (ListView view : dataViews) {
			view.setSkin(new NVUtil.RefreshableSkin<String>(view));
			view.setCellFactory(listView -> new DragCell<String>(view, null));
		}

		for (int i = 0; i < dataFields.length; i++) {
			TextField field = dataFields[i];
			ListView view = dataViews[i];

			field.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(field, parent));

			// Enter appends the typed text to the paired list and clears the field, e.g. "x" in
			// argsField adds "x" to argsView; empty text is ignored. Focus is requested through
			// runLater so it is applied after the current action event is done.
			field.setOnAction(event -> {
				String text = field.getText();
				if (text.isEmpty())
					return;
				view.getItems().add(text);

				field.clear();
				Platform.runLater(() -> field.requestFocus());
			});
		}

		fieldNameField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(fieldNameField, parent));

		// Enter in the name field moves on to the value field, and Enter there commits the pair.
		fieldNameField.setOnAction(event -> fieldValueField.requestFocus());

		// Name and value are taken as typed, empty strings included, and the new Field goes
		// straight into the model's list, which the table shows.
		fieldValueField.setOnAction(event -> {
			String name = fieldNameField.getText();
			String value = fieldValueField.getText();
			NMCodeModel.Field field = new NMCodeModel.Field();
			field.setName(name);
			field.setValue(value);
			model.getFields().add(field);
			fieldNameField.clear();
			fieldValueField.clear();
			fieldNameField.requestFocus();
		});

		fieldsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		fieldsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		fieldsTable.setRowFactory(new TableDDRowFactory(fieldsTable));

		TableColumn<NMCodeModel.Field, String> nameColumn = new TableColumn<NMCodeModel.Field, String>("Name");
		// PropertyValueFactory reads each Field's name and value properties by reflection; only
		// the value column is editable.
		nameColumn.setCellValueFactory(new PropertyValueFactory("name"));
		nameColumn.setEditable(false);
		nameColumn.setSortable(false);

		TableColumn<NMCodeModel.Field, String> valueColumn = new TableColumn<NMCodeModel.Field, String>("Value");
		valueColumn.setCellValueFactory(new PropertyValueFactory("value"));
		valueColumn.setEditable(true);
		valueColumn.setSortable(false);

		valueColumn.setCellFactory(TextFieldTableCell.<NMCodeModel.Field>forTableColumn());
		valueColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMCodeModel.Field, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<NMCodeModel.Field, String> event) {
				// Writes the committed text into the edited row's Field, then selects the next row
				// so repeated Enter walks down the table, e.g. a commit on row 2 selects row 3.
				event.getTableView().getItems().get(event.getTablePosition().getRow())
						.setValue(event.getNewValue());
				int rowIndex = event.getTablePosition().getRow() + 1;
				fieldsTable.getSelectionModel().clearAndSelect(rowIndex);
				fieldsTable.requestFocus();
			}
		});

		fieldsTable.getColumns().setAll(nameColumn, valueColumn);

		// Enter starts editing the value cell of the first selected row. The event is consumed
		// even with no selection, so the table's own Enter handling never runs.
		fieldsTable.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.ENTER) {
				List<Integer> indices = fieldsTable.getSelectionModel().getSelectedIndices();
				if (!indices.isEmpty()) {
					fieldsTable.edit(indices.get(0), valueColumn);
				}
				event.consume();
			}
		});
	}

	public void install(NMCodeModel model) {
		// A null model is ignored and leaves the previous installation in place.
		if (model == null)
			return;
		this.model = model;

		recordInitialName(model.getName());

		// Each value is copied into its control before the bind, because a bound model property
		// follows the control and would otherwise take the control's old value.
		nameField.setText(model.getName());
		model.nameProperty().bind(nameField.textProperty());
		codeArea.setText(model.getCode());
		model.codeProperty().bind(codeArea.textProperty());
		cacheableBox.setSelected(model.isCacheable());
		model.cacheableProperty().bind(cacheableBox.selectedProperty());
		toggleGroup.selectToggle(model.isPre() ? preBut : postBut);

		propertyPaneController.installProperty(this);
		// The views and table get the model's own lists, so adding, deleting or reordering in the
		// pane changes the model directly.
		argsView.setItems(model.getArgs());
		resultsView.setItems(model.getResults());
		fieldsTable.setItems(model.getFields());

		for (ListView view : dataViews) {
			((NVUtil.RefreshableSkin) view.getSkin()).refresh();
		}

		// Always opens on the first input/output tab.
		iopane.getSelectionModel().clearAndSelect(0);
	}

	@Override
	public void unInstall() {
		// Does nothing if no model was ever installed.
		if (model == null)
			return;
		super.unInstall();

		model.nameProperty().unbind();
		model.codeProperty().unbind();
		model.cacheableProperty().unbind();
		model.preProperty().unbind();

		// Setting items to null detaches the model's lists so later edits in the views cannot
		// reach the unbound model.
		for (ListView view : dataViews) {
			view.setItems(null);
			((NVUtil.RefreshableSkin) view.getSkin()).refresh();
			view.refresh();
		}

		propertyPaneController.unInstallProperty();
	}

	@Override
	public Pane getPane() {
		return mainPane;
	}

	@FXML
	private void handleAdd(Event event) {
		int index;
		String addID = ((Button) event.getSource()).getId();

		// Button ids map as "addargs" to 0 and "addresults" to 1, and any other id means the
		// fields table; e.g. "addresults" with text "out" appends "out" to resultsView.
		if (addID.equals("addargs")) index = 0;
		else if (addID.equals("addresults")) index = 1;
		else index = 2;

		if (index < 2) {
			String text = dataFields[index].getText();
			if (text.isEmpty())
				return;
			dataFields[index].clear();
			dataViews[index].getItems().add(text);
			dataViews[index].requestFocus();
		} else {
			String name = fieldNameField.getText();
			String value = fieldValueField.getText();
			NMCodeModel.Field field = new NMCodeModel.Field();
			field.setName(name);
			field.setValue(value);
			model.getFields().add(field);
			fieldNameField.clear();
			fieldValueField.clear();
			fieldNameField.requestFocus();
		}
	}

	@FXML
	private void handleUndoRedo(Event event) {
		if (((Button) event.getSource()).getId().equals("undoBut")) {
			codeArea.undo();
		} else {
			codeArea.redo();
		}
	}

	@FXML
	private void handleDelete(Event event) {
		int index;
		String delID = ((Button) event.getSource()).getId();

		// Same id mapping as handleAdd, using "delargs" and "delresults".
		if (delID.equals("delargs")) index = 0;
		else if (delID.equals("delresults")) index = 1;
		else index = 2;

		if (index < 2) {
			String selected = dataViews[index].getSelectionModel().getSelectedItem();
			if (selected == null)
				return;
			// Removal is by value, so with items "a","a" selecting the second one removes the
			// first equal entry instead.
			dataViews[index].getItems().remove(selected);
			((NVUtil.RefreshableSkin) dataViews[index].getSkin()).refresh();
			dataViews[index].refresh();
		} else {
			ObservableList<NMCodeModel.Field> selected = fieldsTable.getSelectionModel().getSelectedItems();
			// The selection is copied first because the selected-items list changes while rows are
			// removed from the model's list.
			Vector<NMCodeModel.Field> removed = new Vector<NMCodeModel.Field>();
			removed.addAll(selected);
			model.getFields().removeAll(removed);
		}
	}

	/**
	 * Needed by the name listener, which refreshes this controller on each name change.
	 */
	public void setCodeModelController(CodeModelController codeModelController) {
		this.codeModelController = codeModelController;
	}
}
