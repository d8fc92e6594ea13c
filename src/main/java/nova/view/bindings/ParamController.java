/*
 * Edits named parameter sets in a JavaFX window: a combo box picks a set, and a table shows its
 * parameters with editable name, value and unit columns plus a slider check box. Text fields and
 * buttons add or delete parameters and sets. setContents must run before anything else: it loads
 * the FXML with this object as controller, takes the project's list of sets, and binds the
 * selected index to the project and the app. It also ties each ident in later sets to the
 * parameter at the same position in the first set, so sets stay aligned by position. Adding or
 * deleting a parameter walks every set, and adding a set copies the set before it.
 */
package nova.view.bindings;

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
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.StringConverter;

import nova.MainApp;
import nova.model.components.NMParamSet;
import nova.model.components.NMParamSet.NMParam;
import nova.project.NMProject;
import nova.view.SliderParamsController;
import nova.view.components.util.NameFilter;
import nova.view.properties.PropertyController;
import nova.view.properties.PropertyManager;
import nova.view.properties.util.TableDDRowFactory;

public class ParamController {

	@FXML private BorderPane main;
	@FXML private TableView<NMParam> paramTable;
	@FXML private Button addParam;
	@FXML private Button delParam;
	@FXML private Button addParamSet;
	@FXML private Button delParamSet;
	@FXML private TextField paramIdent;
	@FXML private TextField paramValue;
	@FXML private TextField paramUnit;
	@FXML private ComboBox<NMParamSet> paramSetBox;
	/**
	 * List of the set now shown, shared with the table, so changes to it appear at once; copyLast
	 * clears and refills it.
	 */
	private ObservableList<NMParam> params;
	private MainApp mainApp;
	private TableColumn<NMParam, String> identCol;
	private ObservableList<NMParamSet> paramSets;
	/**
	 * Index of the chosen set; fromString uses it to find the set to rename, and setContents binds
	 * the project's index to it.
	 */
	private IntegerProperty curIdx = new SimpleIntegerProperty(0);
	/**
	 * Filled with the idents of the first set on each setContents call, after being cleared.
	 */
	private HashSet<String> paramIds = new HashSet<>();
	private NMProject project;

	@FXML private void initialize() {
		paramSetBox.setEditable(true);
		// Feeds the slider column each parameter's own slider property, so the check box reads and
		// writes it directly.
		Callback<TableColumn.CellDataFeatures<NMParam,Boolean>,ObservableValue<Boolean>> cb2 = new Callback<>(){
			@Override
			public ObservableValue<Boolean> call(CellDataFeatures<NMParam, Boolean> p) {
				NMParam param = p.getValue();
				return param.sliderProperty();
			}		
		};
		
		paramSetBox.valueProperty().addListener(new ChangeListener<NMParamSet>() {

			@Override
			public void changed(ObservableValue<? extends NMParamSet> arg0, NMParamSet oldSet, NMParamSet newSet) {
				// A null value is ignored, so the table keeps the set it last showed.
				if(newSet == null) {
					return;
				}
				params = newSet.getParams();
				paramTable.setItems(params);
				curIdx.set(paramSetBox.getSelectionModel().getSelectedIndex());
			}		
		});

		paramIdent.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(paramIdent, paramIdent.getParent()));
		
		// Enter in the name field: empty text does nothing; a name that checkNotUnique rejects is
		// cleared and focus stays; otherwise focus moves to the value field.
		paramIdent.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				if(paramIdent.getText() == null || paramIdent.getText().isEmpty()) {
					event.consume();
					return;
				}
				
