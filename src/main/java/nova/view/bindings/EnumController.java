package nova.view.bindings;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.Vector;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.NMEnum;
import nova.view.components.util.NameFilter;
import nova.view.properties.PropertyController;
import nova.view.properties.PropertyManager;
import nova.view.properties.util.TableDDRowFactory;

public class EnumController 
{
	
	@FXML private BorderPane main;
    
    @FXML private TableView<NMEnum> enumTable;

    @FXML private TextField enumIdent;
    @FXML private TextField enumElements;
    
    @FXML private Button addEnum;
    @FXML private Button delEnum;

    private ObservableList<NMEnum> enums;

	private MainApp mainApp;	

	private TableColumn<NMEnum, String> identCol;
    private TableColumn<NMEnum, String> elementCol;

    private Stage stage;
    

	/**
     * The constructor.
     */
	public EnumController(MainApp mainApp) 
	{
    	this.mainApp 	= mainApp;	
	}

	

    @FXML
    private void initialize() 
    {
    	// Filters typed keys through NameFilter, so only accepted characters reach the name field.
    	enumIdent.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(enumIdent, enumIdent.getParent()));
    	
    	//
    	// Disallow non-unique names on action in enumIdent
    	//
    	enumIdent.setOnAction((ActionEvent event) -> {
    		// An empty name is ignored so focus stays on the field.
    		if (enumIdent.getText() == null || enumIdent.getText().isEmpty()) {
    			event.consume();
    			return;
    		}

        	// Force name uniqueness
         	if (PropertyController.checkNotUnique(enumIdent.getText(), mainApp, false)) {
           		enumIdent.setText("");
        		enumIdent.requestFocus();
         	} else enumElements.requestFocus();
    		event.consume();
    	});
        
    	enumElements.setOnAction((ActionEvent event) -> {
    		// Enter in the elements field adds the set by firing the Add button.
    		addEnum.fire();
    		event.consume();
    	});

