/*
 * A JavaFX wizard edits an NMAgentMaker across several pages: a main page, one page per discrete
 * variable, continuous variable and term, then pages for B, IO and the agent's properties.
 * wizardify stores the model and snapshots its agent viewer. It then builds the page entries with
 * install and shows a modal Dialog. The properties entry owns a MacAgent proxy. That proxy is
 * shared with the other entries and the display dialog, and its properties are bound to the
 * controls, so edits flow from the controls into the proxy. Cancelling puts the snapshot viewer
 * back on the model.
 */
package nova.view.wizard;

import java.io.IOException;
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
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleGroup;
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
import nova.model.components.NMAgentMaker;
import nova.model.components.NMAgentViewer;
import nova.model.components.NMMacro;
import nova.view.properties.AgentViewerPropertyController;

public class WAgentMaker extends WBase<NMAgentMaker>
{
    public static final String iconPath =
	"resources/images/agentmaker.png";
    public static final String pane0 = "WAgentMaker0.fxml";
    public static final String pane1 = "WAgentMaker1.fxml";
    public static final String pane2 = "WizardIO.fxml";

    /**
     * The flag is set here so the MainApp constructor, which chains through this(), also gets it.
     */
    public WAgentMaker() { agentFlag = true; }

    @FXML private TextField nameField;
    @FXML private Label nameLabel;
    @FXML private TextField initXField, initYField, initHeadingField;
    @FXML private TextArea headingField, speedField;
    @FXML private RadioButton wrapBut, bounceBut;
    @FXML private RadioButton polarBut, rectBut;
    @FXML private RadioButton xyBut, dxdyBut;
    @FXML private Spinner<Integer> rowSpin, colSpin, countSpin;
    @FXML private RadioButton contBut, discBut;
    @FXML private ToggleGroup motionGroup;
    @FXML private CheckBox inclDisplayBox, inclMotionBox;
    @FXML private GridPane motionPane;
    @FXML private Button configDisplayBut;

    @FXML private Label initHeadingLabel, headingLabel, speedLabel;
    @FXML private HBox xyBox;

    @FXML private TextFlow mainHeader, finishHeader;

    /**
     * A copy taken in wizardify before any page is built; cancelAction restores it.
     */
    private NMAgentViewer backupAgentViewer;

    /**
     * Set only by the cont/disc radio handlers and WPEntry.install; the proxy's mode is bound to
     * it, so the buttons reach the proxy through this property.
     */
    private ObjectProperty<AgentContainer.MotionMode> mode =
	new SimpleObjectProperty<>();
    /**
     * Changes trigger fixInputs(MovementMode) through the listener added in initialize.
     */
    private ObjectProperty<NMAgentMaker.MovementMode> mmode =
	new SimpleObjectProperty<>();
    /**
     * Changes trigger fixInputs(XYMode), which does nothing while mmode is Polar.
     */
    private ObjectProperty<NMAgentMaker.XYMode> xymode =
	new SimpleObjectProperty<>();

    /**
     * The wDoc of the properties entry, shared with the IO, B and variable entries and passed to
     * the display configuration dialog.
     */
    private MacAgent proxy;

    /**
     * Whichever of the five formula inputs currently has focus, or null when none does; kept up to
     * date by focus listeners.
     */
    private TextInputControl focused = null;


    /**
     * Passes the icon and the three page layouts to init, then sets up the IO page for agents and
     * attaches the agent IO details text.
     */
    public WAgentMaker(MainApp mainApp)
    {
	this();
	init(mainApp, iconPath, pane0, pane1, pane2);
	wizIO.adapt("Agent", "agent");
	WMessages.IOAgtDetails.setLineSpacing(3);
	setDetails(PgType.IO, WMessages.IOAgtDetails);
    }