				if(PropertyController.checkNotUnique(paramIdent.getText(), mainApp, false)) {
					// clear the field and move the cursor there.
					paramIdent.setText("");
					paramIdent.requestFocus();
				} else {
					paramValue.requestFocus();
				}
				event.consume();
			}
			
		});
		
		// Enter in the value field, or in the unit field below, fires the add button just as a
		// click would.
		paramValue.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				addParam.fire();
				event.consume();
			}
			
		});
		
		paramUnit.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				addParam.fire();
				event.consume();
			}
			
		});

		// The box is editable, so committing typed text calls fromString, which renames the set at
		// curIdx rather than creating a new set.
		paramSetBox.setConverter(new StringConverter<NMParamSet>() {

			@Override
			public String toString(NMParamSet object) {
				if(object == null) {
					return null;
				}
				return object.getName();
			}

			@Override
			public NMParamSet fromString(String string) {
				// For example, typing a new name while index 1 is chosen renames paramSets[1] and
				// reselects index 1.
				NMParamSet set = paramSets.get(curIdx.get());
				set.setName(string);
				// Reset the items to force a refresh of the displayed name
				paramSetBox.setItems(FXCollections.observableArrayList());
				paramSetBox.setItems(paramSets);
				paramSetBox.getSelectionModel().select(curIdx.get());
				return set;
			}
			
		});

		// Multiple selection lets delete remove several rows at once; right-click and Enter use
		// only the first selected row.
		paramTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		paramTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		paramTable.setRowFactory(new TableDDRowFactory<>(paramTable));
		
		identCol = new TableColumn<>("Parameter");
		// PropertyValueFactory looks for identProperty() on each row, so edits flow through the
		// property that is bound across sets.
		identCol.setCellValueFactory(new PropertyValueFactory<NMParam, String>("ident"));
		identCol.setEditable(true);
		identCol.setSortable(false);
		identCol.setCellFactory(TextFieldTableCell.<NMParamSet.NMParam>forTableColumn());
		
		TableColumn<NMParam, String> col2 = new TableColumn<>("Value");
		col2.setCellValueFactory(new PropertyValueFactory<NMParam, String>("value"));
		col2.setEditable(true);
		col2.setSortable(false);
		col2.setCellFactory(TextFieldTableCell.<NMParamSet.NMParam>forTableColumn());

		TableColumn<NMParam, String> col3 = new TableColumn<>("Unit");
		col3.setCellValueFactory(new PropertyValueFactory<NMParam, String>("unit"));
		col3.setEditable(true);
		col3.setSortable(false);
		col3.setCellFactory(TextFieldTableCell.<NMParamSet.NMParam>forTableColumn());

		TableColumn<NMParam, Boolean> col4 = new TableColumn<>("Slider?");
		col4.setEditable(true);
		col4.setSortable(false);
		col4.setCellValueFactory(cb2);
		col4.setCellFactory(CheckBoxTableCell.forTableColumn(col4));
				
		identCol.setOnEditCommit(new EventHandler<CellEditEvent<NMParam, String>>() {

			@Override
			public void handle(CellEditEvent<NMParam, String> event) {
				NMParamSet.NMParam p = event.getTableView().
						getItems().get(event.getTablePosition().getRow());
				// An unchanged name skips the uniqueness check, so recommitting the same name is
				// not rejected as a duplicate. A rejected name only refreshes the table, which
				// redraws the old text.
				if(!event.getNewValue().equals(event.getOldValue())
						&& PropertyController.checkNotUnique(event.getNewValue(), mainApp, false)) {
					paramTable.refresh();
					return;
				}
				// The ident is bound to its partners in the other sets, so this rename reaches
				// every set.
				p.setIdent(event.getNewValue());
				// Moves the selection one row down; a commit on row 2 selects row 3, for quick
				// entry down the column.
				int row = event.getTablePosition().getRow()+1;
				paramTable.getSelectionModel().clearAndSelect(row);
				paramTable.requestFocus();
			}			
		});

		col2.setOnEditCommit(new EventHandler<CellEditEvent<NMParam, String>>() {

			@Override
			public void handle(CellEditEvent<NMParam, String> event) {
				NMParamSet.NMParam p = event.getTableView().
						getItems().get(event.getTablePosition().getRow());
				// Only the ident is bound across sets, so a new value stays in this set alone.
				p.setValue(event.getNewValue());
				int row = event.getTablePosition().getRow()+1;
				paramTable.getSelectionModel().clearAndSelect(row);
				paramTable.requestFocus();
			}			
		});

		col3.setOnEditCommit(new EventHandler<CellEditEvent<NMParam, String>>() {

			@Override
			public void handle(CellEditEvent<NMParam, String> event) {
				NMParamSet.NMParam p = event.getTableView().
						getItems().get(event.getTablePosition().getRow());
				// Like the value, the unit is stored only in the set being shown.
				p.setUnit(event.getNewValue());
				int row = event.getTablePosition().getRow()+1;
				paramTable.getSelectionModel().clearAndSelect(row);
				paramTable.requestFocus();
			}			
		});


		// Enter on the table starts editing the value column of the first selected row; the key is
		// consumed even with nothing selected.
		paramTable.addEventHandler(KeyEvent.KEY_PRESSED,event -> {
			if(event.getCode() == KeyCode.ENTER) {
				List<Integer> selRows;
				if( !(selRows = paramTable.getSelectionModel().getSelectedIndices()).isEmpty()) {
					// edit the value of the first selected row
					paramTable.edit(selRows.get(0), col2);
				}
				event.consume();
			}
		});

		paramTable.getColumns().setAll(identCol,col2,col3,col4);
		// During the first load params is still null; the table gets its items when setContents
		// selects a set and the combo listener runs.
		paramTable.setItems(params);
		addParam.addEventHandler(ActionEvent.ACTION, event -> {addMe(); });
		delParam.addEventHandler(ActionEvent.ACTION, event -> {deleteMe(paramTable.getSelectionModel().getSelectedItems());});
		addParamSet.addEventHandler(ActionEvent.ACTION, event -> {addSet();});
		delParamSet.addEventHandler(ActionEvent.ACTION, event -> {deleteSet(paramSetBox.getValue());});
		// Right-click hands the first selected ident to the current PropertyManager's replace and
		// then clears the selection; String.format turns a null ident into "null".
		paramTable.setOnMouseClicked(event -> {
			if(event.getButton().equals(MouseButton.SECONDARY)) {
				List<NMParam> params;
				if((params = paramTable.getSelectionModel().getSelectedItems()).size() > 0) {
					String ident = String.format("%s",params.get(0).getIdent());
					PropertyManager pm = mainApp.getPropertyPane().getCurrent();
					if(pm != null) {
						pm.replace(ident);
					}
				}
				paramTable.getSelectionModel().clearSelection();
			}
		});
	}

	public ParamController(MainApp mainApp) {
		this.mainApp = mainApp;
	}

	/**
	 * Loads the view and shares the parameter sets of the project with this controller.
	 * The controller and the project will share the same parameter sets.  Changing the
	 * name of a parameter in one set will change it in all parameter sets.
	 * @param project
	 */
	public void setContents(NMProject project) {
		// Loading with this object as controller injects the FXML fields and runs initialize, so
		// every call, including one from reInit, builds fresh controls and handlers.
		FXMLLoader loader = new FXMLLoader(getClass().getResource("Param.fxml"));
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.project = project;
		paramIds.clear();
		paramSets = project.getParamSets();
		curIdx.set(project.getParamIdx());
		// Once bound, the project's index follows curIdx, and the app's index follows the box's
		// selection.
		project.paramIdxProperty().bind(curIdx);
		mainApp.paramIndexProperty().bind(paramSetBox.getSelectionModel().selectedIndexProperty());
		// Pairing by position needs at least one set, and each later set needs at least as many
		// parameters as the first, or get(j) throws.
		List<NMParam> params0 = paramSets.get(0).getParams();
		for(int i = 1; i < paramSets.size(); i++) {
			List<NMParam> set = paramSets.get(i).getParams();
			for(int j = 0; j < params0.size(); j++) {
				NMParam bind0 = params0.get(j);
				NMParam bind_j = set.get(j);
				bind0.identProperty().bindBidirectional(bind_j.identProperty());
			}
		}
		for(NMParamSet set : paramSets) {
			set.initialize(mainApp);
		}
		params = paramSets.get(0).getParams();
		for(NMParam p : params) {
			paramIds.add(p.getIdent());
		}
		// Every parameter in every set gets its own slider listener.
		for(int i = 0; i < paramSets.size(); i++) {
			for(NMParam p : paramSets.get(i).getParams()) {
				p.sliderProperty().addListener(sliderChange.apply(p));
			}
		}
		// Setting the items and then selecting fires the combo listener, which loads the chosen
		// set into the table.
		paramSetBox.setItems(paramSets);
		paramSetBox.getSelectionModel().select(curIdx.get());
	}

	private void deleteSet(NMParamSet nmParamSet) {
		// At least one set is kept, since setContents and copyLast read set 0.
		if(paramSets.size() == 1) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Error");
			alert.setHeaderText("Last Parameter Set Cannot Be Deleted.");
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);
			alert.showAndWait();
			return;
		}
		Alert alert = new Alert(AlertType.CONFIRMATION); 
		alert.setTitle("Warning");
		alert.setHeaderText("Delete Parameter Set");
		alert.setContentText(String.format("OK to delete %s?", nmParamSet.getName()));
		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		stage.setAlwaysOnTop(true);
		Optional<ButtonType> result = alert.showAndWait();
		// The set is removed only on OK; closing or Cancel leaves the sets unchanged.
		if(result.isPresent() && result.get() == ButtonType.OK) {
			// remove the old set
			paramSets.remove(nmParamSet);
		}

	}

	private void addSet() {
		String name;
		NMParamSet newSet = new NMParamSet();
		// The name comes from the count, so with 2 sets the new one is Param_set_3.
		name = String.format("Param_set_%d",paramSets.size()+1);
		newSet.setName(name);
		paramSets.add(newSet);
		// setValue runs the combo listener, which points params at the new set's list. copyLast
		// then fills that list, so this order matters.
		paramSetBox.setValue(newSet);
		copyLast(paramSetBox.getSelectionModel().getSelectedIndex());
	}

	private void addMe() {
		String ident, value, unit;
		ident = paramIdent.getText();
		value = paramValue.getText();
		unit = paramUnit.getText();
		// An empty name adds nothing; an empty value becomes "0.0".
		if(ident == null || ident.length() == 0) {
			return;
		}
		if(value == null || value.length() == 0) {
			value = "0.0";
		}

		NMParam p0 = null;
		// The same name, value and unit go into each set. Each copy's ident is bound to the copy
		// in set 0, and each copy gets a slider listener.
		for(int i = 0; i < paramSets.size(); i++) {
			NMParamSet set = paramSets.get(i);
			NMParam p = set.addParam(ident, value, unit );
			p.sliderProperty().addListener(sliderChange.apply(p));
			if(i == 0) {
				p0 = p;
			} else {
				p0.identProperty().bindBidirectional(p.identProperty());
			}
		}
		paramIdent.clear();
		paramValue.clear();
		paramUnit.clear();
		// The focus request is deferred to a later pass of the FX thread, after the current action
		// has finished.
		Platform.runLater(() -> { paramIdent.requestFocus(); });
	}

	private void deleteMe(ObservableList<NMParam> items) {
		if(items.size() == 0) {
			return;
		}
		// The argument is the live selection list, which changes as rows are removed, so it is
		// copied first.
		Collection<NMParam> items2 = new Vector<NMParam>();
		items2.addAll(items);
		Alert alert = new Alert(AlertType.CONFIRMATION); 
		alert.setTitle("Warning");
		alert.setHeaderText("Delete Parameter(s)");
		alert.setContentText("OK to delete these items?");
		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		stage.setAlwaysOnTop(true);
		Optional<ButtonType> result = alert.showAndWait();
		if(result.isPresent() && result.get() == ButtonType.OK) {
			for(NMParamSet set : paramSets) {
				set.removeAll(items2);
			}
		}
		// The selection is cleared whether or not deletion was confirmed.
		paramTable.getSelectionModel().clearSelection();
	}

	/**
	 * Copies all parameters from the previous parameter set into the current one.
	 * The ident property of each copy is bound to the matching parameter of the
	 * first set so that a change of a parameter name is carried over to all sets,
	 * while the other values of the copies stay separate.
	 * @param cur		Current parameter set.
	 */
	private void copyLast(int cur) {
		// Index 0 has no set before it, so nothing is copied.
		if(cur == 0) {
			return;
		}
		NMParamSet last = paramSets.get(cur-1);
		Collection<NMParam> lastParams = last.getParams();
		// Clears the list of the set just selected, which must be the new set so that no other set
		// loses its rows.
		params.clear();
		List<NMParam> params0 = paramSets.get(0).getParams();
		int idx = 0;

		// Clones the previous set in order and pairs each clone by position with set 0. For
		// example, a set at index 2 copies set 1, and the clone of its third parameter is bound to
		// params0[2].
		for(NMParam p : lastParams) {
			NMParam copyP;
			copyP = p.clone();
			NMParam bind0 = params0.get(idx++);
			bind0.identProperty().bindBidirectional(copyP.identProperty());
			copyP.sliderProperty().addListener(sliderChange.apply(copyP));
			params.add(copyP);
		}
	}

	/**
	 * Builds one listener per parameter; only a change to checked opens the dialog, and unchecking
	 * does nothing.
	 */
	private Function<NMParamSet.NMParam,ChangeListener<Boolean>> sliderChange = new Function<>() {

		@Override
		public ChangeListener<Boolean> apply(NMParamSet.NMParam param) {
			return (value, oldVal, newVal) -> {
				if(newVal) {
					setSliderSpecs(param);
				}
			};
		}

	};

	private void setSliderSpecs(NMParamSet.NMParam param) {
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(MainApp.class.getResource("view/SliderParams.fxml"));
		BorderPane root;
		SliderParamsController controller;
		try {
			root = (BorderPane) loader.load();
			controller = loader.getController();

		} catch (IOException e) {
			// If loading fails the trace is printed and no dialog appears, but the slider stays
			// checked.
			e.printStackTrace();
			return;
		}

		Stage dialog = new Stage();
		dialog.setTitle("Configure Slider");
		dialog.initModality(Modality.WINDOW_MODAL);
		// The dialog is owned by the runtime window when it has focus, otherwise by the primary
		// stage. WINDOW_MODAL blocks only that owner.
		Window own = mainApp.getRuntime().focusedProperty().get() ? mainApp.getRuntime() : mainApp.getPrimaryStage();
		dialog.initOwner(own);
		Scene scene = new Scene(root);
		dialog.setScene(scene);
		boolean ok = false;

		// The dialog reopens until lo <= value <= hi; with lo 0 and hi 10, a value of "12" fails
		// and the dialog opens again after the error. The value must parse as a double.
		while(!ok) {
			controller.initData(param,dialog);
			dialog.showAndWait();
			double lo = param.getSliderLo();
			double hi = param.getSliderHi();
			double val = Double.parseDouble(param.getValue());
			ok = (lo <= hi) && ((lo <= val) && (val <= hi));
			if(!ok) {
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("Error");
				alert.setHeaderText("Slider Parameter Error");
				alert.setContentText("Slider parameters are inconsistant:\n"+
						"Please insure that\n"+
						"Minimum Value <= Initial Value <= Maximum Value");
				Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				stage.setAlwaysOnTop(true);
				alert.showAndWait();
			}
		}
	}

	public void clear() {
		// Detaches the rows from the table; selecting a set or calling setContents sets them
		// again.
		paramTable.setItems(null);
	}

	/**
	 * Selects the given param and scrolls to it.
	 * @param param
	 */
	public void display(NMParamSet.NMParam param) {
		// The selection is cleared first, so only this parameter ends up selected.
		paramTable.getSelectionModel().clearSelection();
		paramTable.getSelectionModel().select(param);
		paramTable.scrollTo(param);
	}

	/**
	 * Restores all parameter sets by reloading the contents of the current project.
	 */
	public void reInit() {
		// Loads the controls again and reruns every binding from the same project.
		setContents(project);
	}

	public void show() {
		Stage stage = new Stage();
		stage.setTitle("Parameter Sets");
		stage.initModality(Modality.NONE);
		stage.setResizable(true);
		// An existing scene is reused because a node that is already a scene root cannot be the
		// root of a new Scene. Each call opens a new modeless stage.
		stage.setScene(main.getScene() != null ? main.getScene() : new Scene(main));
		stage.show();
	}

}
