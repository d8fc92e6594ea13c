/*
 * Runs a JavaFX wizard that edits an NMSimMaker, a SimWorld made of agents and cells, across pages
 * built from three FXML layouts. wizardify stores the model and backs up its agent viewer, then
 * install builds the ordered entry list, and showDialog opens a modal dialog. The entries hold
 * duplicated variables and terms, and each registers with one shared MacSim proxy. WPEntry copies
 * proxy values into the controls wired in initialize and binds the proxy to them. finishWizard
 * clears the model's lists and lets every entry write itself back, while the nested WizardIOSim
 * controller edits the agent and cell pin tables of the same proxy.
 */
package nova.view.wizard;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import javafx.application.Application;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.AgentContainer;
import nova.model.components.CellContainer;
import nova.model.components.NMAgentMaker;
import nova.model.components.NMAgentViewerX;
import nova.model.components.NMMacro;
import nova.model.components.NMSimMaker;
import nova.view.properties.AgentViewerXPropertyController;

public class WSimMaker extends WBase<NMSimMaker>
	{
	/**
	 * These three layouts are passed to init in the constructor; initialize runs for each loaded
	 * page and uses pptr to decide which controls exist there.
	 */
	public static final String pane0 = "WSimWorld0.fxml";
	public static final String pane1 = "WSimWorld1.fxml";
	public static final String pane2 = "WSimIO.fxml";

	@FXML
	private Spinner<Integer> rowSpin;
	@FXML
	private Spinner<Integer> colSpin;
	/**
	 * Holds the current cell mode, written by the Cartesian and Hex buttons; WPEntry.install binds
	 * the proxy's cell mode to it, so the buttons reach the proxy only through this property.
	 */
	private ObjectProperty<CellContainer.CellMode> cmode = new SimpleObjectProperty<>();
	@FXML
	private TextField nameField;
	@FXML
	private Label nameLabel;
	
	/**
	 * The motion, movement and XY mode properties follow the same pattern as cmode; mmode and
	 * xymode also carry listeners that re-lay out the movement inputs through fixInputs.
	 */
	private ObjectProperty<AgentContainer.MotionMode> omode = new SimpleObjectProperty<>();
	private ObjectProperty<NMAgentMaker.MovementMode> mmode = new SimpleObjectProperty<>();
	private ObjectProperty<NMAgentMaker.XYMode> xymode = new SimpleObjectProperty<>();

	@FXML
	private TextField initXField;
	@FXML
	private TextField initYField;
	@FXML
	private TextField initHeadingField;
	@FXML
	private TextArea headingField;
	@FXML
	private TextArea speedField;
	@FXML
	private RadioButton wrapBut; 	@FXML
	private RadioButton bounceBut;
	@FXML
	private RadioButton polarBut; 	@FXML
	private RadioButton rectBut; 

	@FXML
	private RadioButton xyBut; 	@FXML
	private RadioButton dxdyBut;

	@FXML
	private Spinner<Integer> countSpin;
	@FXML
	private RadioButton contBut; 	@FXML
	private RadioButton discBut;
	@FXML
	private ToggleGroup motionGroup;
	@FXML
	private CheckBox inclDisplayBox;
	@FXML
	private CheckBox inclMotionBox;
	@FXML
	private GridPane motionPane;
	@FXML
	private Button configDisplayBut;
	@FXML
	private Label initHeadingLabel;
	@FXML
	private Label headingLabel;
	@FXML
	private Label speedLabel;
	@FXML
	private HBox xyBox;
	@FXML
	private RadioButton cartBut;	
	@FXML
	private RadioButton hexBut;
	@FXML
	private ToggleGroup cellGroup;
	@FXML
	private ListView<WizEntry<?>> compListA;
	@FXML
	private ListView<WizEntry<?>> compList0A;
	@FXML
	private ListView<WizEntry<?>> compListC;
	@FXML
	private ListView<WizEntry<?>> compList0C;
	@FXML
	private TextFlow mainHeader;
	@FXML
	private TextFlow finishHeader;
	
	/**
	 * Taken from the model in wizardify before any editing, so cancelAction can put back the agent
	 * viewer the model had on entry.
	 */
	private NMAgentViewerX backupAgentViewerX;
	/**
	 * Shared MacSim taken from the property entry; every variable and term entry, the IO entry,
	 * the birth/death entry and the display controller all work on this one object.
	 */
	private MacSim proxy;
	
	/**
	 * Tracks which of the five movement text inputs currently has focus; it is reset to null
	 * whenever that control loses focus.
	 */
	private TextInputControl focused = null;
	
// constructor
	public WSimMaker(MainApp mainApp)
		{
		super();
		agentFlag = true;
		// mainApp may be null here, as the standalone Wrapper launcher passes.
		init(mainApp, null, pane0, pane1, pane2);
		wizBD.simify().adapt(AggType.SimWorld);
		WMessages.IOSimDetails.setLineSpacing(3.0);
		setDetails(PgType.IO, WMessages.IOSimDetails);
		}
	
	@FXML
	private void initialize()
		{
	// FIND OUT IN WHICH FXML FILE WE FIND OURSELVES
		if (pptr == null) return;
		if (pptr == PgType.Main)
			{
			nameLabel.setLabelFor(nameField);
			// Clicking the label selects the whole name text through nameSelectAll.
			nameLabel.setOnMouseClicked(m-> nameSelectAll());
			Text[] texts = WMessages.parse(WMessages.mainSimHeader, 14);
			mainHeader.getChildren().addAll(texts);
			mainHeader.setLineSpacing(3.0);
			mainHeader.setTextAlignment(TextAlignment.JUSTIFY);
			return;
			}
	
	// END page is similar
		final String endMessage = 
				"Complete the definition by specifying the information requested below. " +
				"If you include a display click the Config Display button to configure the display."+
				'\n'+'\n'+
				"When you are satisified with your definition of this <s><b>SimWorld</b></s>, click " +
				"the <b>Save</b> button to record the result. You may first use the <b>Previous</b> and <b>Next</b> "+
				"buttons to review the component definitions."+
				'\n'+'\n'+
				"Once saved, definitions may be edited either directly in the Property Pane or by relaunching this Wizard.";
		// WMessages.parse turns the tagged message into styled Text nodes for the TextFlow.
		Text[] texts = WMessages.parse(endMessage, 14);
		finishHeader.getChildren().addAll(texts);
		finishHeader.setLineSpacing(3.0);
		finishHeader.setTextAlignment(TextAlignment.JUSTIFY);
	
		// Rows and columns range from 1 to 1000 and start at 1; the agent count ranges from 1 to
		// 2000 and starts at 10. The row and column factories are attached further down.
		SpinnerValueFactory.IntegerSpinnerValueFactory rowValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
				1, 1000, 1);
		SpinnerValueFactory.IntegerSpinnerValueFactory colValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
				1, 1000, 1);
		SpinnerValueFactory.IntegerSpinnerValueFactory countValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
				1, 2000, 10);		
		countSpin.setValueFactory(countValueFactory);
		
		// Each mode button writes its enum into a property on ACTION. Because of that, fire() in
		// WPEntry.install both selects the button and updates the bound property.
		contBut.addEventHandler(ActionEvent.ACTION,
				m->omode.set(AgentContainer.MotionMode.CONTINUOUS));
		discBut.addEventHandler(ActionEvent.ACTION,
				m->omode.set(AgentContainer.MotionMode.DISCRETE));
		
		polarBut.addEventHandler(ActionEvent.ACTION,
				m->mmode.set(NMAgentMaker.MovementMode.Polar));
		rectBut.addEventHandler(ActionEvent.ACTION,
				m->mmode.set(NMAgentMaker.MovementMode.Rect));
		xyBut.addEventHandler(ActionEvent.ACTION,
				m->xymode.set(NMAgentMaker.XYMode.XY));
		dxdyBut.addEventHandler(ActionEvent.ACTION,
				m->xymode.set(NMAgentMaker.XYMode.DXDY));

		cartBut.addEventHandler(ActionEvent.ACTION,
				m->cmode.set(CellContainer.CellMode.CARTESIAN));
		hexBut.addEventHandler(ActionEvent.ACTION,
				m->cmode.set(CellContainer.CellMode.HEX));
		
		// Config Display stays disabled unless Include Display is checked.
		configDisplayBut.disableProperty().bind(inclDisplayBox.selectedProperty().not());
		TextInputControl tf[] = new TextInputControl[]{initXField, initYField, initHeadingField, headingField, speedField};
		// Pressing Enter in any of the five movement inputs rebuilds the model's pins and marks
		// the model as touched. The loop bound of 5 matches the array length.
		for (int ii = 0; ii < 5; ii++) {
			final TextInputControl tf1 = tf[ii];
			tf1.addEventHandler(ActionEvent.ACTION,
				m->{
					model.rebuildPins();
					model.touch();
				});
			
			tf1.focusedProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue) {
					focused = tf1;
				} else focused = null;
			});
		}

		// A change of either mode re-lays out the movement inputs. For example, choosing Rect with
		// XY hides the initial heading and relabels the two areas X and Y.
		mmode.addListener((observable, oldvalue, newvalue)->
			fixInputs(newvalue));
		xymode.addListener((observable, oldvalue, newvalue)->
			fixInputs(newvalue));
		
		// The motion grid is shown only while Include Motion is checked.
		motionPane.visibleProperty().bind(inclMotionBox.selectedProperty());

		rowSpin.setValueFactory(rowValueFactory);
		colSpin.setValueFactory(colValueFactory);
		
		// Each pair of lists shares compsA or compsC, so both views show the same entries; a click
		// moves to the chosen entry through gotoEntry.
		compListA.setItems(compsA);
		compList0A.setItems(compsA);
		compListC.setItems(compsC);
		compList0C.setItems(compsC);
		compListA.setOnMouseClicked(e->gotoEntry(e));		
		compListC.setOnMouseClicked(e->gotoEntry(e));		
		compList0A.setOnMouseClicked(e->gotoEntry(e));		
		compList0C.setOnMouseClicked(e->gotoEntry(e));		
		}

	@Override public boolean wizardify(NMSimMaker m)
		{
		// The model must be assigned before install, because install reads the model's agent and
		// cell makers and installs the proxy from it.
		model = m;
		backupAgentViewerX = model.getAgentViewerX();
		install();
		return showDialog();
		}	

	public boolean showDialog()
		{
		// The flag is reset on every showing. If the dialog closed without a button and
		// cancelWizard declines, showDialog reopens with a fresh Dialog by recursion. finished
		// changes only when a result is present, and any result other than DONE sets it false.
		exitedByButton = false;
		dialogStage = new Dialog<ButtonType>();
		dialogStage.setTitle("CellMatrix Wizard");
		dialogStage.initModality(Modality.APPLICATION_MODAL);
		page(PgType.Main);
		Optional<ButtonType> result = dialogStage.showAndWait();
		if (!exitedByButton)
			 if (!cancelWizard()) return showDialog();
		if(result.isPresent()) finished = (result.get() == DONE);
		return finished;
		}		

	private void install()
		{
		// Entry order is Main first, then agent discrete variables, continuous variables and
		// terms, then the same three for cells, then birth/death and IO, with Properties last.
		// handleWrapBounce depends on Properties being last.
		entries.clear();
		
	// MAIN Entry
		entry = new WMEntry();
		entries.add(entry);
	
	// PROPERTY Entry
		WPEntry pEntry = new WPEntry();
		// The proxy must exist before the IO and birth/death entries are built, because both take
		// it in their constructors.
		proxy = pEntry.wDoc;
		
	// IO Entry 
		WIEntry ioEntry = new WIEntry(proxy);
		
	// BIRTH / DEATH entry
		WBEntry bEntry = new WBEntry(proxy);
		// The proxy is installed from the model before any entry is added to it through addEntry
		// below.
		pEntry.install(model);
		
	// copy entries from model
		for (NMMacro.MacDisc m:model.getAgentMaker().getDiscVars())
			{
			// Duplicates are edited, so the model's own macros stay unchanged until finishWizard
			// writes the entries back.
			WDEntry dEntry = new WDEntry(m.duplicate(), AggType.Agent);
			entries.add(dEntry);
			proxy.addEntry(dEntry, AggType.Agent);
			}
		for (NMMacro.MacCont m:model.getAgentMaker().getContVars())
			{
			WCEntry cvEntry = new WCEntry(m.duplicate(), AggType.Agent);
			entries.add(cvEntry);
			proxy.addEntry(cvEntry, AggType.Agent);
			}
		for (NMMacro.MacTerm m:model.getAgentMaker().getContTerms())
			{
			WTEntry tEntry = new WTEntry(m.duplicate(), AggType.Agent);
			entries.add(tEntry);
			proxy.addEntry(tEntry, AggType.Agent);
			}
		for (NMMacro.MacDisc m:model.getCellMaker().getDiscVars())
			{
			WDEntry dEntry = new WDEntry(m.duplicate(), AggType.Cell);
			entries.add(dEntry);
			proxy.addEntry(dEntry, AggType.Cell);
			}
		for (NMMacro.MacCont m:model.getCellMaker().getContVars())
			{
			WCEntry cvEntry = new WCEntry(m.duplicate(), AggType.Cell);
			entries.add(cvEntry);
			proxy.addEntry(cvEntry, AggType.Cell);
			}
		for (NMMacro.MacTerm m:model.getCellMaker().getContTerms())
			{
			WTEntry tEntry = new WTEntry(m.duplicate(), AggType.Cell);
			entries.add(tEntry);
			proxy.addEntry(tEntry, AggType.Cell);
			}
		// BIRTH / DEATH Entry
		entries.add(bEntry);
		
		// IO Entry
		entries.add(ioEntry);
		
		// PROPERTY Entry 
		entries.add(pEntry);
		}

	protected String newEntry(String id)
		{
		// The id is read as a PgType name followed by a one-character aggregate code. A prefix
		// that is not a PgType name makes Enum.valueOf throw IllegalArgumentException, and a null
		// entry is not added.
		AggType a = AggType.aggTypeFor(id.substring(id.length()-1));
		String type = id.substring(0, id.length()-1);
		entry = entryFor(Enum.valueOf(PgType.class, type), a);
		if (entry != null) addEntry(entry, a);
		return type;
		}