    /**
     * Runs once per loaded FXML page after field injection; pptr selects which page's controls to
     * set up, and a null pptr sets up nothing.
     */
    @FXML private void initialize()
    {
	if (pptr == null) return;
	if (pptr == PgType.Main) {
	    nameLabel.setLabelFor(nameField);
	    nameLabel.setOnMouseClicked(e -> nameSelectAll());
	    Text[] formatted = WMessages.parse(WMessages.mainAgtHeader, 14);
	    mainHeader.getChildren().addAll(formatted);
	    mainHeader.setLineSpacing(3);
	    mainHeader.setTextAlignment(TextAlignment.JUSTIFY);
	    return;
	}
	// The finish page header is inline markup, turned into Text nodes by WMessages.parse.
	String dialog =
	    """
	    Complete the definition by specifying the information \
	    requested below. If you include a display click the \
	    <b>Config Display</b> button to configure the display.

	    When you are satisified with your definition of this \
	    <p><b>AgentVector</b></p>, click the <b>Save</b> button to record \
	    the result. You may first use the <b>Previous</b> and <b>Next</b> \
	    buttons to review the component definitions.

	    Once saved, definitions may be edited either directly in the \
	    Property Pane or by relaunching this Wizard.\
	    """;
	Text[] formatted = WMessages.parse(dialog, 14);
	finishHeader.getChildren().addAll(formatted);
	finishHeader.setLineSpacing(3);
	finishHeader.setTextAlignment(TextAlignment.JUSTIFY);
	SpinnerValueFactory<Integer> rfact, cfact, vfact;
	// Rows and columns run from 1 to 1000 starting at 1, and count from 1 to 2000 starting at 10;
	// WPEntry.install later overwrites these start values with the proxy's.
	rfact = new SpinnerValueFactory.IntegerSpinnerValueFactory(1,1000,1);
	cfact = new SpinnerValueFactory.IntegerSpinnerValueFactory(1,1000,1);
	vfact = new SpinnerValueFactory.IntegerSpinnerValueFactory(1,2000,10);
	rowSpin.setValueFactory(rfact);
	colSpin.setValueFactory(cfact);
	countSpin.setValueFactory(vfact);
	// The radio handlers write the mode properties, not the proxy, because the proxy's properties
	// get bound to these and a bound property cannot be set directly.
	contBut.addEventHandler(ActionEvent.ACTION, e -> {
		mode.set(AgentContainer.MotionMode.CONTINUOUS);
	    });
	discBut.addEventHandler(ActionEvent.ACTION, e -> {
		mode.set(AgentContainer.MotionMode.DISCRETE);
	    });
	polarBut.addEventHandler(ActionEvent.ACTION, e -> {
		mmode.set(NMAgentMaker.MovementMode.Polar);
	    });
	rectBut.addEventHandler(ActionEvent.ACTION, e -> {
		mmode.set(NMAgentMaker.MovementMode.Rect);
	    });
	xyBut.addEventHandler(ActionEvent.ACTION, e -> {
		xymode.set(NMAgentMaker.XYMode.XY);
	    });
	dxdyBut.addEventHandler(ActionEvent.ACTION, e -> {
		xymode.set(NMAgentMaker.XYMode.DXDY);
	    });
	configDisplayBut.disableProperty().bind(
	    inclDisplayBox.selectedProperty().not());
	TextInputControl[] inputs = {
	    initXField, initYField, initHeadingField, headingField,
	    speedField
	};
	// An ActionEvent on any formula input rebuilds the model's pins and marks it touched; the
	// focus listener records the input in focused.
	for (TextInputControl tic : inputs) {
	    TextInputControl t = tic;
	    t.addEventHandler(ActionEvent.ACTION, event -> {
		model.rebuildPins();
		model.touch();
	    });
	    t.focusedProperty().addListener((obs,o,n) -> {
		if (n) focused = t;
		else focused = null;
	    });
	}
	compList.setItems(comps);
	compList0.setItems(comps);
	compList.setOnMouseClicked(
	    e -> { gotoEntry(e); });
	compList0.setOnMouseClicked(
	    e -> { gotoEntry(e); });
	// The overload of fixInputs is chosen by the listener's value type, so the two listeners call
	// different methods.
	mmode.addListener((obs,o,n) -> {
		fixInputs(n);
	    });
	xymode.addListener((obs,o,n) -> {
		fixInputs(n);
	    });
	motionPane.visibleProperty().bind(inclMotionBox.selectedProperty());
    }

