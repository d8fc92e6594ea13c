/*
 * Runs a multi-page JavaFX dialog that edits a macro model's discrete variables, continuous
 * variables, terms, I/O pins and, for agent wizards, birth/death settings. init() loads one
 * DialogPane per PgType and routes every button through an event filter to processResult(), which
 * moves eptr along the entries list and swaps the shown pane. Each entry binds its data object to
 * the page controller of its type on install() and unbinds it on unInstall(); navigation always
 * uninstalls the current entry before the next one is installed. Proxies (MacCell, MacAgent,
 * MacSim) hold working copies of model settings and pins, and Save calls finishWizard(), which
 * clears the model's variable lists and has every entry write itself back. Subclasses supply
 * wizardify, cancelAction, getWizIO and getProxy.
 */
package nova.view.wizard;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import nova.MainApp;
import nova.model.components.AgentContainer;
import nova.model.components.CellContainer;
import nova.model.components.NMAgentMaker;
import nova.model.components.NMAgentMaker.MovementMode;
import nova.model.components.NMAgentMaker.XYMode;
import nova.model.components.NMAgentViewer;
import nova.model.components.NMAgentViewerX;
import nova.model.components.NMCellMaker;
import nova.model.components.NMEnum;
import nova.model.components.NMMacro;
import nova.model.components.NMMacro.MacCont;
import nova.model.components.NMMacro.MacDisc;
import nova.model.components.NMMacro.MacTerm;
import nova.model.components.NMMacro.MacroPin;
import nova.model.components.NMMacro.Nameable;
import nova.model.components.NMMacro.Transition;
import nova.model.components.NMRaster;
import nova.model.components.NMSimMaker;
import nova.model.components.SimContainer;
import nova.project.NMCapsule;
import nova.util.DocRegistry;
import nova.view.properties.util.TableDDRowFactory;
import nova.view.util.codemirror.CodeEditor;

/** The base class for the "simplified macro" Wizards, which edit an agent, cell or sim maker
 * (the <it>model</it>). 
 * <p>
 * Each page is characterized by a <b>PgType</b>. A DialogPane is loaded for every page type
 * and kept in the EnumMap dpanes. The Wizard keeps a list of entries, each shown on the page
 * of its type; the buttons of every page are routed to processResult(), which moves
 * between the entries. When the Save button is clicked, the entries are written back to the model.
 */
public abstract class WBase<T extends NMMacro> {
    /**
     * Width of all Wizard Dialog Panes.
     */
    public static final double WD = 650;
    /** initial Height of Wizard Dialog Pane when first created, */
    public static final double HT = 800;
    /**
     * Path to Image file used as icon for an Agent.
     */
    public static final String iconAPath = "resources/images/agentcellnegmaker.png";
    /** Path to Image file used as icon for a Cell.
     */
    public static final String iconCPath = "resources/images/agentnegcellmaker.png";
    /** Path to Image file used as default icon for a Simulation.
     */
    public static final String iconSPath = "resources/images/agentcellnegmaker.png";
    
    /**
     * A list of the style classes used to color the Wizard Dialog Panes
     */
    public static final String styleClasses[] = {"disc", 
    	"cont", 
    	"term", 
    	"agentdisc", 
    	"celldisc", 
    	"agentcont",
    	"cellcont", 
    	"agentterm", 
    	"cellterm", 
    	"agent", 
    	"celle"};

    public static int TOP = 4;
    
	/*
	 *     ---- Global storage and state variables ----
	 */
    public static final String delText = "Delete";
    public static final String saveText = "Save";
    public static final String ioText = "I/O";
    public static final String bdText = "B/D";
    /**
     * PREV, NEXT, CANCEL and DONE are the library's standard button types; processResult compares
     * against them with equals to choose the navigation step.
     */
    public static final ButtonType PREV = ButtonType.PREVIOUS; 
    public static final ButtonType NEXT = ButtonType.NEXT; 
    /**
     * A ButtonType made from a text alone gets ButtonData.OTHER, as do SAVE, IOBUT and BDBUT, so
     * processResult tells Delete apart from them by its text as well as its data.
     */
    public static final ButtonType DEL = new ButtonType(delText); // "Delete"
    public static final ButtonType SAVE = new ButtonType(saveText); 
    public static final ButtonType IOBUT = new ButtonType(ioText);
    public static final ButtonType BDBUT = new ButtonType(bdText);
    public static final ButtonType CANCEL = ButtonType.CANCEL;  
    public static final ButtonType DONE = ButtonType.FINISH;
    
    @FXML protected TextField nameField;
    @FXML protected Label nameLabel; 
    /** The list of Component Entries. */
    @FXML protected ListView<WizEntry<?>> compList;
    /** The list of Component Entries. */
    @FXML protected ListView<WizEntry<?>> compList0;
	/**
	 * Set by the focus listener on WizardDiscVar's discrete-state field; replace() acts only while
	 * lastFocused is a TextField, and then edits the variable of the page stored in current.
	 */
	private Node lastFocused;
	private WizardDiscVar current;
	protected T model;
    protected MainApp mainApp = null; 
    
    /**
     * comps lists entries with no AggType. compsA is the same list object, so Agent entries also
     * appear in comps and in every compList bound to it, while compsC keeps Cell entries apart.
     */
    protected ObservableList<WizEntry<?>> comps = FXCollections.observableArrayList();
    protected ObservableList<WizEntry<?>> compsA = comps;
    protected ObservableList<WizEntry<?>> compsC = FXCollections.observableArrayList();
    
	/**
	 * Maps each entry page type to the page controller that edits it.
	 */
	protected EnumMap<PgType, WizardDoc<?>> typeToWizard = new EnumMap<PgType, WizardDoc<?>>(PgType.class);
	/**
	 * The entry that is currently shown in the Wizard.
	 */
	protected Wizzer<T> entry = null;
	/**
	 * The entries for this Wizard.
	 */
	protected ArrayList<Wizzer<T>>entries = new ArrayList<Wizzer<T>>();
	/**
	 * The index of the current entry in entries
	 */
	protected int eptr = 0;
	/**
	 * Finished flag.
	 */
	protected boolean finished = false;
	/**
	* The PgType that is currently active in the Wizard.
	*/
    protected PgType pptr = PgType.Main;
    /**
     * The dialog that shows the pages
     */
	protected Dialog<ButtonType> dialogStage;
	
	/**
	 * Set true here only when Save is processed or a Cancel is confirmed; closing the dialog any
	 * other way leaves it false.
	 */
	protected boolean exitedByButton = false;
	
	protected WizIO wizIO;
	protected WBase<T>.WizardBD wizBD;
	/**
	 * One pane and one detail area are kept for each loaded PgType; BD gets neither unless
	 * agentFlag was set before init().
	 */
	protected EnumMap<PgType, DialogPane> dpanes = new EnumMap<PgType, DialogPane>(PgType.class);
	protected EnumMap<PgType,TextArea>detailAreas = new EnumMap<PgType, TextArea>(PgType.class);

	// true for Wizards that have a Birth / Death page
	protected boolean agentFlag = false;    	

	// number of fixed pages at the end of entries
	int skip;

	// converts between the transitions of a discrete variable and their state names
	protected Function<ObservableList<Transition>, StringConverter<Transition>> snConvert = discs -> new StringConverter<Transition>() {
		@Override
		public String toString(Transition transition) {
			// Shows a transition by its state name alone.
			return transition.getState();
		}

		@Override
		public Transition fromString(String s) {
			// Looks the text up by state name among the transitions given to the function; the
			// first equal state wins.
			for (Transition transition : discs) {
				if (transition.getState().equals(s)) {
					return transition;
				}
			}
			// An unmatched name yields a new Transition that is not added to discs, so converting
			// a typed name never changes the list itself.
			return new Transition(s);
		}
	};

