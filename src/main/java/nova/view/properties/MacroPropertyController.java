/*
 * Base class for macro property editors, which turns a macro's discrete variables, continuous
 * variables and terms into tabbed editing panels. Each inner panel class loads its FXML layout
 * with itself as controller, places CodeEditor widgets, and binds model properties one way to
 * widget text, so edits flow from the UI into the model until the bindings are released. The *Wins
 * classes build one closable tab per model item, confirm deletions, and keep a spinner value
 * factory equal to the item count. The fix*X methods grow or shrink a model list to a spinner
 * value and then rebuild the tabs. Focus listeners record lastFocused and current, which replace()
 * uses to send inserted text to the right editor or to look up a discrete state group.
 */
package nova.view.properties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMEnum;
import nova.model.components.NMMacro;
import nova.model.components.NMMacro.MacCont;
import nova.model.components.NMMacro.MacDisc;
import nova.model.components.NMMacro.MacTerm;
import nova.model.components.NMMacro.MacroPin;
import nova.model.components.NMMacro.Transition;
import nova.model.components.Pinnable;
import nova.util.DocRegistry;
import nova.view.PropertyPaneController;
import nova.view.util.codemirror.CodeEditor;
import nova.view.wizard.WBase;

public abstract class MacroPropertyController<T extends NMComponent<?>> extends PropertyController<T> {
	@Override public TextField getNameField() {return null;}
	@Override public Pane getPane() {return null;}
	@Override public void install(T comp) {} 
	/**
	 * Clearing the focus targets makes a later replace() return early instead of writing into
	 * editors of a panel that is no longer installed.
	 */
	@Override public void unInstall() {
		super.unInstall();
		lastFocused = null;
		current = null;
	}

	/**
	 * For a given transition list, toString shows a transition's state, and fromString returns the
	 * first transition whose state equals the string, or else a new Transition carrying that state
	 * that is not added to the list.
	 */
	protected Function<ObservableList<Transition>, StringConverter<Transition>> snConvert =  (transitions) -> { return new StringConverter<Transition>() {
		@Override public String toString(Transition t) {return t.getState();} 
		@Override public Transition fromString(String s) {
			for(Transition t : transitions) {if(t.getState().equals(s)) return t;}
			return new Transition(s);
	}};};

	/**
	 * Editor for one discrete variable: its name, its initial-value code, the discrete state group
	 * it ranges over, and one tab of next-value code per transition.
	 */
	public class MacroDiscVar {	
		private CodeEditor initArea;
		/**
		 * Holds one editor per transition, in the same order as dvar's transitions; initNexts
		 * refills it, and replace() scans it to find the focused editor.
		 */
		private ArrayList<CodeEditor> cedits = new ArrayList<CodeEditor>(); 
		@FXML protected VBox main;
		@FXML private TextField discNameField; 
		@FXML private Button OpenDVBut;
		@FXML private TextField discreteStateField;
		@FXML private TextArea stateNameView;
		@FXML private StackPane initPane;
		@FXML private TabPane nextPane;
		private MacDisc dvar;
		public MacroDiscVar(MacDisc nvar) {
			dvar = nvar;
			// The editor is created before load() because FXMLLoader calls initialize() during
			// load, and that method already places initArea.
			initArea = new CodeEditor(nvar.getInitial(),mainApp);

			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(getClass().getResource("MacroDiscVar.fxml"));
			loader.setController(this);
			try {loader.load();
				} catch (IOException e) {e.printStackTrace();};
		}
		