    /**
     * The viewer backup is taken before install and before the dialog opens, so cancelling can
     * restore the viewer as it was; returns whether the user finished with DONE.
     */
    @Override public boolean wizardify(NMAgentMaker aMaker)
    {
	model = aMaker;
	backupAgentViewer = model.getAgentViewer().duplicate();
	install();
	return showDialog();
    }
    
    /**
     * If the dialog closes without a wizard button, for example through the window frame, and
     * cancelWizard returns false, a new Dialog is built and reopened on the main page by
     * recursion; finished changes only when a button result is present.
     */
    public boolean showDialog()
    {
	exitedByButton = false;
	dialogStage = new Dialog();
	dialogStage.setTitle("AgentMaker Wizard");
	dialogStage.initModality(Modality.APPLICATION_MODAL);
        page(PgType.Main);
        Optional<ButtonType> buttonType = dialogStage.showAndWait();
	if (!exitedByButton && !cancelWizard()) return showDialog();
	if (buttonType.isPresent()) finished = buttonType.get() == DONE;
	return finished;
    }

    /**
     * Entry order is the main page, then variable and term entries in model order, then B, IO and
     * properties. Properties must stay last because handleWrapBounce looks it up there. Example:
     * two discrete variables, one continuous variable and no terms give seven entries, with
     * properties at index 6. pEntry.install runs while only the main entry exists.
     */
    private void install()
    {
	entries.clear();
	entry = new WMEntry();
	entries.add(entry);
	WPEntry pEntry = new WPEntry();
	proxy = pEntry.wDoc;
	WIEntry ioEntry = new WIEntry(proxy);
	WBEntry bEntry = new WBEntry(proxy);
	pEntry.install(model);
	for (NMMacro.MacDisc d : model.getDiscVars()) {
	    // Each page works on a duplicate of the model's variable and is also registered with the
	    // proxy.
	    WDEntry dEntry = new WDEntry(d.duplicate());
	    entries.add(dEntry);
	    proxy.addEntry(dEntry);
	}
	for (NMMacro.MacCont c : model.getContVars()) {
	    WCEntry cEntry = new WCEntry(c.duplicate());
	    entries.add(cEntry);
	    proxy.addEntry(cEntry);
	}
	for (NMMacro.MacTerm t : model.getContTerms()) {
	    WTEntry tEntry = new WTEntry(t.duplicate());
	    entries.add(tEntry);
	    proxy.addEntry(tEntry);
	}
	entries.add(bEntry);
	entries.add(ioEntry);
	entries.add(pEntry);
    }

    /**
     * Opens the agent viewer property editor on the proxy in a window-modal stage owned by the
     * wizard dialog's owner, and blocks until it closes; if the layout fails to load, the trace is
     * printed and nothing opens.
     */
    @FXML private void handleFormatDisplay()
    {
	AnchorPane aPane;
	AgentViewerPropertyController controller;
	try {
	    FXMLLoader loader = new FXMLLoader();
	    loader.setLocation(AgentViewerPropertyController.class.
			       getResource("AgentViewerProperty.fxml"));
	    aPane = (AnchorPane) loader.load();
	    controller = loader.getController();

	} catch (IOException io) { io.printStackTrace(); return; }
	// Consuming key presses at the pane keeps them from propagating further.
	aPane.setOnKeyPressed(e -> { e.consume();});

	Stage dialog = new Stage();
	dialog.setTitle("Configure AgentVector Display");
	dialog.initModality(Modality.WINDOW_MODAL);
	dialog.initOwner(dialogStage.getOwner());
	dialog.setResizable(false);
	dialog.toFront();
	Scene dialogScene = new Scene(aPane);
	dialog.setScene(dialogScene);
	controller.initData(0, proxy, dialog);
	dialog.showAndWait();
    }

    /**
     * Restores the snapshot taken in wizardify, so the model's viewer is the one it had when the
     * wizard opened.
     */
    @Override public void cancelAction()
    { model.setAgentViewer(backupAgentViewer); }