	/** Loads an FXML DialogPane for every page type and stores it in the dpanes EnumMap, 
	 * which is indexed by PgType, together with its buttons and detail area.
	 * 
	 * @param mainApp - the application
	 * @param iconPath - the icon of the pages, or null for a simplified (sim) Wizard
	 * @param mainFxml - the FXML file of the Main page
	 * @param propertiesFxml - the FXML file of the Properties page
	 * @param ioFxml - the FXML file of the I/O page
	 */
    protected void init(
    		MainApp mainApp, 
    		String iconPath, 
    		String mainFxml, 
    		String propertiesFxml, 
    		String ioFxml)
    {	
		// mainApp must be set before any page loads, because the page controllers create
		// CodeEditors with it, WizardBD even while it is being constructed.
		this.mainApp = mainApp;
		// skip counts the fixed entries kept at the end of entries, reached by B/D, I/O and
		// Finish: 3 for agent wizards, 2 otherwise. addEntry and processResult both rely on this
		// count.
		skip = agentFlag ? 3:2;
		
    	// Load the pages and put them in the EnumMap
	    for (PgType pageType: PgType.values())
	    {		
	    	// The Birth / Death page exists only for agent wizards; without agentFlag no pane,
	    	// detail area or button is made for it.
	    	if (pageType == PgType.BD && !agentFlag)
	    		continue;
	    	
	    	DialogPane dpane = null;
	    	// pptr names the page being loaded while loading runs and is cleared to null once its
	    	// pane is built.
	    	pptr = pageType;
	    	try {
			    switch (pageType) {
			    case DiscVar:
			    case ContVar:
			    case Term:
			    	// Each variable or term page gets its own controller, stored in typeToWizard
			    	// so that WizEntry.install() can find it by page type.
			    	WizardDoc<?> wizardDoc = 
			    			pageType == PgType.DiscVar ? new WizardDiscVar() : 
			    			pageType == PgType.ContVar ? new WizardContVar():
			    						new WizardContTerm();
			    	typeToWizard.put(pageType, wizardDoc);
			    	// load() must come before simify(), because Simify takes the loaded bottom
			    	// pane and replaces its children.
			    	dpane = wizardDoc.load();
			    
				    // A null iconPath selects the simplified layout, where each page shows
				    // separate agent and cell lists instead of an icon.
				    if (iconPath != null) {
				       wizardDoc.setIcon(new Image(MainApp.class.getResourceAsStream(iconPath)));
				    }
				    else {
				    	  wizardDoc.simify();
				    }
				    // Only the variable and term pages get a Delete button.
				    dpane.getButtonTypes().add(DEL);
			    	break;

			    case Main:
			    	FXMLLoader loader = new FXMLLoader();
			    	loader.setLocation(getClass().getResource(mainFxml));
			    	// Main and Properties both use this WBase as FXML controller, so its @FXML
			    	// fields such as nameField and compList are injected from those files; a field
			    	// named in both files ends up holding the node from the later load.
			    	loader.setController(this);
			    	dpane = (DialogPane) loader.load();
			    	break;
			    	/* agenttype only */
			    case BD:
			    	wizBD = new WizardBD();
			    	
			    	FXMLLoader loader1 = new FXMLLoader();
			    	loader1.setLocation(getClass().getResource("WAgentBirthDeath.fxml"));
			    	loader1.setController(wizBD);
			    	dpane = (DialogPane) loader1.load();
			    	// The Birth / Death controller keeps its own pane so that Simify-style header
			    	// and style changes can reach it.
			    	wizBD.dpane = dpane;
			    	break;
			    	
			    case IO:
			    	// The I/O controller comes from the subclass and receives its pane after
			    	// loading, because adapt() writes that pane's header and style classes.
			    	wizIO = getWizIO();
			    	FXMLLoader loader2 = new FXMLLoader();
			    	loader2.setLocation(getClass().getResource(ioFxml));
			    	loader2.setController(wizIO);
			    	dpane = (DialogPane) loader2.load();
			    	wizIO.setDPane(dpane);
			    	break;
			      	
			    case Properties:
			    	FXMLLoader loader3 = new FXMLLoader();
			    	loader3.setLocation(getClass().getResource(propertiesFxml));
			    	loader3.setController(this);
			    	dpane = (DialogPane) loader3.load();
			    	dpane.getButtonTypes().add(SAVE);
			    	// Uses wizIO, which exists only because IO was loaded earlier in this loop.
			    	if (iconPath != null)
			    	    wizIO.setIcon(new Image(MainApp.class.getResourceAsStream(iconPath)));
			    	break;
			    default:
			    	break;
			    }
	        }
	    	catch(IOException e) {
	    		// A failed load ends init() at once, leaving later page types without panes,
	    		// buttons or detail areas.
	    		e.printStackTrace (); 
	    		return; 
	    	}
    	    	
	    	pptr = null;
		    // Consumes key presses that bubble up to the pane, so they go no further than the
		    // page's own controls.
		    dpane.setOnKeyPressed(event -> {
		    	event.consume();
		    });
			dpane.setPrefSize(WD, HT);
	    	dpanes.put(pageType, dpane);
	    	
    	    TextArea detailArea;
	    	try {
		    	FXMLLoader loader2 = new FXMLLoader();
		    	// Each page gets its own detail area, loaded from its own FXML; the invisible
		    	// style class is swapped for the details style so the text shows.
		    	loader2.setLocation(getClass().getResource("InvisTextArea.fxml"));
		    	loader2.setController(this);
		        detailArea = (TextArea) loader2.load();
		    	detailArea.getStyleClass().remove("invis-text-area");
	    		detailArea.getStyleClass().add("details-text-area");
	    	}
	    	catch(IOException e) {
	    		e.printStackTrace (); 
	    		return; 
	    	}	    	
 	    	detailAreas.put(pageType, detailArea);
	    	
                
            // Every page except I/O gets a button that jumps to the I/O entry.
            if (pageType != PgType.IO) {
            	dpane.getButtonTypes().add(IOBUT);
            }
            // Agent wizards also put a B/D button on every page except Birth / Death itself.
            if  (agentFlag)
            	if (pageType != PgType.BD) {
            		dpane.getButtonTypes().add(BDBUT);
            	}
                
            // An event filter runs before the dialog's own button handling, so the event
            // processResult consumes keeps the dialog open, while an unconsumed Save or confirmed
            // Cancel lets it close.
            for (ButtonType bt : dpane.getButtonTypes()) {
	            final Button button = (Button) dpane.lookupButton(bt);
	            button.setStyle("-fx-font-size: 12px;");
	            button.addEventFilter(ActionEvent.ACTION, event -> {
					processResult(bt, event);
				});
	        }

	        // Placeholder text; setDetails() can later replace the expandable content with a
	        // scrolling TextFlow.
	        detailArea.setText("Detailed Instructions for "+pageType.toString());
	        dpane.setExpandableContent(detailArea);  
	        // Expanding the details adds 150 to the dialog height; collapsing does not shrink it.
	        // dialogStage must exist before any page is expanded.
	        dpane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
	        	if (isNowExpanded) 
	        		dialogStage.setHeight(dialogStage.getHeight()+150);
	           	dialogStage.setResizable(true);	
	           
	        });
        }
	    
	} // end of init()
	
	/**
	 * The clicked button's id is used as a PgType constant name, and PgType.valueOf throws
	 * IllegalArgumentException for any other id.
	 */
	@FXML protected void newComp(Event e) {
    	Button but = ((Button)e.getSource());
	    String enumText = but.getId();
	    // The current entry must be unbound before newEntry() replaces entry, or its page would
	    // stay bound to the old data.
	    uninstallEntry();
	    String nname = newEntry(enumText);
	    page(PgType.valueOf(nname));
	}
	
	/**
	 * Common page initializations.
	 * @param newType - a PgType for the new page
	 */
	protected void page(PgType newType) {
		// Installing first binds the page's controls to the entry's data before the page is shown.
		entry.install();
			pptr = newType;

			// Panes are shared by all entries of one type, so the same pane is reused for every
			// variable of that type.
			DialogPane newPane = dpanes.get(pptr);
			Button prev, next;
			prev=(Button)newPane.lookupButton(PREV);
			next = (Button)newPane.lookupButton(NEXT);
			// lookupButton returns null when the pane lacks that button type, hence the checks.
			// Prev is disabled on the first entry; Next is disabled from the third-from-last entry
			// on, so with 8 entries it is disabled at eptr 5, 6 and 7.
			if (prev != null) {
				prev.setDisable(eptr<=0);
			}
			if (next != null) {
				next.setDisable((eptr)>=entries.size()-3);
			}
			
			// Collapsing the outgoing pane makes it open collapsed the next time it is shown.
			dialogStage.getDialogPane().setExpanded(false);  	    	       		
			dialogStage.setDialogPane(newPane);
	        dialogStage.setResizable(true); 
	}

	/**
	 * Writes all entries back into the model.
	 */
	protected void finishWizard() {
		// Clearing first means the model's lists end up holding only what the entries add back;
		// entries that keep the default addToModel (such as I/O and Birth / Death) add nothing.
		model.getDiscVars().clear();
		model.getContVars().clear();
		model.getContTerms().clear();		
		for (Wizzer item: entries) {
			item.addToModel(model);
		}
	}

	 /**
	 * Asks whether the Wizard should really be cancelled, and cancels it if so.
	 * @return true, if the Wizard was cancelled
	 */
	protected boolean cancelWizard() {
		// NO is made the default button, and closing the alert without a choice also counts as NO
		// through orElse.
		Alert alert = new Alert(AlertType.CONFIRMATION, "", ButtonType.NO, ButtonType.YES); 
		alert.setTitle("Cancel Wizard");
		alert.setHeaderText("Do you really want to cancel?");
		alert.setContentText("All entries will revert to their previous values\nand all new variables will be deleted.");
		setDefaultButton(alert, ButtonType.NO);
		if (alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES) {
			// cancelAction() runs only after the user confirms; a declined cancel changes nothing.
			cancelAction();
			return true;
		}
		return false;	
	}


	protected abstract void cancelAction();
		
	/**
	 * Handles every page button. Delete is handled apart; everything else first unbinds the
	 * current entry, then either ends the wizard (Save, confirmed Cancel) or consumes the event
	 * and moves eptr to another entry, which is then installed and shown.
	 */
	protected void processResult(ButtonType type, Event event) {
		// Delete leaves the current entry bound; deleteEntry() chooses and installs the next entry
		// itself, and consuming the event keeps the dialog open.
		if (type.getButtonData().equals(ButtonBar.ButtonData.OTHER) && 
			    type.getText().equals(delText)) { // delText = "Delete"
			deleteEntry();
			event.consume();
			return;
		}
		
		// Unbinding here leaves each data object holding the last values typed, which Save then
		// writes back.
		uninstallEntry();
		
		// Save is not consumed, so the dialog closes after finishWizard() has written the entries
		// to the model.
		if (type.equals(SAVE)) {
			exitedByButton = true;
			finishWizard();
			return;
		}
		
		else if (type.equals(CANCEL)) {
			// A declined cancel rebinds the same entry to its page and consumes the event so the
			// dialog stays open; a confirmed cancel is left unconsumed and closes it.
			if (!cancelWizard()) {
				entry.install();
				event.consume();
				return;
			}
			exitedByButton = true;
			return;
		}
		
		// From here on the button only navigates, so the event is consumed to keep the dialog
		// open.
		event.consume();
		
		// B/D, I/O and Finish jump straight to the third-from-last, second-from-last and last
		// entries.
		if (type.equals(BDBUT)) {
	          eptr = entries.size()-3;			
		} 
		else if (type.equals(IOBUT)) {
	          eptr = entries.size()-2;			
		} 
		else if (type.equals(DONE)) { 
                  eptr = entries.size()-1;			
		} 
		else if (entry == entries.get(entries.size()-(skip+1)) && type.equals(NEXT)) {
			eptr+=skip;
		} 
		else if (entry == entries.get(entries.size()-1) && type.equals(PREV)) {
			eptr-=skip;
		} 
		else if (agentFlag && entry == entries.get(entries.size()-2 ) && type.equals(PREV)) {
			eptr-=2;
		} else {
			// Any other case is a single step back or forward, so Next is also the default for any
			// button not matched above.
			eptr = type.equals(PREV) ? eptr - 1 : eptr + 1;
		} 
		// entry must always be entries.get(eptr); displayEntry() installs and shows it.
		entry = entries.get(eptr);
		
	    displayEntry();
	}
	
	/**
	 * Selecting from a compList causes its WizEntry
	 * to be brought up for editing
	 * 
	 * @param event - the click event
	 */

	protected void gotoEntry(MouseEvent event) {
		// Works for any compList, since the ListView comes from the event source; the selection is
		// cleared so the list shows nothing selected after the jump.
		ListView<?> found = (ListView<?>)event.getSource();
		WizEntry<?> sel = (WizEntry<?>)found.getSelectionModel().getSelectedItem();
		found.getSelectionModel().clearSelection();
		// A click on an empty area selects nothing and leaves the current entry bound.
		if (sel == null) return;
		uninstallEntry();
		// eptr is kept in step with entry so that Prev and Next continue from the chosen entry.
		eptr = entries.indexOf(sel);  // index for page cycle
		entry = sel;
		displayEntry();
	}

	
	 /**
	 * Unbinds the current entry from its page.
	 */
	
	protected void uninstallEntry() { entry.unInstall(); }
		

	 /**
	 * Displays the page of the current entry
	 */
	protected void displayEntry() {
		// With no current entry nothing is shown and the page stays as it is.
		if (entry == null) return;
		page(entry.type());
	}

	/**
	 * Creates a new entry of the given page type by reflection.
	 * @param enumName
	 * @return the new entry, or null if it could not be created
	 */
	public Wizzer<T> entryFor(PgType enumName) {
        Constructor<?> constructor;
		try {
			// Inner entry classes take the enclosing WBase as their hidden first constructor
			// parameter, so getConstructor(WBase.class) finds their no-argument constructor, and
			// newInstance(this) makes the entry belong to this wizard.
			constructor = typeToEntry(enumName).getConstructor(WBase.class);
			return (Wizzer<T>) constructor.newInstance(this);
		} 
		catch (NoSuchMethodException | SecurityException | InstantiationException | 
				IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			// Reflection failures are printed and give null, which newEntry() checks before
			// adding.
			e.printStackTrace();
			return null;
		}
	}
	protected void addEntry(Wizzer<T> entry) { addEntry(entry, null); }
	protected void addEntry(Wizzer<T> entry, AggType mmAT) {
		// New entries go just before the fixed pages at the end; with 6 entries and skip 3 the
		// entry is inserted at index 3, and eptr then points at it.
		int index = entries.size() - skip;
		entries.add(index, entry);
		eptr = entries.indexOf(entry);
		// The proxy also records the entry, under mmAT when given, so its lists of variables stay
		// in step with entries.
		getProxy().addEntry(entry, mmAT);
	}
	
	protected void deleteEntry() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Delete Item");
		alert.setHeaderText("Do you really want to delete this item?");
		// Only OK passes the filter; Cancel or closing the alert leaves the entry in place.
		alert.showAndWait().filter(response -> {
			if (response == ButtonType.OK)
				return true;
			return false;
		}).ifPresent(response -> {
			// The entry is removed from its compList, from the proxy and from entries, and the
			// entry before it is then installed and shown.
			entry.delete();
			getProxy().deleteEntry(entry);
			// Removes at the old index, then steps eptr back one place.
			entries.remove(eptr--);
			entry = entries.get(eptr);
			displayEntry();
		});
	}
	
	/**
	 * Returns the name unchanged so that newComp() can turn it back into the PgType of the page to
	 * show.
	 */
	protected String newEntry(String enumName) {
		PgType type = PgType.valueOf(enumName);
    	entry = entryFor(type);    	
		if (entry != null) {
			addEntry(entry);
		}
		return enumName;
	}
	
    @FXML
	protected void nameSelectAll(  ) {
      nameField.selectAll();
      nameField.requestFocus();
    }
    
    @FXML
    private void handleUndoRedo() {
    };
	