// factory delegate
	public Wizzer<NMSimMaker> entryFor(PgType page,
			AggType a)
		{
		
		Wizzer<NMSimMaker> entry = null;
		try
			{
			// The class returned by typeToEntry must have a public constructor taking (WBase,
			// AggType). Any reflective failure prints the trace and returns null, which newEntry
			// checks.
			Constructor<?> c = typeToEntry(page).getConstructor(WBase.class, AggType.class);
			entry = (Wizzer<NMSimMaker>) c.newInstance(this,a);
			} catch (NoSuchMethodException| SecurityException | InstantiationException |
					IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
				{
				e.printStackTrace();
				return null;
				}
		return entry;
		}
	

// event handlers
	@FXML
	private void handleWrapBounce(Event ev)
		{
		// Bounce is set only when the clicked button's id is "bounce"; any other id sets wrap. The
		// last entry is cast to WPEntry, which matches install's ordering.
		RadioButton b = (RadioButton)ev.getSource();
		if (model != null && entries.size() >= 2)
			((WPEntry)entries.get(entries.size()-1)).setBounce(b.getId().equals("bounce"));
		}

    // triggered by the ConfigDisplay button
	@FXML
	private void handleFormatDisplay()
		{
	// load the display controller
		AnchorPane page;
		AgentViewerXPropertyController controller;
		try
			{
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(AgentViewerXPropertyController.class
					.getResource("AgentViewerXProperty.fxml"));
			page = (AnchorPane) loader.load();
			controller = loader.getController();
			} catch (IOException e)
				{
				e.printStackTrace();
				return;
				}
		// Key presses reaching the page node are consumed there, so they do not bubble further up
		// the scene.
		page.setOnKeyPressed(e->e.consume());

// make the stage for the controller, and show it		
		Stage stage = new Stage();
		stage.setTitle("Configure SimWorld Display");
		stage.initModality(Modality.WINDOW_MODAL);
		// The display window is modal to the wizard dialog's owner window, and showAndWait blocks
		// until it closes.
		stage.initOwner(dialogStage.getOwner());
		stage.setResizable(false);
		stage.toFront();
		Scene scene = new Scene(page);
		stage.setScene(scene);
		// The controller receives the proxy, not the model, so display edits go through the same
		// MacSim as the rest of the wizard.
		controller.initData(proxy, stage, mainApp);
		stage.showAndWait();
		}
	
	protected void cancelAction()
		{
		// Restores the viewer saved in wizardify.
		model.setAgentViewerX(backupAgentViewerX);
		}
	
	private void fixInputs(NMAgentMaker.MovementMode m)
		{
		// In Polar mode the initial heading is shown, the areas read Heading and Speed, and the XY
		// choice is hidden. Otherwise the labels follow xymode, and a still-unset xymode falls to
		// the ∆X and ∆Y labels.
		if (m.equals(NMAgentMaker.MovementMode.Polar))
			{
			initHeadingLabel.setVisible(true);
			initHeadingField.setVisible(true);
			headingLabel.setText("Heading");
			speedLabel.setText("Speed");
			xyBox.setVisible(false);
			return;
			}
		initHeadingLabel.setVisible(false);
		initHeadingField.setVisible(false);
		headingLabel.setText(xymode.get() == NMAgentMaker.XYMode.XY ? "X" : "\u2206X");
		speedLabel.setText(xymode.get() == NMAgentMaker.XYMode.XY ? "Y" : "\u2206Y");
		xyBox.setVisible(true);
		}

	private void fixInputs(NMAgentMaker.XYMode m)
		{
		// This overload needs mmode to be set first, as WPEntry.install does. In Polar mode an XY
		// change does not alter the layout, and this overload never touches xyBox.
		if (mmode.get().equals(NMAgentMaker.MovementMode.Polar)) return;
		if (m.equals(NMAgentMaker.XYMode.XY))
			{
			initHeadingLabel.setVisible(false);
			initHeadingField.setVisible(false);
			headingLabel.setText("X");
			speedLabel.setText("Y");
			}
		else
			{
			initHeadingLabel.setVisible(false);
			initHeadingField.setVisible(false);
			headingLabel.setText("\u2206X");
			speedLabel.setText("\u2206Y");
			}
		}

	protected void finishWizard()
		{
		// For every aggregate type, the model's three lists are emptied before the entries re-add
		// their contents. That prevents duplicates, and the list order in the model then follows
		// the order of entries.
		for (AggType a:AggType.values())
			{
			model.getDiscVars(a).clear();
			model.getContVars(a).clear();
			model.getContTerms(a).clear();
			}
	// pass everything to the model
		for (Wizzer<NMSimMaker> e:entries)
			{
			e.addToModel(model);
			}
		}
	
	/**
	 * A new IO controller is created on each call.
	 */
	public WizIO getWizIO() { return new WizardIOSim(); }

	/**
	 * Standalone launch: Wrapper opens the wizard on a new NMSimMaker with no MainApp.
	 */
	public static void main(String[] args) { Application.launch(Wrapper.class, args); }

	public static class Wrapper extends Application
		{
		public void start(Stage stage) throws Exception
			{
			WSimMaker maker = new WSimMaker(null);
			maker.wizardify(new NMSimMaker());
			}
		}

/*
 * can replace the general WEntry and WBEntry (defined in the superclass) with nested classes which know
 * about MacroSims
 */
	public class WPEntry extends WizEntry<MacSim>
		{
	// types
		public final PgType type() { return PgType.Properties; }
	// constructor
		public WPEntry() { super(MacSim.class); }
	// methods
		public void addToModel(NMSimMaker m) { wDoc.addToModel(m); }
	/** the MacroSim Properties entry is installed on the property pane */
		public void install() { compListA.refresh(); compListC.refresh(); }	
		/**
		 * Each value is first copied from the proxy into its control, and then the proxy property
		 * is bound to that control. The order matters because a bound property cannot be set, and
		 * binding first would overwrite the proxy's value.
		 */
		public void install(NMSimMaker model)
			{
			wDoc.install(model);
		// Name
			nameField.setText(wDoc.name.get());
			wDoc.name.bind(nameField.textProperty());
		// Shows
			rowSpin.getValueFactory().setValue(wDoc.macAgent.rows.get());
			colSpin.getValueFactory().setValue(wDoc.macAgent.cols.get());
			wDoc.macAgent.rows.bind(rowSpin.getValueFactory().valueProperty());
			wDoc.macAgent.cols.bind(colSpin.getValueFactory().valueProperty());	
		// CELL invariants
			cmode.set(wDoc.macCell.getMode());
			wDoc.macCell.mode.bind(cmode);
			// cmode is set and bound before the button fires, so the button's handler rewrites the
			// same mode rather than a default.
			if (wDoc.macCell.mode.get().equals(CellContainer.CellMode.CARTESIAN)) cartBut.fire();
			else hexBut.fire();
		// AGENT  invariants
			omode.set(wDoc.macAgent.mode.get());
			wDoc.macAgent.mode.bind(omode);
			initXField.setText(wDoc.macAgent.initX.get());
			wDoc.macAgent.initX.bind(initXField.textProperty());
			initYField.setText(wDoc.macAgent.initY.get());
			wDoc.macAgent.initY.bind(initYField.textProperty());
			initHeadingField.setText(wDoc.macAgent.initHeading.get());
			wDoc.macAgent.initHeading.bind(initHeadingField.textProperty());
			headingField.setText(wDoc.macAgent.heading.get());
			wDoc.macAgent.heading.bind(headingField.textProperty());
			speedField.setText(wDoc.macAgent.speed.get());
			wDoc.macAgent.speed.bind(speedField.textProperty());
			// The bounce flag is read before count and modes, and the fired button's handler may
			// pass through handleWrapBounce into setBounce.
			if(wDoc.macAgent.bounce.get()) bounceBut.fire();
			else wrapBut.fire();
			countSpin.getValueFactory().setValue(wDoc.macAgent.count.get());
			wDoc.macAgent.count.bind(countSpin.getValueFactory().valueProperty());			
		// AGENT modes
			if (wDoc.macAgent.mode.get().equals(AgentContainer.MotionMode.CONTINUOUS)) contBut.fire();
			else discBut.fire();
			wDoc.macAgent.mode.bind(omode);
			// mmode is set before xymode, so the XY overload of fixInputs always finds a non-null
			// movement mode.
			mmode.set(wDoc.macAgent.mmode.get());
			if (wDoc.macAgent.mmode.get().equals(NMAgentMaker.MovementMode.Polar)) polarBut.fire();
			else rectBut.fire();
			wDoc.macAgent.mmode.bind(mmode);
			xymode.set(wDoc.macAgent.xymode.get());
			if (wDoc.macAgent.xymode.get().equals(NMAgentMaker.XYMode.XY)) xyBut.fire();
			else dxdyBut.fire();
			wDoc.macAgent.xymode.bind(xymode);
		// DISPLAY
			inclDisplayBox.setSelected(wDoc.macAgent.inclDisplay.get());
			wDoc.macAgent.inclDisplay.bind(inclDisplayBox.selectedProperty());
			inclMotionBox.setSelected(wDoc.macAgent.inclMotion.get());
			wDoc.macAgent.inclMotion.bind(inclMotionBox.selectedProperty());
			}
		/**
		 * Removes the proxy bindings that install created.
		 */
		public void unInstall() { wDoc.unbind(); }
		public void setBounce(boolean b) { wDoc.macAgent.bounce.set(b); }
		}
	
	public class WIEntry implements Wizzer<NMSimMaker>
		{
		public WBase.MacSim wDoc;
		/**
		 * The IO controller gets the same proxy that the other entries share.
		 */
		public WIEntry(WBase.MacSim doc) { wDoc = doc; wizIO.setProxy(doc); }
		public WBase.PgType type() { return WBase.PgType.IO; }
		public void install() { wizIO.install(wDoc); }
		}

	public class WMEntry implements Wizzer<NMSimMaker>
		{
		public WBase.PgType type() { return WBase.PgType.Main; }
		/**
		 * Refreshes the component lists so that entry changes made on other pages show up on the
		 * Main page.
		 */
		public void install() { compList0A.refresh(); compList0C.refresh(); }
		}
		
	@Override protected MacProxy<NMSimMaker> getProxy() { return proxy; }

	/**
	 * Controller for the IO page. It keeps four pin tables, agent and cell times input and output,
	 * and edits the matching pin lists of the proxy's macAgent and macCell.
	 */
	public class WizardIOSim extends WizardBaseDoc implements WizIO
		{
		@FXML
		private TableView<NMMacro.MacroPin> inputTableA;
		@FXML
		private TableView<NMMacro.MacroPin> outputTableA;
		@FXML
		private TableView<NMMacro.MacroPin> inputTableC;
		@FXML
		private TableView<NMMacro.MacroPin> outputTableC;
		@FXML
		private ListView<WizEntry<?>> compListA;
		@FXML
		private ListView<WizEntry<?>> compList0A;
		@FXML
		private ListView<WizEntry<?>> compListC;
		@FXML
		private ListView<WizEntry<?>> compList0C;
		@FXML
		private Button addInputA;
		@FXML
		private Button delInputA;
		@FXML
		private Button addOutputA;
		@FXML
		private Button delOutputA;
		@FXML
		private TextField inputIdentA;
		@FXML
		private TextField inputValueA;
		@FXML
		private TextField outputIdentA;
		@FXML
		private TextField outputValueA;

		@FXML
		private Button addInputC;
		@FXML
		private Button delInputC;
		@FXML
		private Button addOutputC;
		@FXML
		private Button delOutputC;
		@FXML
		private TextField inputIdentC;
		@FXML
		private TextField inputValueC;
		@FXML
		private TextField outputIdentC;
		@FXML
		private TextField outputValueC;
		
		@FXML
		private TextFlow ioHeader;
	
		protected MacSim proxy;
		protected DialogPane dpane;
		/**
		 * Format for the dialog header: a title of "SimWorld" gives "SimWorld Input/Output".
		 */
		public static final String header = "%s Input/Output";
		
		protected WizardIOSim()
			{
			super();
			}
		
		@FXML // fields initialisation
		private void initialize()
			{
			final String ioMessage = 
					"Enter any <b>input</b> and/or <b>output pins</b> you require. Each " +
					"<b>input pin</b> should specify the <i>external component</i> " +
					"providing the input. Each <b>output pin</b> should specify the " +
					"<i>internal component</i> (i.e. variable or term) that supplies the output."+'\n'+'\n'+
					"<r>You may omit the connection values when first adding input and output pins, and return later to " +
					"specify the connections by double-clicking the second column.</r>"+'\n'+'\n'+
					"Click on <i>Show Details</i> for further information, including a discussion " +
					"of <b>special pins</b>.";

			Text[] hd = WMessages.parse(ioMessage,14);
			ioHeader.getChildren().addAll(hd);
			ioHeader.setLineSpacing(3.0);
			ioHeader.setTextAlignment(TextAlignment.JUSTIFY);

			// Enter in a value field fires the matching add button and then consumes the event.
			inputValueA.setOnAction(e -> {addInputA.fire();e.consume();});
			outputValueA.setOnAction(e -> {addOutputA.fire();e.consume();});
			inputValueC.setOnAction(e -> {addInputC.fire();e.consume();});
			outputValueC.setOnAction(e -> {addOutputC.fire();e.consume();});

			compListA.setItems(compsA);
			compListC.setItems(compsC);
			compListA.setOnMouseClicked(e->gotoEntry(e));		
			compListC.setOnMouseClicked(e->gotoEntry(e));		
			// The second and third arguments are the header texts for the table's two columns.
			buildTable(inputTableA,"Agent Input","Connection From");
			buildTable(outputTableA,"Agent Output","Internal Connection");
			buildTable(inputTableC,"Cell Input","Connection From");
			buildTable(outputTableC,"Cell Output","Internal Connection");
			}
		
		/**
		 * Forwards to the enclosing wizard, so new components are created there.
		 */
		@FXML private void newComp(Event ev) { WSimMaker.this.newComp(ev); }
		
		@FXML private void handleAddDelBut(Event ev)
			{
			String id = ((Button)ev.getSource()).getId();
			// Dispatches on the clicked button's id; an id that matches no case does nothing.
			switch(id)
				{
				case "addInputA":
					addMe(inputIdentA, inputValueA, proxy.macAgent.mInPins, inputTableA);
					break;
				case "addOutputA":
					addMe(outputIdentA, outputValueA, proxy.macAgent.mOutPins, outputTableA);
					break;
				case "delInputA":
					deleteMe(inputTableA.getSelectionModel().getSelectedItems(), proxy.macAgent.mInPins, inputTableA);
					break;
				case "delOutputA":
					deleteMe(outputTableA.getSelectionModel().getSelectedItems(), proxy.macAgent.mOutPins, outputTableA);
					break;
					
				case "addInputC":
					addMe(inputIdentC, inputValueC, proxy.macCell.mInPins, inputTableC);
					break;
				case "addOutputC":
					addMe(outputIdentC, outputValueC, proxy.macCell.mOutPins, outputTableC);
					break;
				case "delInputC":
					deleteMe(inputTableC.getSelectionModel().getSelectedItems(), proxy.macCell.mInPins, inputTableC);
					break;
				case "delOutputC":
					deleteMe(outputTableC.getSelectionModel().getSelectedItems(), proxy.macCell.mOutPins, outputTableC);
				 	break;
				}
			}
		@Override public void adapt(String title, String styleName)
			{
			dpane.setHeaderText(String.format(header, title));
			// Every known style class is removed before the new one is added, so only one style
			// applies at a time.
			for (String s:styleClasses) dpane.getStyleClass().remove(s);
			dpane.getStyleClass().add(styleName);
			}

		@Override public String getHeader() { return header; }

		@Override public MacProxy<?> getProxy() { return proxy; }

		@Override public void setProxy(MacProxy<?> proxy) { this.proxy = (MacSim)proxy; }
		/**
		 * The IO page ignores icons.
		 */
		@Override public void setIcon(Image i) {}
		@Override public void setDPane(DialogPane dialogPane) { dpane = dialogPane; }
		@Override public void install(MacProxy<?> p)
			{
			MacSim simMac = (MacSim)p;
			compListA.refresh();
			compListC.refresh();
			// The tables show the proxy's own pin lists, so additions and deletions made through
			// addMe and deleteMe appear at once and stay in the proxy.
			inputTableA.setItems(simMac.macAgent.mInPins);
			outputTableA.setItems(simMac.macAgent.mOutPins);
			inputTableC.setItems(simMac.macCell.mInPins);
			outputTableC.setItems(simMac.macCell.mOutPins);
			}
		}
	}