    /**
     * Polar shows the initial heading and labels the two formulas Heading and Speed; Rect hides
     * the initial heading, shows xyBox and labels the formulas X/Y or ∆X/∆Y according to the
     * current xymode.
     */
    private void fixInputs(NMAgentMaker.MovementMode m)
    {
	if (m.equals(NMAgentMaker.MovementMode.Polar)) {
	    initHeadingLabel.setVisible(true);
	    initHeadingField.setVisible(true);
	    headingLabel.setText("Heading");
	    speedLabel.setText("Speed");
	    xyBox.setVisible(false);
	} else {
	    initHeadingLabel.setVisible(false);
	    initHeadingField.setVisible(false);
	    headingLabel.setText((xymode.get() == NMAgentMaker.XYMode.XY) ?
				 "X" : "\u2206X");
	    speedLabel.setText((xymode.get() == NMAgentMaker.XYMode.XY) ?
			       "Y" : "\u2206Y");
	    xyBox.setVisible(true);
	}
    }

    /**
     * Expects mmode to be set already; WPEntry.install ensures this by setting mmode before
     * xymode.
     */
    private void fixInputs(NMAgentMaker.XYMode m)
    {
	if (mmode.get().equals(NMAgentMaker.MovementMode.Polar)) return;
	if (m.equals(NMAgentMaker.XYMode.XY)) {
	    initHeadingLabel.setVisible(false);
	    initHeadingField.setVisible(false);
	    headingLabel.setText("X");
	    speedLabel.setText("Y");
	} else {
	    initHeadingLabel.setVisible(false);
	    initHeadingField.setVisible(false);
	    headingLabel.setText("\u2206X");
	    speedLabel.setText("\u2206Y");
	}	
    }
    
    /**
     * Bounce is on only when the clicked button's id is "bounce". Events with no model, or with
     * fewer than two entries, are ignored; this includes the fire from WPEntry.install, which runs
     * when only the main entry exists.
     */
    @FXML private void handleWrapBounce(Event event)
    {
	RadioButton b = ((RadioButton) event.getSource());
	if (model == null || entries.size() < 2) return;
	((WPEntry) entries.get(entries.size()-1)).
	    setBounce(b.getId().equals("bounce"));
    }

    /**
     * Every entry built by install shares this proxy.
     */
    @Override protected MacProxy<NMAgentMaker> getProxy() { return proxy; }

    /**
     * Builds a new WizardIO on each call, holding the instructional markup for the pins page.
     */
    @Override public WizIO getWizIO()
    {
	return new WizardIO(
	    "Enter any <b>input</b> and/or <b>output pins</b> you require.\n\n" +
	    "<b>Input<b> and <b>output</b> pins serve as the interface between the " +
	    "<i>internal</i> values of the SimWorld and components in the " +
	    "<i>external</i> environment, such as sliders and graphs.\n\n" +
	    "An <b>input pin</i> is used in the formulas defining <i>variables</i> " +
	    "and <i>terms</i> representing the value of the external component " +
	    "with which it is associated in the above table.\n\n" +
	    "An <b>output pin</b> is used by the <i>external component</i> which " +
	    "connects to it to retrieve the value(s) of the <i>internal component</i> " +
	    "with which it is associated in the above table.\n\n" +
	    "Each <b>input pin</b> should specify the <i>external component</i> " +
	    "providing the input. Each <b>output pin</b> should specify the " +
	    "<i>internal component</i> (i.e. variable or term) that supplies the output.\n\n" +
	    "You may omit the connection values when first adding input and output " +
	    "pins, and return later to specify the connections by double-clicking " +
	    "the second  column.\n\n" +
	    "Click on <i>Show Details</i> for a discussion of <b>special pins</b>.");
    }


    //===========================================================
    // Wizzer for Main page
    //===========================================================

    public class WMEntry implements Wizzer<NMAgentMaker>
    {
	/**
	 * Installing the main page only refreshes its component list.
	 */
	@Override public PgType type() { return PgType.Main; }
	@Override public void install() { compList0.refresh(); }
    }


    //===========================================================
    // Wizzer for Properties page
    //===========================================================


