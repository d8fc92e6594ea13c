/*
 * Edits the simulation parameters of a project: a table shows the parameters of one parameter set,
 * three text fields add new parameters, and an editable combo box picks, renames, adds and deletes
 * sets. Every set holds the same parameters in the same positions. Each parameter's ident property
 * is bound both ways to the parameter at the same index in set 0, so a rename in any set shows up
 * in all of them. setContents must run before the add and delete handlers are used, because it
 * supplies paramSets. It also binds the project's set index to curIdx, which the combo box
 * updates. Turning a Slider checkbox on opens a modal dialog that repeats until its bounds are
 * consistent.
 */
package nova.view.properties;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.StringConverter;

import nova.MainApp;
import nova.model.components.NMParamSet;
import nova.model.components.NMParamSet.NMParam;
import nova.project.NMProject;
import nova.util.DocRegistry;
import nova.view.SliderParamsController;
import nova.view.components.util.NameFilter;
import nova.view.properties.util.TableDDRowFactory;

/**
 * Receives controls created by the caller and only stores them and attaches behaviour, so the
 * layout stays with the caller.
 */
public class ParameterPropertyController {
	// Simulation parameter set editors
	private TableView<NMParam> paramTable;
	private Button addParam;
	private Button delParam;

	private Button addParamSet;
	private Button delParamSet;

	/**
	 * Items shown in the table. setContents points this at set 0's list, and the combo listener
	 * moves it to whichever set is selected.
	 */
	private ObservableList<NMParam> params; /** the list of parameters for current model */
	private TextField paramIdent;
	private TextField paramValue;
	private TextField paramUnit;
	private ComboBox<NMParamSet> paramSetBox;

	private MainApp mainApp;

	private TableColumn<NMParam, String> identCol;

	private ObservableList<NMParamSet> paramSets;

	private TitledPane paramPane;

	/**
	 * Index of the selected set. After setContents the project's index is bound to it, so every
	 * change here flows into the project. fromString uses it to find the set being renamed.
	 */
	private IntegerProperty curIdx = new SimpleIntegerProperty(0);;

	/**
	 * Rebuilt from the idents of set 0 on each setContents call.
	 */
	private HashSet<String> paramIds = new HashSet<String>();

	private NMProject project;

	/**
	 * Builds one listener per parameter that opens the slider dialog only when the checkbox turns
	 * on. Turning it off does nothing.
	 */
	private Function<NMParam, ChangeListener<Boolean>> sliderChange = new Function<NMParam, ChangeListener<Boolean>>() {

		@Override
		public ChangeListener<Boolean> apply(NMParam param) {

			return (observable, oldValue, newValue) -> {
				if (newValue)
					setSliderSpecs(param);
			};
		}

	};

	/**
	 * Constructor
	 */
	public ParameterPropertyController(TableView<NMParam> paramTable, Button addParam, Button delParam,
			TitledPane paramPane, Button addParamSet, Button delParamSet, TextField paramIdent, TextField paramValue,
			TextField paramUnit, ComboBox<NMParamSet> paramSetBox, MainApp mainApp) {
		this.paramPane = paramPane;
		this.paramTable = paramTable;
		this.addParam = addParam;
		this.delParam = delParam;
		this.addParamSet = addParamSet;
		this.delParamSet = delParamSet;
		this.mainApp = mainApp;
		this.paramIdent = paramIdent;
		this.paramValue = paramValue;
		this.paramUnit = paramUnit;
		this.paramSetBox = paramSetBox;
		// Runs last because its handlers and column setup read the fields assigned above.
		this.initialize();
	}

