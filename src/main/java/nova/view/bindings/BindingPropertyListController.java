package nova.view.bindings;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.NMBinding;
import nova.util.NVUtil;

/**
 * Controller class for list of bindings
 * 
 */
public class BindingPropertyListController
{

    /**
     * Injected from BindingPropertyList.fxml when show() loads it, and null before that.
     */
    @FXML private BorderPane main;
    
    @FXML private ListView<NMBinding> glList;
    @FXML private Button addGL;
    @FXML private Button delGL;
    
    @FXML private ScrollPane glScroll;
    
    private ObservableList<NMBinding> bindings = FXCollections.observableArrayList();

	private MainApp mainApp;
	
	private String title;
	

	//	For editing the selected binding
	private BindingPropertyController bpc;

	
	//
	//	Used to add to def list and delete from def list
	//
	private Supplier<NMBinding> addTo;
	/**
	 * Removes a binding from the model's own definition list; the local observable list is updated
	 * separately.
	 */
	private Consumer<NMBinding> deleteFrom;


	/**
     * The constructor.
     */
	public BindingPropertyListController(MainApp mainApp, String title, Supplier<NMBinding> addTo, Consumer<NMBinding> deleteFrom) 
	{
    	this.mainApp 	= mainApp;
    	this.title 		= title;	
    	this.addTo 		= addTo;
    	this.deleteFrom	= deleteFrom;
	}

	

    @FXML
    private void initialize()  
    {       
        //
        //	Create BindingPropertyController actually used.
        //
    	bpc = new BindingPropertyController(mainApp, glList);

    	// BindingPropertyController casts this skin to RefreshableSkin after an edit, so the skin
    	// type must stay.
    	glList.setSkin(new NVUtil.RefreshableSkin<NMBinding>(glList));
    	glList.setItems(bindings);
    	glScroll.setFitToWidth(true); 
    	glScroll.setFitToHeight(true);
    
    	// Handlers are attached here because the buttons and list exist only after FXML injection.
    	init();
    }


	/**
	 *  init to allow delete of Binding and edit using a 
	 *  new BindingPropertyController.
	 */
	private void init() {
		
		//
		// Add a Global  
		//
		addGL.addEventHandler(ActionEvent.ACTION,
				new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent ae) { 
						addMe();  
						ae.consume();
					}
				});
		
		//
		// Delete a Binding  
		//
		delGL.addEventHandler(ActionEvent.ACTION,
				new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent ae) {        	
						deleteMe(glList.getSelectionModel().getSelectedItem());
						ae.consume();
					}
				});
		
		//
		//	Disable delete button if nothing selected
		//
		delGL.disableProperty().set(true);
		// Bound to the selection, so Delete cannot fire with a null item; the set just before it
		// is overridden by the bind.
		delGL.disableProperty().bind(
				glList.getSelectionModel().selectedItemProperty().isNull());

		
		//
		//	Set double-click handler
		//
		glList.onMouseClickedProperty().set(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// A double-click on an empty area still passes the selected item, which may be
				// null.
				if (event.getClickCount() == 2) {
					NMBinding binding = glList.getSelectionModel().getSelectedItem();
					bpc.bindFrom(binding);
					bpc.editorInit();
				}
			}    	
		});
	}

	
	/**
	 * @param bindingList incoming list of bindings to put on list
	 */
	public void initialize(Collection<NMBinding> bindingList) {
		// Appends to the existing items, so calling this twice duplicates entries.
		bindings.addAll(bindingList);
	}

	
	/**
	 * Method to add a new binding to the list
	 */
	private void addMe() {
		// The supplier creates the binding and adds it to the model; this only mirrors it in the
		// view.
		NMBinding binding = addTo.get();
		bindings.add(binding);
	}
	
	
	/**
	 * @param binding to be delete
	 */
	private void deleteMe(NMBinding binding) {
	
    	//
    	// Warn the user.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Error");
        alert.setHeaderText("Delete Definition");
        alert.setContentText("Are you sure you want to delete this definition?");
        Stage stage = (Stage)alert.getDialogPane().getScene().getWindow();
    	stage.setAlwaysOnTop(true);
        Optional<ButtonType> result = alert.showAndWait();
        // Cancel stops the delete, but an empty result, as from closing the alert, still deletes.
        if (result.isPresent() && result.get() != ButtonType.OK)
        	return;

        //
    	//	Delete from list.
    	//
        deleteFrom.accept(binding);
      
    	bindings.remove(binding);
	}

	
	/**
	 * Method passes the empty bindings in the list to deleteFrom
	 */
	public void cleanup() {
		// Empty bindings are removed from the model only; they remain in this list's items.
		for (NMBinding binding : bindings) 
			if (binding.isEmpty()) 
				deleteFrom.accept(binding);	
	}


    public void show() {
    	
    	 // Loading here injects the @FXML fields and calls initialize(), so show() must run before
    	 // initialize(Collection) is used.
    	 FXMLLoader loader = new FXMLLoader(getClass().getResource("BindingPropertyList.fxml"));
 		 loader.setController(this);
 		 try {
 			loader.load();
 		} catch (IOException e) {
 			throw new RuntimeException(e);
 		}

        Stage stage = new Stage();
        stage.setTitle(title);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(mainApp.getPrimaryStage());
        stage.setResizable(false);
        Scene scene = new Scene(main);
        stage.setScene(scene);
        // Cleanup runs only on a close request from the window, not when the stage is hidden by
        // code.
        stage.setOnCloseRequest(event -> {cleanup();});
        stage.show();
    }

}