    public class WPEntry extends WizEntry<MacAgent>
    {
	/**
	 * Edits its wDoc, the MacAgent used as the wizard's shared proxy; it is placed last in
	 * entries.
	 */
	@Override public final PgType type() { return PgType.Properties; }

	public WPEntry() { super(MacAgent.class); }

	/**
	 * Writing back to the model is left entirely to the proxy.
	 */
	@Override public void addToModel(NMAgentMaker m)
	{ wDoc.addToModel(m); }

	@Override public void install() { compList.refresh(); }
	/**
	 * First loads the proxy from the model. Then, for each field, it copies the proxy value into
	 * the control before binding the proxy to that control; binding first would overwrite the
	 * proxy with the control's default.
	 */
	public void install(NMAgentMaker nma)
	{
	    wDoc.install(nma);
	    nameField.setText(wDoc.name.get());
	    wDoc.name.bind(nameField.textProperty());
	    rowSpin.getValueFactory().setValue(wDoc.rows.get());
	    colSpin.getValueFactory().setValue(wDoc.cols.get());
	    wDoc.rows.bind(rowSpin.getValueFactory().valueProperty());
	    wDoc.cols.bind(colSpin.getValueFactory().valueProperty());
	    mode.set(wDoc.mode.get());
	    wDoc.mode.bind(mode);
	    initXField.setText(wDoc.initX.get());
	    wDoc.initX.bind(initXField.textProperty());
	    initYField.setText(wDoc.initY.get());
	    wDoc.initY.bind(initYField.textProperty());
	    initHeadingField.setText(wDoc.initHeading.get());
	    wDoc.initHeading.bind(initHeadingField.textProperty());
	    headingField.setText(wDoc.heading.get());
	    wDoc.heading.bind(headingField.textProperty());
	    speedField.setText(wDoc.speed.get());
	    wDoc.speed.bind(speedField.textProperty());
	    // Firing the radio buttons selects them and runs their handlers, so the mode properties
	    // and the labels from fixInputs match the proxy.
	    if (wDoc.bounce.get()) bounceBut.fire();
	    else wrapBut.fire();
	    countSpin.getValueFactory().setValue(wDoc.count.get());
	    wDoc.count.bind(countSpin.getValueFactory().valueProperty());
	    if (wDoc.mode.get().equals(AgentContainer.MotionMode.CONTINUOUS))
		contBut.fire();
	    else discBut.fire();
	    wDoc.mode.bind(mode);
	    // mmode is set before xymode so that fixInputs(XYMode), run by the xymode change, finds a
	    // movement mode.
	    mmode.set(wDoc.mmode.get());
	    if (wDoc.mmode.get().equals(NMAgentMaker.MovementMode.Polar))
		polarBut.fire();
	    else rectBut.fire();
	    wDoc.mmode.bind(mmode);
	    xymode.set(wDoc.xymode.get());
	    if (wDoc.xymode.get().equals(NMAgentMaker.XYMode.XY))
		xyBut.fire();
	    else dxdyBut.fire();
	    wDoc.xymode.bind(xymode);
	    inclDisplayBox.setSelected(wDoc.inclDisplay.get());
	    wDoc.inclDisplay.bind(inclDisplayBox.selectedProperty());
	    inclMotionBox.setSelected(wDoc.inclMotion.get());
	    wDoc.inclMotion.bind(inclMotionBox.selectedProperty());
	}
	/**
	 * Releases the bindings made in install.
	 */
	@Override public void unInstall() { wDoc.unbind(); }
	
	/**
	 * Bounce is not bound to a control, so handleWrapBounce sets it through this method.
	 */
	public void setBounce(boolean b) { wDoc.bounce.set(b); }
    }


    //===========================================================
    // RUNNER
    //===========================================================

    public static void main(String[] args)
    { Application.launch(Wrapper.class, args); }

    public static class Wrapper extends Application
    {
	/**
	 * Runs the wizard on its own, with a null MainApp and a new NMAgentMaker.
	 */
	public void start(Stage s) throws Exception
	{ new WAgentMaker(null).wizardify(new NMAgentMaker()); }
    }
}