	private void initialize() {
		paramSetBox.setEditable(true);
		// Switching sets swaps the table's item list. A null value is ignored, so clearing the
		// selection leaves the table on the last set.
		paramSetBox.valueProperty().addListener((ChangeListener<NMParamSet>) (observable, oldValue, newValue) -> {
			NMParamSet newSet = newValue;
			if (newSet == null)
				return;
			params = newSet.getParams();
			paramTable.setItems(params);
			// update our index
			curIdx.set(paramSetBox.getSelectionModel().getSelectedIndex());
		});
		// A click on the pane while it is expanded asks the table to lay itself out again.
		paramPane.setOnMouseClicked(event -> {
			if (paramPane.isExpanded())
				paramTable.requestLayout();
		});

		// Create an *event filter* to filter key events
		// before they get to the internal event processing.
		paramIdent.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(paramIdent, paramIdent.getParent()));
		// Enter in the ident field does nothing when the field is empty. A name rejected by
		// checkNotUnique is cleared and focus stays for retyping; otherwise focus moves to the
		// value field. No parameter is added here.
		paramIdent.setOnAction(event -> {
			if (paramIdent.getText() == null || paramIdent.getText().isEmpty())
				event.consume();

			else {
				if (PropertyController.checkNotUnique(paramIdent.getText(), mainApp, false)) {
					paramIdent.setText("");
					paramIdent.requestFocus();
				} else
					paramValue.requestFocus();
				event.consume();
			}
		});
		// Enter in the value field or the unit field fires the add button, which reads all three
		// fields in addMe.
		paramValue.setOnAction(event -> {
			addParam.fire();
			event.consume();
		});
		paramUnit.setOnAction(event -> {
			addParam.fire();
			event.consume();
		});

		// Because the box is editable, typed text comes back through fromString, which renames the
		// set at curIdx instead of creating a new one.
		paramSetBox.setConverter(new StringConverter<NMParamSet>() {

			@Override
			public String toString(NMParamSet set) {
				if (set == null)
					return null;
				return set.getName();
			}

			@Override
			public NMParamSet fromString(String string) {
				NMParamSet set = paramSets.get(curIdx.get());
				set.setName(string);
				// Swapping in an empty list and then paramSets again makes the box redraw the new
				// name. The select call restores the selection that the swap cleared.
				paramSetBox.setItems(FXCollections.observableArrayList());
				paramSetBox.setItems(paramSets);
				paramSetBox.getSelectionModel().select(curIdx.get());
				return set;
			}

		});

		// Multiple selection lets Delete remove several rows at once, while right-click and Enter
		// use only the first selected entry.
		paramTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		paramTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		// Set up copy/paste and drag-and-drop operation
		paramTable.setRowFactory(new TableDDRowFactory<NMParam>(paramTable));