		@FXML private void initialize() {
			discNameField.setText(dvar.getName());
			initPane.getChildren().add(initArea);
			initArea.webFocusedProperty().addListener((prop,wasF,isF) -> {
				setAlive(isF);
				if(isF) {lastFocused = initArea; current = MacroDiscVar.this;}});

			initNexts();
					
			// These one-way bindings make the model follow the widgets; they stay in force until
			// unInstall() unbinds them.
			dvar.nameProperty().bind(discNameField.textProperty());
			dvar.initialProperty().bind(initArea.textProperty());

			if(dvar.getDsGroup() != null) {
				discreteStateField.setText(dvar.getDsGroup().getName());
				stateNameView.setText(dvar.getDsGroup().getElementList());
			}
			// The listener keeps the field, the element list and the transition tabs in step
			// whenever the group changes, including changes made through replace().
			dvar.dsGroupProperty().addListener(dsGroupListener);

			discreteStateField.focusedProperty().addListener((prop,wasF,isF) ->{
				setAlive(isF);
				if(isF) {lastFocused = discreteStateField; current = MacroDiscVar.this;}});

			// On Enter, getEnumElements returning null marks an unknown name: an alert is shown
			// and the field is reset to the current group's name. Otherwise the field holds focus,
			// so lastFocused is this field and replace() takes its enum-lookup branch, unless a
			// wizard is active.
			discreteStateField.setOnAction( e -> {
				String s = discreteStateField.getText();
				List<String> elems = mainApp.getEnumElements(s);
				if(elems == null) {
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("Error");
					alert.setHeaderText("Error in Discrete State / Group");
					alert.setContentText("There is no Discrete State or Group called \"" + s + "\". Please check the name and try again.");
					alert.showAndWait();
					discreteStateField.setText(dvar.getDsGroup() == null ? "" : dvar.getDsGroup().getName());
				} else {
					replace(discreteStateField.getText()); 
				}
			});

			// Syncs the transitions to the current group at startup; with no group, every
			// transition is removed.
			fixList(dvar.getDsGroup());
		}
		
		/**
		 * Each transition's next code is bound to its own editor, and each tab title follows its
		 * transition's state, so renaming a state in fixList relabels the tab.
		 */
		public void initNexts() {
			nextPane.getTabs().clear();
			cedits.clear();
			for(Transition t : dvar.getTransitions()) {
				CodeEditor ed = new CodeEditor(t.getNext(),mainApp);
				t.nextProperty().bind(ed.textProperty());
				cedits.add(ed);
				ed.webFocusedProperty().addListener((prop,wasF,isF) -> {
					setAlive(isF);
					if(isF) {lastFocused = ed; current = MacroDiscVar.this;}});
				Tab nTab = new Tab();
				nTab.setStyle("-fx-font-size: 11px;");
				nTab.setClosable(false);
				nTab.setContent(ed);
				nTab.textProperty().bind(t.stateProperty());
				nextPane.getTabs().add(nTab);
			}
		}
		
		private ChangeListener<NMEnum> dsGroupListener = (prop, oldE, newE) -> {
			if(newE == null) {
				discreteStateField.clear(); stateNameView.clear();
				fixList(null); return;
			}
			discreteStateField.setText(newE.getName());
			stateNameView.setText(newE.getElementList());
			fixList(newE);
		};

		// Resizes the transition list to the enum's elements and renames each transition after its element
		private void fixList(NMEnum ne) {
			List<Transition> trans = dvar.getTransitions();
			if(ne == null) {trans.clear(); }
			else {
				// Example: an enum with elements A,B and three transitions removes index 2 and
				// renames the other two A and B. An enum with A,B,C,D and two transitions renames
				// them A,B and appends new transitions C and D.
				int nn = ne.size();
				List<String> names = ne.getElements();
				if(nn < trans.size()) {
					for(int j = trans.size()-1; j >= nn ; j--) trans.remove(j);
				}
				for(int j = 0; j < trans.size(); j++) trans.get(j).setState(names.get(j));
				if(nn > trans.size()) {
					for(int j = trans.size(); j < nn; j++)
						trans.add(new Transition(names.get(j)));
				}
			}
			// The transition list may have changed, so the tabs and editors are rebuilt to match
			// it.
			initNexts();
		}

		@FXML private void handleOpenDV() {mainApp.getProjectOps().handleOp("projEnums");}

		/**
		 * Releases the bindings and the group listener, so the model can be changed again without
		 * the UI driving it.
		 */
		public void unInstall() {
			dvar.nameProperty().unbind();
			dvar.initialProperty().unbind();
			dvar.dsGroupProperty().removeListener(dsGroupListener);
			for(Transition t : dvar.getTransitions()) t.unbind();
		}
	}
	
	/**
	 * Editor for one continuous term: name, value code and a constant flag. It has no
	 * initialize(), so the widgets are filled in after load() returns.
	 */
	public class MacroContTerm {
		@FXML protected BorderPane main;
		@FXML private TextField termNameField; 
		@FXML private StackPane valuePane;
		@FXML private CheckBox constBox;
		private CodeEditor valueArea;
		private MacTerm tvar;
		public MacroContTerm(MacTerm term) {
			tvar = term;	
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(getClass().getResource("MacroContTerm.fxml"));
			loader.setController(this);
			try {
				loader.load();
				termNameField.setText(term.getName());
				valueArea = new CodeEditor(term.getValue(),mainApp);
				valuePane.getChildren().add(valueArea);
				constBox.setSelected(term.isConstant());

				term.nameProperty().bind(termNameField.textProperty());
				term.valueProperty().bind(valueArea.textProperty());
				term.constantProperty().bind(constBox.selectedProperty());
			} catch (IOException e) { e.printStackTrace(); } 
		}
	}
	
