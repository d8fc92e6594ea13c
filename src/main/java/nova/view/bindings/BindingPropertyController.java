package nova.view.bindings;

import java.io.IOException;
import java.util.Optional;

import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import nova.MainApp;
import nova.model.components.NMBinding;
import nova.util.NVUtil;
import nova.view.properties.PropertyManager;
import nova.view.util.codemirror.CodeEditor;

/**
 * Controller class for editing a single global binding
 * 
 */
public class BindingPropertyController extends PropertyManager {
    	
	/**
	 * Identifiers of the built-in bindings; bindFrom locks the identifier field when the binding
	 * carries one of these names.
	 */
	private final static String[] fixedId = { "OnLoad", "Init", "Final" };

	@FXML private TextField idField;
	@FXML private Label idLabel;
	
	@FXML
	private BorderPane root = new BorderPane();
	
	@FXML
	private ListView<?> bindingList;

	private CodeEditor codeArea;
	
	private NMBinding binding = null;
    
	
    public BindingPropertyController(MainApp mainApp, ListView<?> bindingList) {
    	this.mainApp = mainApp;
    	this.bindingList = bindingList;
        
        // The FXML is loaded with this object as root owner and controller, so the @FXML fields
        // are injected only after load returns and cannot be used before this point.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("BindingProperty.fxml"));
        loader.setRoot(root);
        loader.setController(this);
        try {
	        loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	    
		// Runs only after load, because idField and root are null until the FXML has been
		// injected.
		initialize(idField, root);
	    
	    idLabel.setOnMouseReleased(
	    		(MouseEvent event) -> {
	    			this.nameSelectAll();
	    		});
	    
	    // Focusing the identifier field clears the main property pane, so the canvas property pane
	    // and this editor are never edited together.
	    idField.focusedProperty().addListener(
	    			(observable, oldValue, newValue) -> {
				        if (newValue.booleanValue()) 
				        	mainApp.getCanvas().clearPropertyPane();
				      });
	    
	    codeArea = new CodeEditor("", mainApp);
	    // Marks this manager alive only while the embedded web editor holds focus, and not alive
	    // once it loses focus.
	    codeArea.webFocusedProperty().addListener(
		    	       (observable, oldValue, newValue) -> {
		    	          setAlive(newValue);
		    	       });
	    root.setCenter(codeArea);
    }
	    

	@FXML
	protected void nameSelectAll() {
		idField.selectAll();
		idField.requestFocus();
	}

	
	/**
	 * @return the identifierProperty value
	 */
    public String getIdentifier() {return identifierProperty().get();}
    
	
    /**
     * Set the identifierProperty value
     * @param val	New value to set
     */
    public void setIdentifier(String val) {identifierProperty().set(val);}
    
	
    /**
     * The identifierProperty property holds the Global Binding 
     * identifier shown in the editor.
     * 
     * @return  the identifierProperty property
     */
    public StringProperty identifierProperty() { return idField.textProperty(); }
    
	
	/**
	 * @return textProperty of the codeArea
	 */
	public StringProperty textProperty() { return codeArea.textProperty(); }

	
	/**
	 * Method bind the passed incoming {@link NMBinding} to the {@link BindingPropertyController }
	 * 
	 * @param binding, the NMBinding to be bound.
	 */
	public void bindFrom(NMBinding binding) {
		
		this.binding = binding;
		
		// Re-enabled first because this controller is shared across bindings; otherwise a lock set
		// for a fixed identifier would carry over to the next binding.
		idField.setDisable(false);
		for (String s : fixedId) 
			if (binding != null && s.equals(binding.getIdent())) 
				idField.setDisable(true);

		// Skipped for a null binding, like the field filling below.
		if (binding != null)
			binding.setController(this);

		//
		//	Fill in the fields
		//
		if (binding != null)
			identifierProperty().set(binding.identProperty().get());
		// A null value is shown as an empty editor, never as the text "null".
		String text = binding == null || binding.valueProperty().get() == null 
				? "" : binding.valueProperty().get();
    	codeArea.setText(text);
	}
	
	
	/**
	 * Method to initialize the editor (after bindFrom)
	 */
    public void editorInit() {
    	// The editor is initialised after bindFrom has set its text, and the initial name is
    	// recorded before the modal dialog blocks. With no binding there is nothing to edit.
    	if (binding == null) return;
    	codeArea.init();
    	recordInitialName(binding.getIdent());
    	showDialog();  	
    }
    
    
	/**
	 * @param event ActionEvent, the event triggered by a button push
	 */
	@FXML
	private void handleUndoRedo(Event event) {
		// Both buttons share this handler; any source whose id is not "undoBut" triggers redo.
		if (((Button)event.getSource()).getId().equals("undoBut"))
			codeArea.undo();
		else 
			codeArea.redo();
	}

	
	/**
	 * Method replaces a text selection with new custom text
	 */
	@Override
	public void replaceText(String key) {
		codeArea.replaceSelection(key);
	}

	
    /**
     * Method to unbind properties and references 
     */
	public void unbind() { 
		binding.identProperty().unbind();
		// The raw cast is needed because the value property's type parameter does not match
		// StringProperty.
		binding.valueProperty().unbindBidirectional((Property) textProperty());
		binding.setController(null);
	}


    private void showDialog() {
    	
    	//
    	//	Create a modal dialog, and place an OK and CANCEL button 
		//		at lower right.  code area on top in resizable window
    	//
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setResizable(true);
		dialog.setWidth(500.);
		dialog.setHeight(600.);
		dialog.setTitle("Edit Global Binding");
		ButtonType ok = new ButtonType("OK", ButtonBar.ButtonData.RIGHT);
		dialog.getDialogPane().getButtonTypes().addAll(ok, ButtonType.CANCEL);
		// The same root pane is reused each time the dialog opens, so the content moves into the
		// new dialog.
		dialog.getDialogPane().setContent(root);

		//
		//	Set the result converter; applies the edits when OK hit
		//
		dialog.setResultConverter(dialogButton -> {
			// Edits reach the binding only on OK; Cancel or closing the window leaves identifier
			// and value unchanged.
			if (dialogButton == ok) {
				binding.setIdent(identifierProperty().get());
				binding.setValue(codeArea.getText());
				((NVUtil.RefreshableSkin<?>)bindingList.getSkin()).refresh();
				bindingList.refresh();
			}
			// Always returns null, so showAndWait yields an empty Optional and the println below
			// never runs.
			return null;
		});

		//
		//	Show the dialog and capture result.
		//
		Optional<ButtonType> result = dialog.showAndWait();
		result.ifPresent(r -> {System.out.println(r);});
    }
    
    
    public BorderPane getRoot() {return root;}
    
    
    // A binding still named <None> counts as empty
    public boolean isEmpty() {return binding.getIdent().equals("<None>");}
	
    
    public NMBinding getBinding() {return binding;}

}