/*
 * Adds a pin built from the two fields, if its name is legal
 */
	protected void addMe(
			TextField identField,
			TextField valueField, 
			ObservableList<MacroPin> pins,
			TableView<MacroPin> in)
	{
			//make sure something is entered in field
		    String ident = identField.getText();
		    String value = valueField.getText();
			// An empty identifier adds nothing and leaves both fields as typed.
			if (ident == null || ident.length() == 0)
				return;
			// A missing value becomes an empty string, so a pin can be added with just a name.
			if (value == null || value.length() == 0)
				value = "";
	        String title = null;
	        String message = null;
		    // DocRegistry.isLegal decides whether the name may be used; a rejected name goes to
		    // the runtime's error reporter instead of the pin list.
		    if (!DocRegistry.isLegal(ident)) {
		    	title = "Illegal Name";
		        message = String.format( "\"%s\" is not permitted. Please choose another name.", ident);
		    }
			if (title == null) {
	          pins.add(new MacroPin(ident, value));  
			} else 	{
				mainApp.getRuntime().getErrorReporter().reportError(message, title);
 
	        }
		    // Both fields are cleared whether the pin was added or rejected.
		    identField.clear();
		    valueField.clear();
		    in.refresh();
		    // runLater puts focus back on the name field after the current event has finished,
		    // ready for the next pin.
		    Platform.runLater(()-> identField.requestFocus());
		}

	/**
	 * Deletes a set of items in a two-column table, such as I/O
	 * @param items - the selected items
	 * @param target - the final list from which the items are deleted
	 * @param table - the table whose refresh is required
	 */
	protected void deleteMe(ObservableList<MacroPin> items, 
			ObservableList<MacroPin> target,
			TableView<MacroPin> table) {
		// An empty selection skips the confirmation.
		if (items.size() == 0)
			return;
	    // The selection is copied first because the table's selected items are a live list that
	    // can change as pins are removed from target.
	    Vector<MacroPin> itemV = new Vector<>();
        itemV.addAll(items);

        Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle("Warning");
		alert.setHeaderText("Delete Input(s)");
		alert.setContentText("OK to delete these items?");
		// Keeps the confirmation above the wizard dialog.
		Stage aStage = (Stage)alert.getDialogPane().getScene().getWindow();
		aStage.setAlwaysOnTop(true);
		Optional<ButtonType> result = alert.showAndWait();
		// Only an explicit OK deletes; in every case the selection is cleared and the table
		// redrawn.
		if (result.isPresent() && result.get() == ButtonType.OK) {
		          target.removeAll(itemV);
		}
		table.getSelectionModel().clearSelection(); 
		table.refresh();
	}
	
	protected void buildTable (TableView<MacroPin> inTable, 
			String nameFieldName, 
			String valueFieldName)
	{				    
		  // Multiple selection lets deleteMe() remove several pins at once.
		  inTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		  inTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		  inTable.setRowFactory(new TableDDRowFactory<MacroPin>(inTable));
		  TableColumn<MacroPin, String> inpinCol = 
				new TableColumn<>(nameFieldName);
		  // PropertyValueFactory reads each pin's mpName property, or its getter, by that name.
		  inpinCol.setCellValueFactory(new PropertyValueFactory<MacroPin,String>("mpName"));
		  inpinCol.setEditable(true);
		  inpinCol.setSortable(false);
		  // Text-field cells make the column editable in place; a committed edit fires the handler
		  // set below.
		  inpinCol.setCellFactory(TextFieldTableCell.forTableColumn());
		  
		  TableColumn<MacroPin, String> inval = 
				new TableColumn<MacroPin, String>(valueFieldName);
		  inval.setCellValueFactory(new PropertyValueFactory<MacroPin, String>("mpValue"));
		  inval.setEditable(true);
		  inval.setSortable(false);
		  inval.setCellFactory(TextFieldTableCell.forTableColumn());

		// Existing Pin names can be edited after adding by clicking
		// immediately on the name.

		inpinCol.setOnEditCommit(new EventHandler<CellEditEvent<MacroPin, String>>() {
		@Override
		    public void handle(CellEditEvent<MacroPin, String> t) {
		        // Writes the new name into the pin of the edited row, then has the model rebuild
		        // its pins and mark itself changed.
		        t.getTableView().getItems().get(
		                t.getTablePosition().getRow())
		                .setMpName(t.getNewValue());
		        model.rebuildPins();
                model.touch(); 
 		        // Moves the selection one row down so the next pin can be edited at once.
 		        int row = t.getTablePosition().getRow()+1;
				inTable.getSelectionModel().clearAndSelect(row);
				inTable.requestFocus();
		    }
		});

		// Existing Pin values can be edited after adding by clicking
		// immediately on the value.

		inval.setOnEditCommit(new EventHandler<CellEditEvent<MacroPin, String>>() {
		@Override
	    public void handle(final CellEditEvent<MacroPin, String> t) {
		        // Same as the name column, but for the pin's value.
		        t.getTableView().getItems().get(
		                t.getTablePosition().getRow())
		                .setMpValue(t.getNewValue());
		        model.rebuildPins();
                model.touch(); 
 		        int row = t.getTablePosition().getRow()+1;
				inTable.getSelectionModel().clearAndSelect(row);
				inTable.requestFocus();
		    }
		});
		
		// Enter starts editing the value column of the first selected row; the key is consumed in
		// both cases.
		inTable.addEventHandler(KeyEvent.KEY_PRESSED, (KeyEvent t) -> {
	         if (t.getCode() == KeyCode.ENTER)
	         {
	  		   List<Integer> cells = inTable.getSelectionModel().getSelectedIndices();
	  		   if (!cells.isEmpty())
	  		      inTable.edit(cells.get(0), inval); // value
	           t.consume();
	        }	   
	    });

		  // setAll replaces any columns already present, so the table ends with exactly these two.
		  inTable.getColumns().setAll(inpinCol, inval);
	}

	protected void setDetails(PgType pageType, TextFlow details) {
			// The TextFlow is wrapped in a scroll pane so long instructions can scroll inside the
			// details area.
			ScrollPane det = new ScrollPane(details);
			// The text width follows the scroll pane's width less 25, so the text wraps inside the
			// visible area.
			details.prefWidthProperty().bind(det.widthProperty().subtract(25));
			det.getStyleClass().add("details-scrollpane");
			dpanes.get(pageType).setExpandableContent(det);
	}

	
    protected static Alert setDefaultButton(Alert alert, ButtonType defButType) {
       DialogPane dp = alert.getDialogPane();
       // Only the button of defButType becomes default; all others are cleared, so Enter answers
       // with that button.
       for (ButtonType bt: alert.getButtonTypes()) {
            Button but = (Button) dp.lookupButton(bt);
            but.setDefaultButton(bt == defButType);
       }
       return alert;
    }
	 
	 
	/*
	 * 
	 * The abstract part of the Data Structure
	 * 
	 */
	public abstract boolean wizardify (T macMod);
    @SuppressWarnings("rawtypes")
	public Class<?> typeToEntry(PgType enumName) {
    	// Only the three entry page types have entry classes; any other type gives null.
    	if (enumName == PgType.DiscVar)
    		return WDEntry.class;
    	else if (enumName == PgType.ContVar)
    		return WCEntry.class;
    	else if (enumName == PgType.Term)
    		return WTEntry.class;
    	else
    		return null;
	}
	
	public abstract WizIO getWizIO(); 
	protected abstract MacProxy<T> getProxy(); 

	/*
	 * 
	 * Generic support for discrete state (vartype) groups
	 * 
	 */
	public void replace(String elt) {
        // Without a focused discrete-state field there is no variable to change.
        if (lastFocused == null)
            return;
		if (lastFocused instanceof TextField) {
			List<NMEnum> eList = 
				mainApp.getProject().getEnumList().getEnums();
            // The first project enum whose name equals elt becomes the variable's group; no match
            // sets the group to null. Either way the page's dsGroupListener updates the fields and
            // transitions.
            for (NMEnum e: eList) {
            	if (e.getName().equals(elt)) {
            		current.dvar.setDsGroup(e);
            		return;
            	}
            }
            current.dvar.setDsGroup(null);
		}
	}

	/**
	 * Entry for the I/O page
	 */
	public class WIEntry<U extends MacProxy<?>> implements Wizzer<T> {
		public U wDoc;
		/**
		 * Creating the entry also makes its proxy the one the I/O page edits.
		 */
		public WIEntry(U in) { wDoc = in; wizIO.setProxy(in); }
		@Override public PgType type() { return PgType.IO; }
	    @Override public void install() {
	        // Showing this entry points the I/O tables at the proxy's pin lists.
	        wizIO.install(wDoc);
	    }
	}

	/**
	 * Entry for the Birth / Death page
	 */
	public class WBEntry<U extends MacAgentLike> implements Wizzer<T> {
		public U wDoc;
		/**
		 * Creating the entry also makes its proxy the one the Birth / Death page edits.
		 */
		public WBEntry(U in) { wDoc = in; wizBD.setProxy(in); }
		@Override public PgType type() { return PgType.BD; }
	    @Override public void install() {
	        wizBD.install(wDoc);
	    }
	}


	/**
	 * Interfaces the controller Entries
	 */
	public interface Wizzer<U> {
		/**
		 * Each entry names the page that shows it; the other methods do nothing unless an entry
		 * overrides them.
		 */
		public PgType type();
		default public void delete() { }
		default public void addToModel(U model) { }
	    default public void install() { }
	    default public void unInstall() { }
	}
	
	/**
	 * The interface for WBase data structures
	 */
	public static abstract class MacProxy<U extends NMMacro> extends Nameable {
		/**
		 * Working pin lists edited on the I/O page; addToModel copies them into the model.
		 */
		protected ObservableList<MacroPin> mInPins = FXCollections.observableArrayList();
		protected ObservableList<MacroPin> mOutPins = FXCollections.observableArrayList();
        @Override abstract public String getName();
        abstract void install(U model);
        abstract void addToModel(U model);
        abstract void unbind();
        abstract void addEntry (Wizzer<?>Entry, AggType dynAT);
        public void addEntry(Wizzer<?>Entry)  { addEntry(Entry, null); };
        abstract void deleteEntry(Wizzer<?>Entry);
	}
	
	
	/**
	 * Provides I/O support for the simplified macro Entry. 
	 * Implements the WizIO interface.
	 */
	public class WizardIO extends WizardBaseDoc implements WizIO {
	
		/**
		 * Format string; adapt() fills %s with the description.
		 */
		public static final String header = "%s Input/Output";
		@FXML protected TableView<MacroPin> inputTable, outputTable;
		@FXML private Button addInput, delInput, addOutput, delOutput;
		@FXML private TextField inputIdent, inputValue, outputIdent, outputValue;
		  
		@FXML private ImageView icon;
		@FXML protected ListView<WizEntry<?>> compList;
		@FXML private TextFlow ioHeader;
		
		protected MacProxy<?>proxy;
		
		protected DialogPane dpane;

		protected String textHeader;
		
		/**
		 * textHeader is the text shown above the tables once the FXML is loaded.
		 */
		public WizardIO(String mydoc) { textHeader = mydoc; }
		
		@Override public MacProxy<?>getProxy() { return proxy; }
		@Override public void setProxy(MacProxy<?>in) { proxy = in; }
		@Override public void setDPane(DialogPane in)  { dpane = in; }
	
		@FXML
		private void initialize() {
    		// WMessages.parse turns textHeader into Text nodes at size 14 for the header flow.
    		Text textA[] = WMessages.parse(textHeader, 14);
    		ioHeader.getChildren().addAll(textA);
    		ioHeader.setLineSpacing(3.0);
    		ioHeader.setTextAlignment(TextAlignment.JUSTIFY);

		  // Enter in a value field fires the matching add button, so a pin can be added from the
		  // keyboard.
		  inputValue.setOnAction((ActionEvent e) -> {
		      addInput.fire();
		      e.consume();
		    });
		  outputValue.setOnAction((ActionEvent e) -> {
		      addOutput.fire();
		      e.consume();
		    });

		  // Shares comps with the other pages, so entry names show in every list and clicking one
		  // jumps to it.
		  compList.setItems(comps);
		  compList.setOnMouseClicked(e -> gotoEntry(e));
		  
		  buildTable(inputTable, "Input", "Connection From");
		  buildTable(outputTable, "Output", "Internal Connection");
		}

		
		@FXML private void newComp(Event e) { WBase.this.newComp(e); } 
		
		/**
		 * Adds or deletes pins, depending on the button clicked.
		 */
		@FXML
	    private void handleAddDelBut(Event e) {
	        // The button's fx:id selects the action; an unlisted id does nothing.
	        String idStr = ((Button)e.getSource()).getId();
	        switch (idStr) {
	        case "addInput":
	        	addMe(inputIdent, inputValue, proxy.mInPins, inputTable);
	        	break;
	        case "addOutput":
	        	addMe(outputIdent, outputValue, proxy.mOutPins, outputTable);
	        	break;
	        case "delInput":
	        	deleteMe(inputTable.getSelectionModel().getSelectedItems(), 
	        			proxy.mInPins, inputTable);
	  		  	break;
	        case "delOutput":
	        	deleteMe(outputTable.getSelectionModel().getSelectedItems(), 
	        			proxy.mOutPins, outputTable);
	  		  	break;
	        }
	    }
		
		@Override
		public void adapt(String description, String style) {
	           // All known style classes are removed before one is added, so the pane carries only
	           // one coloring at a time.
	           dpane.setHeaderText(String.format(header, description));
	           for (String style1 : styleClasses) {
	   	        dpane.getStyleClass().remove(style1);
	   	   	   }
	   		   dpane.getStyleClass().add(style);			
		}
		
		@Override	                               
		public String getHeader() { return header; }

		@Override
        public void setIcon(Image anIcon) { icon.setImage(anIcon); }
		public ImageView getIcon() { return icon; } 
		
		@Override
	    public void install(MacProxy<?> proxy) {
			// The tables show the proxy's own pin lists, so edits in them change the proxy
			// directly.
			compList.refresh();
			inputTable.setItems(proxy.mInPins);
			outputTable.setItems(proxy.mOutPins);
		}

	}  // end of class WizardIO
	
	public interface WizIO {
		public MacProxy<?> getProxy();
	    public void setProxy(MacProxy<?> proxy);
	    public void setDPane(DialogPane p);
	    public void install(MacProxy<?> proxy);
	    default public void setIcon(Image anIcon) { };
	    default public void adapt(String description, String style) { };	
	}
	
	
	/**
	 * Working copy of a cell maker's settings, pins and variable lists; CellContainer queries are
	 * answered from it, with rasters and the capsule passed through to the model.
	 */
	public static class MacCell extends MacProxy<NMCellMaker> implements CellContainer {
		protected StringProperty name = new SimpleStringProperty("");
		protected IntegerProperty rows = new SimpleIntegerProperty(0);
		protected IntegerProperty cols = new SimpleIntegerProperty(0);
		protected BooleanProperty inclDisplay = new SimpleBooleanProperty(true);


		protected ObjectProperty<CellMode> mode = new SimpleObjectProperty<>(CellMode.CARTESIAN);
		protected ObjectProperty<Orient> orient = new SimpleObjectProperty<>(Orient.FLAT);
		
		protected ObservableList<MacDisc> discVars = FXCollections.observableArrayList();
		protected ObservableList<MacCont> contVars = FXCollections.observableArrayList();
		protected ObservableList<MacTerm> contTerms = FXCollections.observableArrayList();
		
		protected NMCellMaker model;
		
	    public void install(NMCellMaker model) {
 	    	// The model is kept so that raster and capsule requests can be passed to it.
 	    	this.model = model;
	    	name.set(model.getName());
	    	rows.set(model.getRows());
	    	cols.set(model.getCols());
	    	inclDisplay.set(model.isInclDisplay());
	    	mode.set(model.getMode());
	    	orient.set(model.getOrient());
	    	// Pins are appended to whatever the lists already hold.
	    	mInPins.addAll(model.getInpins().stream()
	    			.map(p -> p.clone())
	    			.toArray(MacroPin[]::new)); // deep copy
	    	mOutPins.addAll(model.getOutpins().stream()
	    			.map(p -> p.clone())
	    			.toArray(MacroPin[]::new)); // deep copy
	    }
	    
	    public void addToModel(NMCellMaker model) {
	    	// Name, rows, columns and display flag are written only when the model has no
	    	// container; mode, orientation and pins are always written.
	    	if (model.getContainer() == null) {
	        	model.setName(name.get());
	        	model.setRows(rows.get());
	    	    model.setCols(cols.get());
                model.setInclDisplay(inclDisplay.get());
	    	}

	    	model.setMode(mode.get());
		    model.setOrient(orient.get());
	        // The model receives the proxy's pin lists, then rebuilds its pins and is marked
	        // changed.
	        model.setInPins(mInPins);  
	        model.setOutPins(mOutPins);
	        model.rebuildPins();
            model.touch();
	    }

		@Override 
		public void unbind() {
			name.unbind();
			rows.unbind();
			cols.unbind();
			inclDisplay.unbind();
			mode.unbind();
			orient.unbind();
		}
	
		@Override public String getName() { return name.get(); }
	
		// delegated methods
		@Override public Integer getIndex(NMRaster raster) { return model.getIndex(raster); }
	
		@Override public NMCapsule getCapsule() { return model.getCapsule(); }

		@Override public Integer getCols() { return cols.get(); }
		@Override public Integer getRows() { return rows.get(); }
		@Override public CellMode getMode() { return mode.get(); }
		@Override public Orient getOrient() { return orient.get(); }
		
		@Override public NMRaster getRaster(int l) 
		{ return model.getRaster(l);  }
		@Override
		public ObservableList<String> getOutPins() { 
			// Builds a new list of pin names on every call; changes to it do not reach the pins.
			return mOutPins.stream()
					.map(p -> p.getMpName())
					.collect(Collectors.toCollection(FXCollections::observableArrayList));
		}
		
		@Override
		public ObservableList<String> getInPins() { 
			return mInPins.stream()
					.map(p -> p.getMpName())
					.collect(Collectors.toCollection(FXCollections::observableArrayList));		}
		
		@Override public void setRaster(int l, NMRaster raster) 
		{ model.setRaster(l, raster); }

	    @Override public ObservableList<String> getViewables() 
	    { 
	    	// Names of discrete variables, then continuous variables, then terms, in that order.
	    	ObservableList<String> vlist = FXCollections.observableArrayList();
	    	vlist.addAll(discVars.stream().map(v -> v.getName()).collect(Collectors.toList()));
	    	vlist.addAll(contVars.stream().map(v -> v.getName()).collect(Collectors.toList()));
	    	vlist.addAll(contTerms.stream().map(v -> v.getName()).collect(Collectors.toList()));
	    	return vlist;
	    }
	    
		@Override
		void addEntry(Wizzer<?> Entry, AggType dynAT) {
			// The entry's class decides which list gets its data object; other entry kinds are
			// ignored.
			if (Entry instanceof WBase.WDEntry) {
				discVars.add((MacDisc) ((WBase.WDEntry)Entry).getWDoc());
			} else if (Entry instanceof WBase.WCEntry) {
				contVars.add((MacCont) ((WBase.WCEntry)Entry).getWDoc());
		    } else if (Entry instanceof WBase.WTEntry) {
				contTerms.add((MacTerm) ((WBase.WTEntry)Entry).getWDoc());
			}
		}


		@Override
		void deleteEntry(Wizzer<?> Entry) {
			// Tries all three lists; only the one holding the object changes.
			discVars.remove(((WBase.WizEntry)Entry).getWDoc());
			contVars.remove(((WBase.WizEntry)Entry).getWDoc());
			contTerms.remove(((WBase.WizEntry)Entry).getWDoc());
		}

	}
	
	
	/**
	 * Wraps an agent proxy and a cell proxy for a simulation maker; settings and entries are
	 * passed to the part they belong to.
	 */
	public static class MacSim extends MacProxy<NMSimMaker> implements SimContainer, MacAgentLike {
		protected StringProperty name = new SimpleStringProperty("");
		protected MacCell macCell = new MacCell();
		protected MacAgent macAgent = new MacAgent();

		protected NMSimMaker model;
		
		/**
		 * Sets the name and model, then fills the agent and cell proxies from the model's agent
		 * and cell makers.
		 */
		public void install(NMSimMaker model) {
			name.set(model.getName());
			this.model = model;

			macAgent.install(model.getAgentMaker());
			macCell.install(model.getCellMaker());
		}
		
	    /**
	     * Writes the name, then lets each sub-proxy write its own maker.
	     */
	    public void addToModel(NMSimMaker model) {
	    	model.setName(name.get());
	    	macAgent.addToModel(model.getAgentMaker());
	    	macCell.addToModel(model.getCellMaker());
	    }
		
		
		@Override
		public String getName() { return name.get(); }
		
		@Override 
		public void unbind() {
			name.unbind();
			macAgent.unbind();
			macCell.unbind();
		}
		
		// delegated methods 
		public BooleanProperty inclBirthDeath() { 
			// Returns the agent proxy's own property objects, so the Birth / Death page binds
			// directly to macAgent's fields.
			return macAgent.inclBirthDeath;
		}
		public StringProperty birthCondition() { return macAgent.birthCondition; }
		public StringProperty deathCondition() { return macAgent.deathCondition; }
		public StringProperty initOffspringX() { return  macAgent.initOffspringX; }
		public StringProperty initOffspringY() { return macAgent.initOffspringY; }
		public StringProperty initOffspringHeading() { return macAgent.initOffspringHeading; }
		
		@Override public AgentContainer getAgentContainer() { return macAgent; }
		@Override public CellContainer getCellContainer() { return macCell; }

		@Override
		public NMCapsule getCapsule() { return model.getCapsule(); }
		
		/**
		 * The grid size comes from the agent proxy.
		 */
		@Override public Integer getCols() { return macAgent.getCols(); }
		@Override public Integer getRows() { return macAgent.getRows(); }
	
		@Override public NMAgentViewerX getAgentViewerX() { return model.getAgentViewerX(); }
		@Override public void setAgentViewerX(NMAgentViewerX v) { model.setAgentViewerX(v); }

		@Override
		void addEntry(Wizzer<?> Entry, AggType dynAT) {
			// Agent entries go to the agent proxy, Cell entries to the cell proxy; SimWorld
			// entries go to neither.
			switch (dynAT) {
			case Agent:
				macAgent.addEntry(Entry, dynAT);
			    break;
			case Cell:
				macCell.addEntry(Entry, dynAT);
			    break;
			}		
		}

		@Override
		void deleteEntry(Wizzer<?> Entry) {
			// Both sub-proxies are asked, and only the one holding the entry changes.
			macAgent.deleteEntry(Entry);
			macCell.deleteEntry(Entry);
		}
		
	}
	
	/**
	 * Working copy of an agent maker: motion, display, initial position, birth/death settings,
	 * pins and variable lists, written back by addToModel.
	 */
	public static class MacAgent extends MacProxy<NMAgentMaker> 
			implements AgentContainer, MacAgentLike {
		protected StringProperty name = new SimpleStringProperty("");
		
		protected IntegerProperty rows = new SimpleIntegerProperty(0);
		protected IntegerProperty cols = new SimpleIntegerProperty(0);
		protected IntegerProperty count = new SimpleIntegerProperty(0);	
        protected BooleanProperty inclMotion = new SimpleBooleanProperty(true);
	 	protected ObjectProperty<MotionMode> mode = 
	 			new SimpleObjectProperty<MotionMode>(MotionMode.CONTINUOUS);

	 	protected ObjectProperty<MovementMode> mmode = 
			new SimpleObjectProperty<MovementMode>(MovementMode.Rect);
        
		protected ObjectProperty<XYMode> xymode = 
				new SimpleObjectProperty<XYMode>(XYMode.XY);
		
		protected BooleanProperty inclDisplay = new SimpleBooleanProperty(true);
    
		protected StringProperty initX = new SimpleStringProperty("");
		protected StringProperty initY = new SimpleStringProperty("");
		protected StringProperty initHeading = new SimpleStringProperty("");
    
		protected StringProperty heading = new SimpleStringProperty("");
		protected StringProperty speed = new SimpleStringProperty("");
    
		protected BooleanProperty bounce = new SimpleBooleanProperty(true);
    
    // birth-death
		private BooleanProperty inclBirthDeath =  new SimpleBooleanProperty(false);
		private StringProperty birthCondition = new SimpleStringProperty("");
		private StringProperty deathCondition = new SimpleStringProperty("");
		private StringProperty initOffspringX = new SimpleStringProperty("");
		private StringProperty initOffspringY = new SimpleStringProperty("");
		private StringProperty initOffspringHeading = new SimpleStringProperty("");
		
		// entries
		protected ObservableList<MacDisc>discVars = FXCollections.observableArrayList();
		protected ObservableList<MacCont>contVars = FXCollections.observableArrayList();
		protected ObservableList<MacTerm>contTerms = FXCollections.observableArrayList();
		
		private NMAgentMaker model;
		
		/**
		 * unbind() goes only through this array, so a new property must be listed here to be
		 * unbound when the wizard finishes.
		 */
		@SuppressWarnings("rawtypes")
		private Property[] props = new Property[] {
			name, rows, cols, count, 
			inclMotion, mode, mmode, xymode,  
			inclDisplay, 
			initX, initY, initHeading,
			heading, speed, bounce, inclBirthDeath, birthCondition,
			deathCondition, initOffspringX, initOffspringY, initOffspringHeading};
		
		/**
		 * Copies the settings and pins of the model into this proxy
		 */
		@SuppressWarnings("unlikely-arg-type")
		public void install(NMAgentMaker model) {
			// The model is kept so that capsule and viewer requests can be passed to it.
			this.model = model;
	    	name.set(model.getName());
	    	rows.set(model.getRows());
	    	cols.set(model.getCols());
	    	
	    	inclDisplay.set(model.isInclDisplay());
	    	inclMotion.set(model.isInclMotion());
            count.set(model.getCount());
	    	mode.set(model.getMode());
	    	mmode.set(model.getMmode());
	    	xymode.set(model.getXYMode());
	    	initX.set(model.getInitX());
	    	initY.set(model.getInitY());
	    	initHeading.set(model.getInitHeading());
	    	heading.set(model.getHeading());
            speed.set(model.getSpeed());
            bounce.set(model.isBounce());

            inclBirthDeath.set(model.isInclBirthDeath());
            birthCondition.set(model.getBirthCondition());
            deathCondition.set(model.getDeathCondition());
            initOffspringX.set(model.getInitOffspringX());
            initOffspringY.set(model.getInitOffspringY());
            initOffspringHeading.set(model.getInitOffspringHeading());
            
		    // Pins are appended to whatever the lists already hold.
		    mInPins.addAll(model.getInpins().stream()
		    		.map(p -> p.clone())
	    			.toArray(MacroPin[]::new)); // deep copy

	       	// The output named AData is left out of the editable pins.
	       	mOutPins.addAll(model.getOutpins().stream()
		    		.filter(p -> !p.getMpName().equals("AData"))
		    		.map(p -> p.clone())
	    			.toArray(MacroPin[]::new)); // deep copy
		}

		public void addToModel(NMAgentMaker model) {
	    	// The name is written only for a model without a container; every other setting is
	    	// always written.
	    	if (model.getContainer() == null) {
				model.setName(name.get());		
	    	}

            model.setRows(rows.get());
            model.setCols(cols.get());    
            model.setInclDisplay(inclDisplay.get());
            
            model.setInclMotion(inclMotion.get());
            model.setCount(count.get());
            model.setMode(mode.get());
            model.setMmode(mmode.get());
            model.setXYMode(xymode.get());
            model.setInitX(initX.get());
            model.setInitY(initY.get());
            model.setInitHeading(initHeading.get());
            model.setHeading(heading.get());
            model.setSpeed(speed.get());
            model.setBounce(bounce.get());
            
            model.setInclBirthDeath(inclBirthDeath.get());
            model.setBirthCondition(birthCondition.get());
            model.setDeathCondition(deathCondition.get());
            model.setInitOffspringX(initOffspringX.get());
            model.setInitOffspringY(initOffspringY.get());
            model.setInitOffspringHeading(initOffspringHeading.get());
            
            // The model receives the proxy's pin lists, then rebuilds its pins and is marked
            // changed.
            model.setInPins(mInPins);  
            model.setOutPins(mOutPins);        	
            model.rebuildPins();
            model.touch();
	    }

	
		@SuppressWarnings("unchecked")
		@Override 
		public void unbind() {
			// Frees every listed property from any page binding.
			for (Property<?> p: props) p.unbind();
		}
	
		@Override public String getName() { return name.get(); }
		
		// delegated methods
		public BooleanProperty inclBirthDeath() { return inclBirthDeath; }
		public StringProperty birthCondition() { return birthCondition; }
		public StringProperty deathCondition() { return deathCondition; }
		public StringProperty initOffspringX() { return  initOffspringX; }
		public StringProperty initOffspringY() { return initOffspringY; }
		public StringProperty initOffspringHeading() { return initOffspringHeading; }
		
		@Override
		public NMCapsule getCapsule() { return model.getCapsule(); }

		@Override public Integer getCols() { return cols.get(); }
		@Override public Integer getRows() { return rows.get(); }

		@Override public Object getIndex(NMAgentViewer v) { return model.getIndex(v); }	
		@Override public NMAgentViewer getAgentViewer(int l) { return model.getAgentViewer(l); }
		
		@Override
		public Collection<String> getInPins() { 
			return mInPins.stream()
					.map(p -> p.getMpName())
					.collect(Collectors.toList());
		}

		@Override
		public Collection<String> getOutPins() { 
			return mOutPins.stream()
					.map(p -> p.getMpName())
					.collect(Collectors.toList());
		}

		@Override public void setAgentViewer(int l, NMAgentViewer v) 
				{ model.setAgentViewer(l, v); }
		@Override
	    public ObservableList<String> getViewables() 
	    {
	    	ObservableList<String> vlist = FXCollections.observableArrayList();
	    	vlist.addAll(discVars.stream().map(v -> v.getName()).collect(Collectors.toList()));
	    	vlist.addAll(contVars.stream().map(v -> v.getName()).collect(Collectors.toList()));
	    	vlist.addAll(contTerms.stream().map(v -> v.getName()).collect(Collectors.toList()));
	    	return vlist;
	    }

		@Override
		void addEntry(Wizzer<?> entry, AggType dynAT) {
			// The entry's class decides which list gets its data object; other entry kinds are
			// ignored.
			if (entry instanceof WBase.WDEntry)
				discVars.add((MacDisc) ((WBase.WDEntry)entry).getWDoc());
			else if (entry instanceof WBase.WCEntry) 
				contVars.add((MacCont) ((WBase.WCEntry)entry).getWDoc());
			else if (entry instanceof WBase.WTEntry) 
				contTerms.add((MacTerm) ((WBase.WTEntry)entry).getWDoc());
		}

		@Override
		void deleteEntry(Wizzer<?> entry) {
			// Tries all three lists; only the one holding the object changes.
			discVars.remove(((WBase.WizEntry)entry).getWDoc());
			contVars.remove(((WBase.WizEntry)entry).getWDoc());
			contTerms.remove(((WBase.WizEntry)entry).getWDoc());
		}

	}
	
	
	
	
	/**
	 * Access to the Birth / Death properties of an Agent
	 */
	public interface MacAgentLike {
		public BooleanProperty inclBirthDeath( );
		public StringProperty birthCondition( );
		public StringProperty deathCondition( );
		public StringProperty initOffspringX(  );
		public StringProperty initOffspringY( );
		public StringProperty initOffspringHeading( );
		
	}
	
	/**
	 * Where an entry belongs: Agent, Cell or SimWorld
	 */
	public enum AggType {
    	/**
    	 * Each constant loads its icon image when the enum is first used; header fills the %s of
    	 * page headers, and SimWorld's is empty.
    	 */
    	Agent("resources/images/agentcellnegmaker.png", "an Agent", "#ffaaff"),
    	Cell("resources/images/agentnegcellmaker.png", "a Cell", "#aaffaa"),
    	SimWorld("resources/images/agentcellnegmaker.png", "", "#ffaaff");

    	public String header;
    	public Image icon;
    	public String color;

        private AggType(String logoName, String hdr, String color) {
    		header = hdr;
    		// The image is read as a resource relative to MainApp.
    		icon = new Image(MainApp.class.getResourceAsStream(logoName));	
    		this.color = color;
    	}
        
        static public AggType aggTypeFor(String name) {
			// "A" gives Agent; any other name gives Cell.
			if (name.equals("A"))
				return AggType.Agent; 
			else
				return AggType.Cell;
		}
    }
	
	
	/**
	 * The enum for types of pages
	 */
	public enum PgType {
	    /**
	     * init() loads pages in this order, so IO must stay before Properties.
	     */
	    Main,
	    DiscVar,
	    ContVar,
	    Term,
	    BD,
	    IO,
	    Properties
	}

	public class WCEntry extends WizEntry<MacCont> {	
		@Override public final PgType type() { return PgType.ContVar; }
	    public WCEntry()   { super(MacCont.class); }
	    public WCEntry(AggType aggType)   { super(MacCont.class, aggType); }
	    public WCEntry(MacCont wdoc)   { super(wdoc); }
	    public WCEntry(MacCont wdoc, AggType aggType)   { super(wdoc, aggType); }
	    
		/**
		 * Adds the variable to the model's list for this entry's AggType.
		 */
		public void addToModel(T model) { model.getContVars(aggType).add(wDoc); }
	}
	
	public class WDEntry extends WizEntry<MacDisc> {
		@Override public final PgType type() { return PgType.DiscVar; }
	    public WDEntry()   { super(MacDisc.class); }
	    public WDEntry(AggType aggType)   { super(MacDisc.class, aggType); }
	    public WDEntry(MacDisc wdoc)   { super(wdoc); }
	    public WDEntry(MacDisc wdoc, AggType aggType)   { super(wdoc, aggType); }
		/**
		 * Adds the variable to the model's list for this entry's AggType.
		 */
		public void addToModel(T model) { model.getDiscVars(aggType).add(wDoc); }

	}
	
	public class WTEntry extends WizEntry<MacTerm> {
		@Override public final PgType type() { return PgType.Term; }
	    public WTEntry()   { super(MacTerm.class); }
	    public WTEntry(AggType where)   { super(MacTerm.class, where); }
	    public WTEntry(MacTerm wdoc)   { super(wdoc); }
	    public WTEntry(MacTerm wdoc, AggType where)   { super(wdoc, where); }
		public void addToModel(T model) { 
			// Adds the term to the model's list for this entry's AggType.
			model.getContTerms(aggType).add(wDoc); 
			}
	}

	/*
	 * An entry that edits one variable or term on the page of its type.
	 */
	public abstract class WizEntry <U extends Nameable>  implements Wizzer<T> {
		/**
		 * null puts the entry in comps; Agent puts it in compsA, which is the same list; any other
		 * value puts it in compsC.
		 */
		public AggType aggType = null;  // where this applies to
		public U wDoc;
		public WizardDoc<U> wiz;
		/**
		 * Makes a fresh data object of the given class and no AggType.
		 */
		public WizEntry(Class<U> classz) {
			this(classz, null);
		}

		public WizEntry(U wdoc)   { this(wdoc, null); }

		public WizEntry(Class<U> classz, AggType where)   { 
			aggType = where;
			try {
				// The class needs a public no-argument constructor; a failure is printed and
				// leaves wDoc null.
				wDoc = classz.getConstructor().newInstance();
				// Proxy objects are not shown in the component lists; only variables and terms
				// are.
				if (!(wDoc instanceof MacProxy))
					addToCompList();
			} 
			catch (InstantiationException | IllegalAccessException |
					IllegalArgumentException | InvocationTargetException | 
					NoSuchMethodException | SecurityException e) {
				e.printStackTrace();
			}	
		}
		public WizEntry(U wdoc, AggType where)   { 
			wDoc = wdoc;
			aggType = where;
			if (!(wDoc instanceof MacProxy))
				addToCompList();
			
		}
		
		/**
		 * The list chosen here must match deleteFromCompList(), which uses the same AggType test.
		 */
		private void addToCompList() {
			if (aggType == null) {
					comps.add(this); 
			} else if (aggType == AggType.Agent) {
		    	compsA.add(this);
			} else {
		    	compsC.add(this);
			}	
		}

		private void deleteFromCompList() {
			if (aggType == null) {
					comps.remove(this); 
			} else if (aggType == AggType.Agent) {
		    	compsA.remove(this);
			} else {
		    	compsC.remove(this);
			}	
		}
		
		public U getWDoc() { return wDoc; }
		public abstract PgType type();
		public abstract void addToModel(T model);
		@Override public void delete() {
	    	// Removes the entry from its list and refreshes the page's lists so the name
	    	// disappears.
	    	deleteFromCompList();
	    	wiz.refresh();	
		}    

		
	    // Binds this entry to the page of its type.
	    @SuppressWarnings("unchecked")
		@Override
	    public void install() {
	    	// The page controller is looked up by type and remembered, so unInstall() and delete()
	    	// act on the same page.
	    	wiz = (WizardDoc<U>) typeToWizard.get(type());
	    	wiz.install(wDoc);
	    	wiz.adapt(aggType);
	    	wiz.refresh();
	    }
	    
	    @SuppressWarnings("unchecked")
		@Override
	    public void unInstall() {
	    	// Needs a prior install(), which sets wiz.
	    	wiz.unInstall();
	    }
		/**
		 * The lists show each entry by the current name of its data object.
		 */
		@Override public String toString() { return wDoc.getName(); }
	}

	
	/** Provides the method to edit the Birth / Death parameters
	 * of an Agent or the SimWorld.
	 */
	public class WizardBD extends WizardDoc<MacAgentLike> { 
	 	
	    /**
	     * Page that edits the birth/death settings of whatever MacAgentLike proxy is installed.
	     */
	    @FXML private ImageView icon;
		@FXML private VBox main;
    	@FXML private CheckBox includeBirthDeathBox;
	    @FXML private StackPane birthPane, deathPane;
	    @FXML private TextArea initXArea, initYArea, initHeadingArea;
	    @FXML private AnchorPane bottomPane;
    	@FXML private ListView<WizEntry<?>> compList;
	    @FXML private VBox content;
	    
		protected MacAgentLike proxy;
		private void setProxy(MacAgentLike proxy) { this.proxy = proxy; }
		
		protected DialogPane dpane;

        /**
         * The editors are made when the page object is created, so mainApp must already be set.
         */
        private CodeEditor birthArea = new CodeEditor("", mainApp);
        private CodeEditor deathArea = new CodeEditor("", mainApp);
	      
	    protected WizardBD() {  }
	    
	    public String getHeader() { return "Agent Birth / Death"; }
	    
	    @FXML private void initialize() {
	        // put the code editors into their panes
	        birthPane.getChildren().add(birthArea);
	        // The code editors are added to their panes after FXML injection, as the panes exist
	        // only then.
	        deathPane.getChildren().add(deathArea);
	        compList.setItems(comps);
            compList.setOnMouseClicked(e -> gotoEntry(e));

            // The content is disabled while birth/death is unchecked; the binding keeps this in
            // step, and the line before it sets the first state.
            content.setDisable(!includeBirthDeathBox.isSelected());
	        content.disableProperty().bind(includeBirthDeathBox.selectedProperty().not());
       }
	     
	    @Override
		public void install(MacAgentLike proxy) {
	    	this.proxy = proxy;
			// Each control is first filled from the proxy and only then is the proxy property
			// bound to it; binding first would overwrite the proxy's value with the control's old
			// text.
			includeBirthDeathBox.selectedProperty().set(proxy.inclBirthDeath().get());
			proxy.inclBirthDeath().bind(includeBirthDeathBox.selectedProperty());
			birthArea.setText(proxy.birthCondition().get());
			proxy.birthCondition().bind(birthArea.textProperty());
			deathArea.setText(proxy.deathCondition().get());
			proxy.deathCondition().bind(deathArea.textProperty());
			initXArea.setText(proxy.initOffspringX().get());					
			proxy.initOffspringX().bind(initXArea.textProperty());
			initYArea.setText(proxy.initOffspringY().get());					
			proxy.initOffspringY().bind(initYArea.textProperty());	
			initHeadingArea.setText(proxy.initOffspringHeading().get());					
			proxy.initOffspringHeading().bind(initHeadingArea.textProperty());

		}

	    @Override
	    public void unInstall() {
			// Unbinding leaves each proxy property holding the last value shown.
			proxy.inclBirthDeath().unbind();
			proxy.birthCondition().unbind();
			proxy.deathCondition().unbind();
			proxy.initOffspringX().unbind();
			proxy.initOffspringY().unbind();
			proxy.initOffspringHeading().unbind();
	    }

		@Override public String getFXMLFile() { return  "WAgentBirthDeath.fxml"; }
		/**
		 * A null style makes Simify.adapt() leave this page's header and style classes alone.
		 */
		@Override public String getStyle() { return null; }
		@Override protected ImageView getIcon() { return icon; }
		@Override protected void setIcon(Image anIcon) { icon.setImage(anIcon); }
		@Override protected AnchorPane getBottomPane() { return bottomPane; }


	}
	
	/** Provides the method to edit, rename, and alter the 
	 * Wizard Entry for a term.
	 */
	public class WizardContTerm extends WizardDoc<MacTerm> { 
	  /**
	   * %s is filled with the AggType header when the page is adapted.
	   */
	  public static final String header ="Add or Edit %s Term";
	  public static final String style = "term";
 	  @FXML protected VBox main;
 	  @FXML protected TextField termNameField;
	  @FXML private StackPane valuePane;
	  @FXML private CheckBox constBox;
	  @FXML private ListView<WizEntry<?>> compList;
	  @FXML protected ImageView icon;
	  @FXML protected AnchorPane bottomPane;

      private CodeEditor valueArea;
	  	  
	  private MacTerm cvar = null;
	  
	  /**
	   * Refreshes the simplified lists through WizardDoc, then this page's own list, so renamed
	   * entries show their new names.
	   */
	  protected void refresh() {
          super.refresh();
		  compList.refresh();
  	  }
	  public String getHeader() { return header; }
	  @Override public String getStyle() { return style; }
	  
	  public String getFXMLFile() { return "TermMaker.fxml"; }
	  
	  protected WizardContTerm() { }
	  
	  @FXML private void initialize() {
        // The editor is made here because the value pane exists only after FXML injection.
        valueArea = new CodeEditor("", mainApp);
        valuePane.getChildren().add(valueArea);
        compList.setItems(comps);
        compList.setOnMouseClicked(e -> gotoEntry(e));

        // refreshes the lists when a name is entered in termNameField
        termNameField.setOnAction(e -> { 
			// Refreshes the lists when Enter is pressed in the name field, so a new name shows at
			// once.
			super.refresh(); 
			compList.refresh();  
		});
	  }
	
	  public void install(MacTerm cvar) {
	      	  this.cvar = cvar;
	      	  
	    	  // The controls are filled from the term before its properties are bound to them, so
	    	  // the term's values are not overwritten.
	    	  valueArea.setText(cvar.getValue());
     		  termNameField.setText(cvar.getName());
     		  constBox.setSelected(cvar.isConstant());
     		  
     		  cvar.nameProperty().bind(termNameField.textProperty());
     		  cvar.valueProperty().bind(valueArea.textProperty());
     		  cvar.constantProperty().bind(constBox.selectedProperty());
      }
      
	  public void setIcon(Image anIcon) { icon.setImage(anIcon); }
	  public ImageView getIcon() { return icon; }
		
		@Override protected AnchorPane getBottomPane() {return bottomPane; }

	@Override
	public void unInstall() {
		// Unbinding leaves the term holding the last values shown.
		cvar.nameProperty().unbind();
  	  cvar.valueProperty().unbind();
  	  cvar.constantProperty().unbind();
		
	}
	}

	
	/** Provides the method to edit, rename, and alter the 
	 * Wizard Entry for a continuous state variable.
	 */
	public class WizardContVar extends WizardDoc<MacCont> { 
	  /**
	   * %s is filled with the AggType header when the page is adapted.
	   */
	  public static final String header ="Add or Edit %s Continuous State Variable";
	  public static final String style = "cont";
 	  @FXML protected VBox main;
 	  @FXML protected TextField varNameField;
	  @FXML private StackPane initPane, nextPane;
	  @FXML private RadioButton stockBut, seqBut;
	  @FXML private ToggleGroup vtypeGroup;
	  @FXML private ListView<WizEntry<?>> compList;
	  @FXML protected ImageView icon;
	  @FXML protected AnchorPane bottomPane;

      private CodeEditor initArea, nextArea;
	  	  
	  private MacCont cvar = null;

	  /**
	   * A selected toggle whose id is "Stock" sets the variable as a stock; any other selected
	   * toggle clears it.
	   */
	  private ChangeListener<Toggle> vtypeListener = (obs, old, nnew) -> {
		  if (cvar != null)
			  cvar.setStock(((RadioButton)nnew).getId().equals("Stock"));
	  };
	  
	  /**
	   * Refreshes the simplified lists, then this page's own list, and sets its background to
	   * white.
	   */
	  protected void refresh() {
          super.refresh();
		  compList.refresh();
		  compList.setStyle("-fx-background-color: #ffffff;");
  	  }
	  public String getHeader() { return header; }
	  
	  public String getFXMLFile() { return "ContMaker.fxml"; }
	  
	  protected WizardContVar() { }
	  
	  @FXML private void initialize() {
        // The editors are made here because their panes exist only after FXML injection.
        initArea = new CodeEditor("", mainApp);
        nextArea = new CodeEditor("", mainApp);
	    initPane.getChildren().add(initArea);
	    nextPane.getChildren().add(nextArea);
       
        compList.setItems(comps);
        compList.setOnMouseClicked(e -> gotoEntry(e));

        // refreshes the lists when a name is entered in varNameField
        varNameField.setOnAction(e -> {  
			// Refreshes the lists when Enter is pressed in the name field, so a new name shows at
			// once.
			super.refresh(); 
			compList.refresh();  
		});
	  }
	
	  public void install(MacCont cvar) {
	      	  this.cvar = cvar;
	      	  // The controls are filled from the variable before its properties are bound to them,
	      	  // so the variable's values are not overwritten.
	      	  varNameField.setText(cvar.getName());
	      	  initArea.setText(cvar.getInit());
	    	  nextArea.setText(cvar.getNext());
      		  cvar.nameProperty().bind(varNameField.textProperty());
    		  cvar.initProperty().bind(initArea.textProperty());
    		  cvar.nextProperty().bind(nextArea.textProperty());
    		  
    		  // The radio button is fired before the listener is added, so selecting it here does
    		  // not call setStock.
    		  if (cvar.isStock()) {
                 stockBut.fire();
              } else { 
              	 seqBut.fire();
              }
              // Added on every install and removed in unInstall(), so only one listener is active
              // at a time.
              vtypeGroup.selectedToggleProperty().addListener(vtypeListener);
      }
      
  	  @Override
  	  public void unInstall() {
  		  cvar.nameProperty().unbind();
  		  cvar.initProperty().unbind();
  		  cvar.nextProperty().unbind();
  		  // Removing the listener keeps later toggles from changing this variable.
  		  vtypeGroup.selectedToggleProperty().removeListener(vtypeListener);
  	  }
      
	  public void setIcon(Image anIcon) { icon.setImage(anIcon); }
	  public ImageView getIcon() { return icon; }
		
		@Override protected AnchorPane getBottomPane() {return bottomPane; }

		@Override public String getStyle() {
			return style;
		}
	}
	
	
	/** Provides the method to edit, rename, and alter the 
	 * Wizard Entry for a discrete state variable.
	 */
	public class WizardDiscVar extends WizardDoc<MacDisc> { 
	
	  /**
	   * %s is filled with the AggType header when the page is adapted.
	   */
	  public static final String header = "Add or Edit %s Discrete State Variable";
	  public static final String style = "disc";
	  @FXML protected VBox main;
	  @FXML private Button OpenDVBut;
	  @FXML protected TextField discNameField;
	  @FXML private TextField discreteStateField;
	  @FXML private TextArea stateNameView;
	  @FXML private StackPane initPane;
	  @FXML private TabPane nextPane;
	  @FXML private ListView<WizEntry<?>> compList;
	  @FXML protected ImageView icon;
	  @FXML protected AnchorPane bottomPane;

	  /**
	   * One editor per transition tab, rebuilt by initNexts().
	   */
	  private ArrayList<CodeEditor>cedits = new ArrayList<CodeEditor>();
      private CodeEditor initArea;
	  
	  private MacDisc dvar;

	  protected void refresh() {
          super.refresh();
		  compList.refresh();
  	  }
	  public String getHeader() { return header; }
	  public String getFXMLFile() { return "DiscMaker.fxml"; }
	  
	  @Override
	  public void install(MacDisc dvar) {
    	  // Fields are filled and transition tabs built before the name and initial value are
    	  // bound; fixList() then matches the transitions to the current group and rebuilds the
    	  // tabs.
    	  this.dvar = dvar;
      	  discNameField.setText(dvar.getName());
      	  initArea.setText(dvar.getInitial());
     	  initNexts( ); 
  		  dvar.nameProperty().bind(discNameField.textProperty());
		  dvar.initialProperty().bind(initArea.textProperty());

		  // A variable without a group leaves both group fields as they were.
		  if (dvar.getDsGroup() != null) {
	       	  discreteStateField.setText(dvar.getDsGroup().getName());
	      	  stateNameView.setText(dvar.getDsGroup().getElementList());
		  }
	      // From here on, any change of the group updates the fields and transitions; unInstall()
	      // removes the listener.
	      dvar.dsGroupProperty().addListener(dsGroupListener);
 		  fixList(dvar.getDsGroup());
      }
      
	  // updates the fields and transitions when the state group changes
      private ChangeListener<NMEnum> dsGroupListener =
    	(observable, old, nval) -> {
         	// Clearing the group clears both fields and removes every transition.
         	if (nval == null) {
 		       	discreteStateField.clear();
     	       	stateNameView.clear();
 				fixList(null);
 				return;
 				}
       	  discreteStateField.setText(nval.getName());
    	  stateNameView.setText(nval.getElementList());
 		  fixList(nval);
      };
	  
	  protected WizardDiscVar() { }
	  
	  @FXML
	  private void initialize() {
        // The editor is made here because the initial-value pane exists only after FXML injection.
        initArea = new CodeEditor("", mainApp);
	    initPane.getChildren().add(initArea);
        compList.setItems(comps);
        compList.setOnMouseClicked(e -> gotoEntry(e));

        // Refreshes the lists when Enter is pressed in the name field, so a new name shows at
        // once.
        discNameField.setOnAction(e -> { 
			super.refresh(); 
			compList.refresh();
		});  
 
        // Gaining focus records this field and this page, so replace() knows which variable to
        // change.
        discreteStateField.focusedProperty().addListener((obs, oldFocus, newFocus) -> {
						
					    if (newFocus) {
					        lastFocused = discreteStateField;
					    	current = this;
					    }
        });
        // Enter checks the typed name against the project's enums; an unknown name gives an error
        // and puts back the current group name, while a known one is passed to replace().
        discreteStateField.setOnAction((e) -> {
        		String text = discreteStateField.getText();
        		List<?> names = mainApp.getEnumElements(text);
        		if (names == null) {
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("Error");
					alert.setHeaderText("Error in Discrete State / Group");
					alert.setContentText("There is no Discrete State or Group called \""+
								text +"\". Please check the name and try again.");
					alert.showAndWait();
					discreteStateField.setText(dvar.getDsGroup() == null ? "" : dvar.getDsGroup().getName());
					return;
				}
				replace(discreteStateField.getText());
		});
}
	  
	  public void initNexts()  {
		  // The old tabs and editors are dropped and one tab is made for each transition of the
		  // variable.
		  nextPane.getTabs().clear();
		  cedits.clear();
    	  for ( Transition tscn: dvar.getTransitions()) {
    		  CodeEditor edt = new CodeEditor(tscn.getNext(), mainApp);
    		  // Each transition's next-state code follows its editor, and the tab title follows
    		  // the transition's state name.
    		  tscn.nextProperty().bind(edt.textProperty());
    		  cedits.add(edt);
    		  Tab tab = new Tab();
    		  tab.setStyle("-fx-font-size: 11px;");
    		  tab.setClosable(false);
    		  tab.setContent(edt);
              tab.textProperty().bind(tscn.stateProperty()); 
              nextPane.getTabs().add(tab);
    	  }
       }
	  
	  // handles the situation where an enumeration is found to be missing, 
	  // or has changed length, and the integrity of the DiscVar code segments must be preserved
      private void fixList(NMEnum dsGroup) {
    	  // Makes the transitions match the group's elements: a group of 3 with 5 transitions
    	  // removes transitions 4 and 3, then renames 0 to 2; a group of 4 with 2 transitions
    	  // renames 0 and 1, then adds new transitions for elements 2 and 3. The tabs are rebuilt
    	  // afterwards.
    	  List<Transition> ulist = dvar.getTransitions();
    	  if (dsGroup == null) {
    		   ulist.clear();
    		   initNexts( );
    		   return;
    	  }
    	  
  		  int max = dsGroup.size();
  		  List<String> elist = dsGroup.getElements();
 
  		  // fix the tab panes dynamically
   		  if (max < ulist.size()) {
    		   // Removes from the end so the remaining indexes stay valid.
    		   for (int i = ulist.size()-1; i >= max; i--) {
    			   ulist.remove(i);
    		   }     		  
    	  }
   		  for (int i = 0; i < ulist.size(); i++) {
    			ulist.get(i).setState(elist.get(i));
  		  }
    	  if (max > ulist.size()) {
    		  for (int i = ulist.size(); i < max; i++) {
    			  Transition newState = new Transition(elist.get(i));
    			  ulist.add(newState);
    		  }      
    	  }
    	  initNexts( );
     }
      
  	  /** take out all dangling ends! */
      @Override
	  public void unInstall() {
  		  // Unbinding leaves the variable and its transitions holding the last values shown.
  		  dvar.nameProperty().unbind();
  		  dvar.initialProperty().unbind();
  		  dvar.dsGroupProperty().removeListener(dsGroupListener); 
  		  for ( Transition tscn: dvar.getTransitions()) {
    		  tscn.unbind();
  		  }
      }
      
  	  @Override
	  public void setIcon(Image anIcon) { icon.setImage(anIcon); }
  	  @Override
	  public ImageView getIcon() { return icon; }

  	  @Override 
	  protected AnchorPane getBottomPane() {return bottomPane; }

  	  @FXML
	  private void handleOpenDV() {
  		  mainApp.getProjectOps().handleOp("projEnums");
  	  }

	  @Override
	  public String getStyle() {
		 return style; 
	  }
	}
	
	/** 
	 * Common base of the pages that edit a single entry
	 */
	public abstract class WizardDoc<U>  extends WizardBaseDoc  { 


 		/**
 		 * Stays null for the full layout, where refresh() and adapt() do nothing.
 		 */
 		protected Simify simify= null;

 		protected WizardDoc() { }

		@FXML
		private void newComp(Event e) { WBase.this.newComp(e); }

		public abstract void install(U cvdef);
	    public abstract void unInstall();
		public abstract String getFXMLFile();
		
		/**
		 * Loads this page's FXML with the page as controller and keeps the pane in dpane for
		 * adapt() and for init().
		 */
		public DialogPane load() throws IOException { //loads template fields at init
		    FXMLLoader loader = new FXMLLoader();
		    loader.setLocation(getClass().getResource(getFXMLFile()));
		    loader.setController(this);
		    dpane = (DialogPane) loader.load();	    
    	    return dpane;
	    }
		
	    @FXML
	    private void nameSelectAll(  ) {
	   }
	
	    // does nothing for now   
	    @FXML
	    private void handleUndoRedo() {

	    };
		
		/**
		 * Refreshes only the simplified agent and cell lists; subclasses also refresh their own
		 * list.
		 */
		protected void refresh() { 
			if (simify != null)
				simify.refresh(); 
		}

		public abstract String getStyle();

		protected abstract ImageView getIcon();

		protected abstract AnchorPane getBottomPane();

		public void adapt(AggType dynAT) {
			if (simify != null)
				simify.adapt(dynAT);
		}

		/**
		 * Must be called after load(), because Simify takes the page's loaded bottom pane.
		 */
		public WizardDoc<U> simify() {
			simify = new Simify();
			return this;
		}

	    /**
	     * Controller for the agent/cell list pair of simplified pages; it fills those lists and
	     * takes over the page's bottom pane.
	     */
	    public class Simify {
	 	  	@FXML private HBox main;
	 	  	@FXML private ListView<WizEntry<?>>  compListA, compListC;

	 	  	@FXML private void newComp(Event e) { WBase.this.newComp(e); }

	 	  	public Simify() {
	 	  		try {
	 	  			FXMLLoader loader = new FXMLLoader();
	 	  			loader.setLocation(getClass().getResource("WSimSub.fxml"));
	 	  			loader.setController(this);
	 	  			loader.load();
	 	  		}
	 	  		catch(IOException e) {
	 	  			e.printStackTrace(); 
	 	  			return; 
	 	  		}
	 	  		// Agent entries show in the left list, from compsA, and Cell entries in the right,
	 	  		// from compsC.
	 	  		compListA.setItems(compsA);
	 	  		compListC.setItems(compsC);
		        compListA.setOnMouseClicked(e -> gotoEntry(e));
		        compListC.setOnMouseClicked(e -> gotoEntry(e));
	 	  		
		        // The bottom pane's content is replaced by the loaded HBox, pinned to its top-left
		        // corner.
		        AnchorPane chhrome = getBottomPane();
		        AnchorPane.setLeftAnchor(main, 0.);
		        AnchorPane.setTopAnchor(main, 0.);
		        chhrome.getChildren().clear();
		        chhrome.getChildren().add(main);
	 	  	}
 		
	 	  	// sub-controller methods    
	 	  	private void refresh( ) {
				 compListA.refresh();
				 compListC.refresh();
	 	  	}

			private void adapt(AggType dynAT) {
				// The page icon becomes the AggType icon, sized 94 by 47.
				setIcon(dynAT.icon);
				getIcon().setFitHeight(47);
				getIcon().setFitWidth(94);
				
				String wStyle = getStyle();
				if (wStyle != null) {
					dpane.setHeaderText(String.format(getHeader(), dynAT.header));
					for (String style1 : styleClasses) {
						dpane.getStyleClass().remove(style1);
					}
					// The style class joins the lower-case AggType name and the page style, so a
					// discrete variable on an Agent gets "agentdisc" and a term on a Cell gets
					// "cellterm".
					dpane.getStyleClass().add(String.format("%s%s",
						dynAT.toString().toLowerCase(), wStyle));
				}    
			 }
 
	    } //end of Simify
 

	}    // end of WizardDoc
	
/**  
 * 
 * Common base of all Wizard pages
 * 
 */
	public abstract class WizardBaseDoc {
		
		/**
		 * Set by each page once its FXML is loaded; adapt() writes its header and style classes.
		 */
		protected DialogPane dpane = null;
		
		protected WizardBaseDoc() { }

		public abstract String getHeader();
	
		/**
		 * Does nothing here; pages with an icon override it.
		 */
		protected void setIcon(Image anIcon) { }
	}
	
}