	/**
	 * Editor for one continuous variable: name, initial and next code, and a stock or sequence
	 * type chosen by radio buttons.
	 */
	public class MacroContVar {
		@FXML protected BorderPane main;
		@FXML private TextField varNameField; 
		@FXML private RadioButton stockBut;
		@FXML private RadioButton seqBut;
		@FXML private ToggleGroup vtypeGroup;
		@FXML private StackPane initPane;
		@FXML private StackPane nextPane;
		private CodeEditor initArea;
		private CodeEditor nextArea;
		public MacCont cvar;
		public MacroContVar(MacCont cc) {
			cvar = cc;	
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(getClass().getResource("MacroContVar.fxml"));
			loader.setController(this);
			try {loader.load();
				varNameField.setText(cc.getName());
				initArea = new CodeEditor(cc.getInit(),mainApp);
				nextArea = new CodeEditor(cc.getNext(),mainApp);
				initPane.getChildren().add(initArea);
				nextPane.getChildren().add(nextArea);

				cc.nameProperty().bind(varNameField.textProperty());
				cc.initProperty().bind(initArea.textProperty());
				cc.nextProperty().bind(nextArea.textProperty());

				// The button is fired before the listener is attached, so showing the model's
				// current type does not write it back.
				if(cc.isStock()) stockBut.fire(); else seqBut.fire();
				// The type is taken from the chosen button's fx:id: an id of "Stock" sets stock to
				// true, and any other id sets it to false.
				vtypeGroup.selectedToggleProperty().addListener(
						( (ov, oldT, newT) -> cc.setStock(((RadioButton) newT).getId().equals("Stock"))) 
						);
			} catch (IOException e) { e.printStackTrace(); } 
		}
	}

	/**
	 * Keeps one closable tab per discrete variable of the macro, and after a deletion sets the
	 * spinner to the new count.
	 */
	public class DiscVarWins {
		TabPane main;
		NMMacro macro;
		SpinnerValueFactory<Integer> sfact;
		private ArrayList<MacroDiscVar> dvars = new ArrayList<MacroDiscVar>();
		public DiscVarWins(SpinnerValueFactory<Integer> fact) {
			sfact = fact;
		}
		public void initData(TabPane pane, NMMacro nm) {
			main = pane;
			macro = nm;
			main.getTabs().clear();
			for(MacDisc mc :nm.getDiscVars()) {
				Tab ntab = new Tab();
				ntab.setStyle("-fx-font-size: 11px;");
				ntab.textProperty().bind(mc.nameProperty());
				MacroDiscVar mv = new MacroDiscVar(mc);
				// Closing a tab goes through delete(); consuming the event there keeps the tab
				// open when the user declines.
				ntab.setOnCloseRequest((e) -> {	
					delete(mv,e);	});
				ntab.setContent(mv.main);
				dvars.add(mv);
				pane.getTabs().add(ntab);
			}
		}
		public void unInstall() {
			for(MacDisc mc :macro.getDiscVars()) {
				mc.unbind();
			}
		}
		public void delete(MacroDiscVar dv, Event e) {
			MacDisc mv = dv.dvar;
			boolean yn = secondChanceDelete("Discrete Variable",mv.getName());
			if(!yn) {
				e.consume();
				return;
			}
			macro.getDiscVars().remove(mv);
			dvars.remove(dv);
			// The spinner is set to the remaining count so that it matches the list.
			sfact.setValue(macro.getDiscVars().size());
		}
	}
	