    	enumTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    	enumTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY); 
    	enumTable.setRowFactory(new TableDDRowFactory<NMEnum>(enumTable));
    	
    	identCol = new TableColumn<>("Name");
    	identCol.setCellValueFactory(new PropertyValueFactory<NMEnum, String>("name"));
    	identCol.setEditable(true);
    	identCol.setSortable(false);
    	identCol.setCellFactory(TextFieldTableCell.forTableColumn());
    	
    	elementCol = new TableColumn<>("Elements");
    	elementCol.setCellValueFactory(new PropertyValueFactory<NMEnum, String>("elementList"));
    	elementCol.setEditable(true);
    	elementCol.setSortable(false);
    	elementCol.setCellFactory(TextFieldTableCell.forTableColumn());
    	
    	//
    	// Handle change in names
    	//		Note event value is not applied to the item, must set it here.
    	//
    	identCol.setOnEditCommit(
    			new EventHandler<TableColumn.CellEditEvent<NMEnum, String>>() 
    			{
    				@Override
    				public void handle(TableColumn.CellEditEvent<NMEnum, String> event) 
    				{
    					String val = event.getNewValue();
    					// The row index comes from the table position, since the edit value is not
    					// written to the item automatically.
    					NMEnum mde = event.getTableView().getItems().get(
    							event.getTablePosition().getRow());     
    	                // The new value is checked against model names and against the other sets;
    	                // it is not applied on conflict.
    	                if (mainApp.isNameDuplicated(val, false) ||
    	                		!checkElts(val, null, mde))
    	                	conflictAlert(mde.getName());
    	                else 
    	                	mde.setName(val);

						//
						//	Go to next record
						//
        				int row = event.getTablePosition().getRow() + 1;
    					enumTable.getSelectionModel().clearAndSelect(row);
    					enumTable.refresh();
    					enumTable.requestFocus();  
    	            }
    			});
    	
    	//
    	// Handle change in elements
    	//		Note event value is not applied to the item, must set it here.
    	//
    	elementCol.setOnEditCommit(
    			new EventHandler<TableColumn.CellEditEvent<NMEnum, String>>() 
    			{
    				@Override
    				public void handle(TableColumn.CellEditEvent<NMEnum, String> event) 
    				{
    					String val = event.getNewValue();
    					NMEnum mde = event.getTableView().getItems().get(
    							event.getTablePosition().getRow());     
    	                // Each element in the string is also checked as a model name before the
    	                // elements are validated.
    	                if (anyNameDuplicated(val) ||
    	                		!checkElts(null, val, mde))
    	                	conflictAlert(mde.getName());
    	                else 
    	                	mde.setElementList(val);

						//
						//	Go to next record
						//
  	       				int row = event.getTablePosition().getRow() + 1;
   					enumTable.getSelectionModel().clearAndSelect(row);
   					enumTable.refresh();
   					enumTable.requestFocus();  
    				}
    			});
    	
 
    	//
    	// Handle return key within table
    	//
		enumTable.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.ENTER) {
				List<Integer> list = enumTable.getSelectionModel().getSelectedIndices();
				if (!list.isEmpty()) {
					// Enter edits the elements cell of the first selected row, not the name cell.
					enumTable.edit(list.get(0), elementCol);
				}
				event.consume();
			}
		});
      
    	enumTable.getColumns().setAll(identCol, elementCol);
    	// These initial widths are replaced by the bindings below; 0.35 plus 0.64 leaves 1% of the
    	// width spare.
    	identCol.setPrefWidth(0.35*enumTable.getPrefWidth());
    	elementCol.setPrefWidth(0.64*enumTable.getPrefWidth());

        identCol.prefWidthProperty().bind(enumTable.prefWidthProperty().multiply(0.35));
        elementCol.prefWidthProperty().bind(enumTable.prefWidthProperty().multiply(0.64));

    	addEnum.addEventHandler(ActionEvent.ACTION, (ActionEvent ae) -> { addMe(); });
    	
    	delEnum.addEventHandler(ActionEvent.ACTION, 
    			(ActionEvent ae) -> { deleteMe(enumTable.getSelectionModel().getSelectedItems()); });

    	//
    	// Handle mouse click
    	//
       	enumTable.setOnMouseClicked(event -> {
        		// A right-click inserts the first selected set's name into the current property
        		// editor, then clears the selection.
        		if (event.getButton().equals(MouseButton.SECONDARY)) {
        			List<NMEnum> enums = enumTable.getSelectionModel().getSelectedItems();                
                    if (enums.size() > 0) {
	        			String s = String.format("%s",enums.get(0).getName());
						PropertyManager ctl = mainApp.getPropertyPane().getCurrent();
						if (ctl != null)
							ctl.replace(s);
        			}
                    enumTable.getSelectionModel().clearSelection();
        		}
        });
    }
        
	
    public void initialize(ObservableList<NMEnum> enums) {

   	   FXMLLoader loader = new FXMLLoader(getClass().getResource("Enum.fxml"));
 	   loader.setController(this);
 	   try {
 	  	  loader.load();
 	   } catch (IOException e) {
 		   throw new RuntimeException(e);
 	   }
	
       // Keeps the caller's list, so adds and deletes here change the model list directly.
       this.enums = enums;
       enumTable.setItems(enums);
    }
    
    
	
	/**
	 * Method to add single new NMEnum new to the list
	 * Resets fields.
	 * 
	 * 
	 */
	@FXML private void addMe() 
	{	
		String es = enumIdent.getText();
    	// Nothing is added unless both name and elements are non-empty.
    	if (es == null || es.length() == 0) return;
    	
		String elts = enumElements.getText();
    	if (elts == null || elts.length() == 0) return;
    	
        // On conflict the alert shows, but both fields are still cleared below.
        if (mainApp.isNameDuplicated(es, false) || !checkElts(es, elts)) 
        	conflictAlert(es);
        else {
        	NMEnum enu = new NMEnum(es, elts);
        	enums.add(enu);
        }
        
		enumIdent.clear();
		enumElements.clear();
		enumTable.refresh();
		
		// Set focus later on the FX thread
		Platform.runLater(() -> enumIdent.requestFocus());
	}
	
	
	/**
	 * Method to delete the currently selected NMEnums and clear the selection
	 * 
	 * 
	 */
	private void deleteMe(ObservableList<NMEnum> enums) 
	{
		// Return immediately if nothing selected
		if (enums.size() == 0) return;
		
		// Copy list since removing items from TableView otherwise
		Vector<NMEnum> sel = new Vector<NMEnum>();
		// Copied because the selection list changes as items are removed.
		sel.addAll(enums);
		
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Warning");
		alert.setHeaderText("Delete Set(s))");
		alert.setContentText("OK to delete these items?");
    	Stage st = (Stage)alert.getDialogPane().getScene().getWindow();
    	st.setAlwaysOnTop(true);
		
		Optional<ButtonType> result = alert.showAndWait();
		// Deletion happens only on an explicit OK; closing the alert keeps the items.
		if (result.isPresent() && result.get() == ButtonType.OK) {
			this.enums.removeAll(sel);			
		}
		
		// Always clear selection on exit
		enumTable.getSelectionModel().clearSelection();
		enumTable.refresh();
	}


	/**
	 * Removes the items from the table view.
	 */
	public void clear()   
	{       
		enumTable.setItems(null);
	}
	
	
	/**
	 * Method to display, as though it had been just selected
	 * 
	 * @param mde, the NMEnum to display
	 * 
	 */
	public void display(NMEnum mde) 
	{
		enumTable.getSelectionModel().clearSelection();
		enumTable.getSelectionModel().select(mde);
		enumTable.scrollTo(mde);
	}
	

	/**
	 * Re-do the initialization
	 * 
	 * 
	 */
	public void reInit() 
	{ 
		// Reloads the FXML, which creates new controls and runs initialize() again.
		initialize(enums); 
	}


	/**
	 * Method does a check of an incoming name and one list of elements
	 * against all enums
	 * 
	 * @param name, the name to check; if null, check elements only
	 * @param elements, the elements to check; if null check names only
	 * 
	 * @return true if successful check
	 */
	private boolean checkElts(String name, String elements) {
		// With no self to exclude, a null name compares each set's name against null, which is
		// always false.
		return checkElts(name, elements, null);
	}


	/**
	 * Method checks each element of a list against the model names
	 * 
	 * @param elements, the elements to check
	 * 
	 * @return true if any element is already used as a model name
	 */
	private boolean anyNameDuplicated(String elements) {
		StringTokenizer st = new StringTokenizer(elements, " \t\n\r\f,");
		while (st.hasMoreTokens())
			if (mainApp.isNameDuplicated(st.nextToken(), false)) return true;
		return false;
	}
		
		
	/**
	 * Method does a check of an incoming name and one list of elements
	 * against all enums
	 * 
	 * @param name, the name to check; if null, check elements only
	 * @param elements, the elements to check; if null check names only
	 * @param self, the enum to exclude from checking; null if none
	 * 
	 * @return true if successful check
	 */
	private boolean checkElts(String name, String elements, NMEnum self) 
	{

		for (NMEnum mde : enums) 
		{
			if (self != null)
			{
				// Skips the set being edited so its own name and elements do not cause a conflict.
				if (mde == self) continue;
				if (name != null)
					if (mde.getName().equals(name)) return false;
			}

			else {
				if (mde.getName().equals(name)) return false;
			}
							
			// Check elements
			if (elements == null) continue;                  
            // Elements are split on whitespace and commas; for example "a, b c" gives a, b, c.
            // Empty tokens are dropped.
            StringTokenizer st = new StringTokenizer(elements, " \t\n\r\f,");
            while(st.hasMoreElements()) 
            {
            	String element = st.nextToken();

            	// Check both incoming names and list of names
            	if (element.equals(mde.getName())) 
					return false;  
            	if (name != null && element.equals(name)) 
					return false;  
            	
            	// search element list
            	for (String val : mde.getElements())
            		if (val.equals(element)) 
	            		return false; 
            }
		} 
		return true;
	}

	
	/**
	 * Method to warn user of problem with non-unique name
	 * 
	 * 
	 */
    private void conflictAlert(String name) 
    {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Non-Unique Discrete Value Set Name or Value");
        alert.setHeaderText("Error: Conflict in Discrete Value Names or Values");
        alert.setContentText(String.format(
        		"This discrete value set's name \"%s\" or one or more of the discrete values in %s is " +
        		"used by another discrete value set or some other element in your model.\n\nPlease use " +
        		"distinct names and values in each set.", name, name));
        // Before show() the stage is null, so the alert has no owner.
        alert.initOwner(stage);
        alert.showAndWait();
    }
	
	
	/**
	 * Method to display enum manager dialog
	 * 
	 * 
	 */
	public void show() 
	{
        stage = new Stage();
        stage.setTitle("Discrete Value Sets");
        // Not modal, so the user can pick names here while editing in other windows.
        stage.initModality(Modality.NONE);
        stage.setResizable(true);
        
    	Scene scene = new Scene(main);
    	stage.setScene(scene);
    	stage.setAlwaysOnTop(true);
    	
	    stage.show();
	}

}