		// Each text column reads the NMParam property named ident, value or unit. Sorting is off
		// so the table never reorders a list whose positions must match across sets.
		identCol = new TableColumn<>("Parameter");
		identCol.setCellValueFactory(new PropertyValueFactory<NMParam, String>("ident"));
		identCol.setEditable(true);
		identCol.setSortable(false);
		// This uses the default TextField-based cell factory
		identCol.setCellFactory(TextFieldTableCell.forTableColumn());
		TableColumn<NMParam, String> valueColumn = new TableColumn<>("Value");
		valueColumn.setCellValueFactory(new PropertyValueFactory<NMParam, String>("value"));
		valueColumn.setEditable(true);
		valueColumn.setSortable(false);
		// This uses the default TextField-based cell factory
		valueColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		TableColumn<NMParam, String> unitColumn = new TableColumn<>("Unit");
		unitColumn.setCellValueFactory(new PropertyValueFactory<NMParam, String>("unit"));
		unitColumn.setEditable(true);
		unitColumn.setSortable(false);
		// This uses the default TextField-based cell factory
		unitColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		// This is a checkbox factory
		TableColumn<NMParam, Boolean> sliderColumn = new TableColumn<>("Slider?");
		sliderColumn.setEditable(true);
		sliderColumn.setSortable(false);
		// The checkbox is backed by the parameter's own sliderProperty, so ticking it writes to
		// the model and fires the sliderChange listener.
		sliderColumn.setCellValueFactory(new Callback<CellDataFeatures<NMParam, Boolean>, ObservableValue<Boolean>>() {
			@Override
			public ObservableValue<Boolean> call(CellDataFeatures<NMParam, Boolean> p) {
				return p.getValue().sliderProperty();
			}
		});
		sliderColumn.setCellFactory(CheckBoxTableCell.forTableColumn(sliderColumn));
		identCol.setOnEditCommit(new EventHandler<CellEditEvent<NMParam, String>>() {
			@Override
			public void handle(CellEditEvent<NMParam, String> t) {
				// A changed name must pass DocRegistry.isLegal and must not be a duplicate.
				// Otherwise an error is shown and refresh redraws the old ident, since the model
				// was never touched. Re-entering the same name skips both checks.
				NMParam thisParam = t.getTableView().getItems().get(t.getTablePosition().getRow());
				String ident = t.getNewValue();
				if (!ident.equals(t.getOldValue())
						&& (!DocRegistry.isLegal(ident) || mainApp.isNameDuplicatedInCurrent(ident, false))) {
					mainApp.getRuntime().getErrorReporter().reportError(String.format("\"%s\" is not permitted "
							+ "or is already in use as a parameter name. Please choose another name.", ident),
							"Illegal Name");
					paramTable.refresh();
					return;
				}
				// Through the bidirectional bindings, this also renames the parameter at the same
				// position in every other set.
				thisParam.setIdent(ident);
				// Selection moves down one row after a commit (editing row 2 selects row 3), so
				// Enter can step through the list.
				int row = t.getTablePosition().getRow() + 1;
				paramTable.getSelectionModel().clearAndSelect(row);
				paramTable.requestFocus();
			}
		});
		valueColumn.setOnEditCommit(new EventHandler<CellEditEvent<NMParam, String>>() {
			@Override
			public void handle(CellEditEvent<NMParam, String> t) {
				NMParam thisParam = t.getTableView().getItems().get(t.getTablePosition().getRow());
				// Values are stored without checks. A value may be a number or an expression, as
				// setSliderSpecs allows.
				thisParam.setValue(t.getNewValue());
				int row = t.getTablePosition().getRow() + 1;
				paramTable.getSelectionModel().clearAndSelect(row);
				paramTable.requestFocus();
			}
		});
		unitColumn.setOnEditCommit(new EventHandler<CellEditEvent<NMParam, String>>() {
			@Override
			public void handle(CellEditEvent<NMParam, String> t) {
				NMParam thisParam = t.getTableView().getItems().get(t.getTablePosition().getRow());
				// Units are stored as typed, with no check.
				thisParam.setUnit(t.getNewValue());
				int row = t.getTablePosition().getRow() + 1;
				paramTable.getSelectionModel().clearAndSelect(row);
				paramTable.requestFocus();
			}
		});
		// If ENTER is pressed, open the value cell editor on the first selected row
		paramTable.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			// Enter opens the Value editor on the first entry of the selected indices. Consuming
			// the event keeps the table's own Enter handling from running.
			if (event.getCode() == KeyCode.ENTER) {
				List<Integer> idx = paramTable.getSelectionModel().getSelectedIndices();
				if (!idx.isEmpty())
					paramTable.edit(idx.get(0), valueColumn);
				event.consume();
			}
		});
		// Column order here is display order. setAll replaces any columns already present.
		paramTable.getColumns().setAll(identCol, valueColumn, unitColumn, sliderColumn);
		// params is still null on the first call, so the table stays empty until setContents or a
		// set selection supplies a list.
		paramTable.setItems(params);

		addParam.addEventHandler(ActionEvent.ACTION, event -> {
			addMe();
		});

		delParam.addEventHandler(ActionEvent.ACTION, event -> {
			// Passes the live selection. deleteMe copies it before anything is removed.
			deleteMe(paramTable.getSelectionModel().getSelectedItems());
		});

		addParamSet.addEventHandler(ActionEvent.ACTION, event -> {
			addSet();
		});
		delParamSet.addEventHandler(ActionEvent.ACTION, event -> {
			// Deletes whichever set the combo box currently shows.
			deleteSet(paramSetBox.getValue());
		});

		paramTable.setOnMouseClicked(event -> {
			// Right-click inserts the first selected ident into the property pane's current
			// editor, if there is one. It then clears the selection whether or not anything was
			// inserted.
			if (event.getButton().equals(MouseButton.SECONDARY)) {
				List<NMParam> sel = paramTable.getSelectionModel().getSelectedItems();
				if (sel.size() > 0) {
					String out = String.format("%s", sel.get(0).getIdent());
					// get Property pane's current editor
					PropertyManager cur = mainApp.getPropertyPane().getCurrent();
					if (cur != null)
						// and attempt to replace selection
						cur.replace(out);
				}
				paramTable.getSelectionModel().clearSelection();
			}
		});
	}

	/**
	 * Set the param table data
	 * 
	 * @param project project being displayed
	 */
	public void setContents(NMProject project) {
		// Must run before any add or delete action, since those read paramSets. Once bound, the
		// project's index can only follow curIdx.
		this.project = project;
		paramIds.clear();
		this.paramSets = project.getParamSets();
		// get the index and set up to bind
		curIdx.set(project.getParamIdx());
		project.paramIdxProperty().bind(curIdx);
		// The application's index tracks the combo box selection directly.
		mainApp.paramIndexProperty().bind(paramSetBox.getSelectionModel().selectedIndexProperty());
		// Iterate through the param sets and make sure that the upper level names are
		// bound to the sub-sets
		List<NMParam> params = paramSets.get(0).getParams();
		for (int i = 1; i < paramSets.size(); i++) {
			List<NMParam> others = paramSets.get(i).getParams();
			for (int j = 0; j < params.size(); j++) {
				params.get(j).identProperty().bindBidirectional(others.get(j).identProperty());
			}
		}
		// initialize each parameter set
		for (NMParamSet p : paramSets)
			p.initialize(mainApp);
		// update list of parameter names
		this.params = paramSets.get(0).getParams();
		for (NMParam param : this.params)
			paramIds.add(param.getIdent());
		// Every parameter in every set gets its own slider listener, so ticking the box in any set
		// opens the dialog for that set's copy.
		for (int i = 0; i < paramSets.size(); i++) {
			for (NMParam param : paramSets.get(i).getParams()) {
				param.sliderProperty().addListener(sliderChange.apply(param));
			}
		}
		// Items go in before the selection; the select call fires the combo listener, which shows
		// the chosen set in the table.
		paramSetBox.setItems(paramSets);
		paramSetBox.getSelectionModel().select(curIdx.get());
	}

	/**
	 * Delete the provided ParamSet, but not if it's the last one!
	 * 
	 * @param set ParamSet to be deleted
	 */
	private void deleteSet(NMParamSet set) {
		// At least one set must remain, because setContents reads set 0 directly.
		if (paramSets.size() == 1) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Error");
			alert.setHeaderText("Last Parameter Set Cannot Be Deleted.");
			final DialogPane dialogPane = alert.getDialogPane();
			final Stage window = (Stage) dialogPane.getScene().getWindow();
			window.setAlwaysOnTop(true);
			alert.showAndWait();
			return;
		}
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Warning");
		alert.setHeaderText("Delete Parameter Set");
		alert.setContentText(String.format("OK to delete %s?", set.getName()));
		final DialogPane dialogPane = alert.getDialogPane();
		final Stage window = (Stage) dialogPane.getScene().getWindow();
		window.setAlwaysOnTop(true);

		Optional<ButtonType> result = alert.showAndWait();
		// Only an explicit OK removes the set. Closing the dialog leaves no OK result.
		if (result.isPresent() && result.get() == ButtonType.OK)
			paramSets.remove(set);
	}

	/**
	 * Add new ParamSet to list and update GUI
	 */
	private void addSet() {
		NMParamSet set = new NMParamSet();
		// The name counts the sets after adding: with two sets present, the new one is
		// Param_set_3. After a deletion the same name can come up again.
		set.setName(String.format("Param_set_%d", paramSets.size() + 1));
		paramSets.add(set);
		// setValue selects the new set, and through the combo listener points params at its list.
		// copyLast then clears and fills that list.
		paramSetBox.setValue(set);
		copyLast(paramSetBox.getSelectionModel().getSelectedIndex());
	}

	/**
	 * Add a parameter with the ident that currently exists in the ident text field.
	 */
	private void addMe() {
		String ident = paramIdent.getText();
		String value = paramValue.getText();
		String unit = paramUnit.getText();
		// An empty ident returns at once and leaves the fields as they are.
		if (ident == null || ident.length() == 0) {
			return;
		} else {
			// An empty value defaults to "0.0"; the unit is passed on as entered.
			if (value == null || value.length() == 0)
				value = "0.0";
			String error_title = null;
			String message = null;
			// verify we are legal
			if (!DocRegistry.isLegal(ident)) {
				error_title = "Illegal Name";
				message = String.format("\"%s\" is not permitted as a parameter name. Please "
						+ "choose another name.", ident);
			} else if (mainApp.isNameDuplicatedInCurrent(ident, false)) {
				error_title = "Parameter Name In Use";
				message = String.format("\"%s\" is already being used by another "
						+ "component, parameter or CodeChip method. Please "
						+ "choose another parameter name.", ident);
			}
			// A copy of the parameter is appended to every set, each with its own slider listener.
			// Each copy's ident is bound to set 0's copy, which keeps positions aligned across
			// sets.
			if (error_title == null) {
				NMParam first = null;
				for (int i = 0; i < paramSets.size(); i++) {
					NMParamSet set = paramSets.get(i);
					NMParam param = set.addParam(ident, value, unit);
					param.sliderProperty().addListener(sliderChange.apply(param));
					if (i == 0)
						first = param;
					else {
						first.identProperty().bindBidirectional(param.identProperty());
					}
				}
			} else {
				// When a name is rejected nothing is added, but the fields are still cleared
				// below.
				mainApp.getRuntime().getErrorReporter().reportError(message, error_title);
			}

			paramIdent.clear();
			paramValue.clear();
			paramUnit.clear();
			// The focus request waits until the current event has finished.
			Platform.runLater(() -> paramIdent.requestFocus());
		}
	}

	/**
	 * Delete the selected parameters from all parameter sets
	 * 
	 * @param selectedItems parameters to delete
	 */
	private void deleteMe(ObservableList<NMParam> selectedItems) {
		if (selectedItems.size() == 0) {
			return;
		}
		// The selection list is live and changes as rows are removed, so it is copied first.
		Vector<NMParam> toDel = new Vector<NMParam>();
		toDel.addAll(selectedItems);
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Warning");
		alert.setHeaderText("Delete Parameter(s)");
		alert.setContentText("OK to delete these items?");
		final DialogPane dialogPane = alert.getDialogPane();
		final Stage window = (Stage) dialogPane.getScene().getWindow();
		window.setAlwaysOnTop(true);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.OK) {
			// Each set's removeAll receives the same collection of selected parameters.
			for (NMParamSet set : paramSets)
				set.removeAll(toDel);
		}
		// The selection is cleared whether the user confirmed or cancelled.
		paramTable.getSelectionModel().clearSelection();
	}

	/**
	 * Copy the contents of the last paramset to the next one
	 * 
	 * @param i index of list
	 */
	private void copyLast(int i) {
		// Index 0 has no previous set, so there is nothing to copy.
		if (i == 0)
			return;
		Collection<NMParam> prev = paramSets.get(i - 1).getParams();
		// params is the new set's list here, set by the combo listener during addSet. It is
		// emptied before cloning.
		params.clear();
		int index = 0;
		List<NMParam> p1 = paramSets.get(0).getParams();
		for (NMParam param : prev) {
			NMParam clone = param.clone();
			clone.sliderProperty().addListener(sliderChange.apply(clone));
			// Each clone is bound by position to set 0, so the third clone follows set 0's third
			// parameter.
			p1.get(index++).identProperty().bindBidirectional(clone.identProperty());
			params.add(clone);
		}
	}

	/**
	 * Callback function for setting slider parameters through a control dialog
	 * 
	 * @param param parameter just selected to be slider
	 */
	private void setSliderSpecs(NMParam param) {
		BorderPane page;
		SliderParamsController controller;
		try {
			// Load up the slider parameter editor
			FXMLLoader loader = new FXMLLoader();
			// If the layout fails to load, the stack trace is printed and no dialog appears, so
			// the checkbox stays on.
			loader.setLocation(MainApp.class.getResource("view/SliderParams.fxml"));
			page = loader.load();
			controller = loader.getController();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// get the window ready to display
		Stage sliderStage = new Stage();
		sliderStage.setTitle("Configure Slider");
		sliderStage.initModality(Modality.WINDOW_MODAL);
		sliderStage.setResizable(false);
		// Owned by the runtime window when that has focus, otherwise by the primary stage. Window
		// modality blocks only that owner.
		sliderStage.initOwner(mainApp.getRuntime().focusedProperty().get() ? mainApp.getRuntime() : mainApp.getPrimaryStage());
		Scene sliderScene = new Scene(page);
		sliderStage.setScene(sliderScene);
		// loop until we get good parameters
		while (true) {
			// Set the dialog contents with the modal being this dialog
			controller.initData(param, sliderStage);
			// Show the dialog and wait until the user closes it
			sliderStage.showAndWait();
			// verify parameters make sense
			double min = param.getSliderLo();
			double max = param.getSliderHi();
			// A value that is not a number (an expression) is not checked against the range.
			double init;
			try {
				init = Double.parseDouble(param.getValue());
			} catch (NumberFormatException e) {
				// Using min makes the range test pass for any non-numeric value, as long as min ≤
				// max.
				init = min;
			}
			// With lo 0 and hi 10, a value of "2.5" passes and "20" fails. With lo 5 and hi 1 the
			// test fails whatever the value is.
			boolean legal = min <= max;
			legal = legal && min <= init && init <= max;
			if (legal)
				break;
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Error");
			alert.setHeaderText("Slider Parameter Error");
			alert.setContentText("Slider parameters are inconsistant:\nPlease insure that\nMinimum Value \u2264"
					+ " Initial Value \u2264 Maximum Value");
			final DialogPane dialogPane = alert.getDialogPane();
			final Stage window = (Stage) dialogPane.getScene().getWindow();
			window.setAlwaysOnTop(true);
			alert.showAndWait();
		}
	}

	/**
	 * Clear the parameter table display
	 */
	public void clear() {
		// clear the TableView
		paramTable.setItems(null);
	}

	/**
	 * Display the given parameter item and ensure its visible
	 * 
	 * @param param the NMParam to display
	 */
	public void display(NMParamSet.NMParam param) {
		// The pane is expanded first so the row can be scrolled into view. select(param) only
		// finds the parameter if it is in the list currently shown.
		paramPane.setExpanded(true);
		paramTable.getSelectionModel().clearSelection();
		paramTable.getSelectionModel().select(param);
		paramTable.scrollTo(param);
	}

	/**
	 * Reload the contents from the current project
	 */
	public void reInit() {
		// Needs a project from an earlier setContents call. The full setContents runs again,
		// including its bindings and listener registration.
		this.setContents(project);
	}

}