	/**
	 * Same tab scheme as DiscVarWins, for continuous variables.
	 */
	public class ContVarWins {
		NMMacro macro;
		TabPane main;
		SpinnerValueFactory<Integer> sfact;
		private ArrayList<MacroContVar> cvars = new ArrayList<MacroContVar>();
		public ContVarWins(SpinnerValueFactory<Integer> fact) {
			sfact = fact;
		}
		public void initData(TabPane pane, NMMacro nm) {
			main = pane;
			macro = nm;
			main.getTabs().clear();
			for(MacCont mc : nm.getContVars()) {
				Tab ntab = new Tab();
				ntab.setStyle("-fx-font-size: 11px;");
				MacroContVar mv = new MacroContVar(mc);
				ntab.setOnCloseRequest((e) -> {	
					delete(mv,e);	});

				ntab.setContent(mv.main);
				cvars.add(mv);
				ntab.textProperty().bind(mc.nameProperty());
				pane.getTabs().add(ntab);
			}
		}
		public void unInstall() {
			for(MacCont mc :macro.getContVars()) {
				mc.unbind();
			}
		}
		public void delete(MacroContVar dv, Event e) {
			MacCont mv = dv.cvar;
			boolean yn = secondChanceDelete("Continuous Variable",mv.getName());
			if(!yn) {
				e.consume();
				return;
			}
			macro.getContVars().remove(mv);
			cvars.remove(dv);
			sfact.setValue(macro.getContVars().size());
		}
	}

	/**
	 * Same tab scheme as DiscVarWins, for continuous terms.
	 */
	public class ContTermWins {
		TabPane main;
		NMMacro macro;
		SpinnerValueFactory<Integer> sfact;
		private ArrayList<MacroContTerm> cvars = new ArrayList<MacroContTerm>();
		public ContTermWins(SpinnerValueFactory<Integer> fact) {
			sfact = fact;
		}
		public void initData(TabPane pane, NMMacro nm) {
			main = pane;
			macro = nm;
			main.getTabs().clear();
			for(MacTerm mc : nm.getContTerms()) {
				Tab ntab = new Tab();
				ntab.setStyle("-fx-font-size: 11px;");
				ntab.textProperty().bind(mc.nameProperty());
				MacroContTerm mv = new MacroContTerm(mc);
				ntab.setOnCloseRequest((e) -> {	
					delete(mv,e);	});
				ntab.setContent(mv.main);
				cvars.add(mv);
				pane.getTabs().add(ntab);
			}
		}
		public void unInstall() {
			for(MacTerm mt :macro.getContTerms()) 
				mt.unbind();
		}
		public void  delete(MacroContTerm dv, Event e) {
			MacTerm mv = dv.tvar;
			boolean yn = secondChanceDelete("Term",mv.getName());
			if(!yn) {
				e.consume();
				return;
			}
			macro.getContTerms().remove(mv);
			cvars.remove(dv);
			sfact.setValue(macro.getContTerms().size());
		}
	}


	/**
	 * current is the discrete-variable panel that last gained focus, and lastFocused is the widget
	 * within it; replace() routes text through both.
	 */
	protected MacroDiscVar current; 
	protected WBase<?> currentWizard = null;
	protected Node lastFocused;

	/**
	 * Resizes the list to the spinner value by appending new items or removing items from the end,
	 * then rebuilds the tabs and selects the last one. Example: a value of 3 with one variable
	 * appends two new MacDisc; a value of 1 with three removes indices 2 and then 1.
	 */
	protected void fixDiscsX(Spinner<Integer> wSpin, List<MacDisc> discs, DiscVarWins mwins, TabPane discPane, NMMacro mc ) {
		for(int j = 0; j < wSpin.getValue(); j++) {
			if(j >= discs.size()) { discs.add( new MacDisc() ); }
		}
		if(wSpin.getValue() < discs.size()) {
			for(int n = discs.size()-1; n >= wSpin.getValue(); n--) {discs.remove(n);}
		}
		if(mwins != null) mwins.initData(discPane,mc);
		discPane.getSelectionModel().select(wSpin.getValue()-1);
	}

	/**
	 * Same resizing as fixDiscsX, for continuous variables.
	 */
	protected void fixContsX(Spinner<Integer> wSpin, List<MacCont> vars, ContVarWins mwins, TabPane pane, NMMacro mc) {
		for(int j = 0; j < wSpin.getValue(); j++)
			if(j >= vars.size())  vars.add( new MacCont() ); 
		if(wSpin.getValue() < vars.size()) 
			for(int n = vars.size()-1; n >= wSpin.getValue(); n--) vars.remove(n);
		if(mwins != null) mwins.initData(pane,mc);
		pane.getSelectionModel().select(wSpin.getValue()-1);
	}

	/**
	 * Same resizing as fixDiscsX, for terms.
	 */
	protected void fixTermsX(Spinner<Integer> wSpin, List<MacTerm> terms, ContTermWins mwins, TabPane pane, NMMacro mc) {
		for(int j = 0; j < wSpin.getValue(); j++)
			if(j >= terms.size()) terms.add(new MacTerm() );
		if(wSpin.getValue() < terms.size())
			for(int n = terms.size()-1; n >= wSpin.getValue(); n--) terms.remove(n);
		if(mwins != null) mwins.initData(pane,mc);
		pane.getSelectionModel().select(wSpin.getValue()-1);
	}
	/**
	 * Adds a pin from the two fields. An empty name does nothing, and a missing value becomes "".
	 * A name that fails DocRegistry.isLegal is reported instead of added. The fields are cleared
	 * either way, and focus returns to the name field on a later pulse, after the current event
	 * has finished.
	 */
	protected void addMe(TextField namer, TextField valuer, ObservableList<MacroPin> pins, TableView<MacroPin> table) {
		String name = namer.getText();
		String value = valuer.getText();
		if(name == null || name.length() == 0) return;
		if(value == null || value.length() == 0) value = "";
		String caption = null;
		String message = null;
		if(!DocRegistry.isLegal(name) ) {
			caption = "Illegal Name";
			message = String.format("\"%s\" is not permitted as an input name. Please choose another name.", name);			 
		}
		if(caption == null) {pins.add(new MacroPin(name,value));}
		else mainApp.getRuntime().getErrorReporter().reportError(message, caption);
		namer.clear(); valuer.clear();
		table.refresh();
		((Pinnable) model).rebuildPins();
		model.touch();
		Platform.runLater(()->{namer.requestFocus();});
	}
	protected void deleteMe(ObservableList<MacroPin> selected, ObservableList<MacroPin> pins, TableView<MacroPin> table) {
		if(selected.size() == 0) return;
		// The selection is copied before the dialog and the removal, because the live selection
		// list can change as pins are removed.
		Vector<MacroPin> toDelete = new Vector<MacroPin>();
		toDelete.addAll(selected);
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle("Warning");
		alert.setHeaderText("Delete Input(s)");
		alert.setContentText("OK to delete these items?");
		// Keeps the confirmation dialog above other windows.
		Stage dialogStage = (Stage) alert.getDialogPane().getScene().getWindow();
		dialogStage.setAlwaysOnTop(true);
		Optional<ButtonType> result = alert.showAndWait();
		if(result.isPresent() && result.get() == ButtonType.OK) {
			pins.removeAll(toDelete);
		}
		((Pinnable) model).rebuildPins();
		model.touch();
		table.getSelectionModel().clearSelection();
		table.refresh();
	}
	
	// Asks the user to confirm deleting the named item
	private boolean secondChanceDelete(String typ, String nam) {
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle("Warning");
		alert.setHeaderText("Delete " + typ);
		alert.setContentText("OK to delete \"" + nam + "\"?");
		Stage dialogStage = (Stage) alert.getDialogPane().getScene().getWindow();
		dialogStage.setAlwaysOnTop(true);
		Optional<ButtonType> result = alert.showAndWait();
		// Only an explicit OK counts as consent; closing the dialog gives an empty or different
		// result, and so false.
		if(result.isPresent() && result.get() == ButtonType.OK) return true;
		return false;
	}

	@Override public void replaceText(String text) {replace(text);}
	/**
	 * An active wizard takes all inserted text. Otherwise the text goes to the last focused
	 * element: a code editor has its selection replaced, and the discrete state field instead sets
	 * the group to the enum with exactly that name, or to null if none matches. A matching name
	 * returns before model.touch().
	 */
	@Override public void replace(String text) {
		if(currentWizard != null) {
			currentWizard.replace(text);
			return;
		}
		if(lastFocused == null) return;
		if(!(lastFocused instanceof TextField)) {
			if(lastFocused == current.initArea) current.initArea.replaceSelection(text);
			else for(CodeEditor ce : current.cedits) if(lastFocused == ce) {ce.replaceSelection(text); break;};
		} else {
			List<NMEnum> elist = mainApp.getProject().getEnumList().getEnums();
			for(NMEnum e : elist) {
				if(e.getName().equals(text)) {
					current.dvar.setDsGroup(e);
					return;
				}
			}
			current.dvar.setDsGroup(null);
		}
		model.touch();
	}
	@Override public void init(PropertyPaneController cont, MainApp app) {} 
}
