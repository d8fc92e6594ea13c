/*
 * Runs a modal wizard that edits an NMCellMaker through a MacCell document held in proxy.
 * wizardify saves a copy of the model's raster, install builds the ordered page entries, and
 * showDialog opens the dialog on the main page. The properties entry loads the document's name,
 * rows, columns and topology into the form controls and then binds the document to those controls,
 * so edits reach it as the user types. A display popup works on the same proxy, and cancelling
 * puts the saved raster back into the model.
 */
package nova.view.wizard;

import java.io.IOException;
import java.util.Optional;

import javafx.application.Application;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.CellContainer;
import nova.model.components.NMCellMaker;
import nova.model.components.NMMacro;
import nova.model.components.NMRaster;
import nova.view.properties.RasterPropertyController;

public class WCellMaker extends WBase<NMCellMaker> {

	public static final String iconPath = "resources/images/cellmaker.png";
	/**
	 * Page files handed to init in this order, with pane0 as the main page.
	 */
	public static final String pane0 = "WCellMaker0.fxml";
	public static final String pane1 = "WCellMaker1.fxml";
	public static final String pane2 = "WizardIO.fxml";

	@FXML
	private Spinner<Integer> rowSpin;
	@FXML
	private Spinner<Integer> colSpin;
	@FXML
	private RadioButton cartBut;
	@FXML
	private RadioButton hexBut;
	@FXML
	private ToggleGroup toggleGroup;
	@FXML
	private TextFlow mainHeader;
	@FXML
	private TextFlow finishHeader;
	/**
	 * Wraps our GrafProperties and ports for editing by our wizard.
	 */
	private WBase.MacCell proxy;
	/**
	 * Topology chosen with the Cartesian / Hexagonal radio buttons.
	 */
	private ObjectProperty<CellContainer.CellMode> mode = new SimpleObjectProperty<CellContainer.CellMode>();

	/**
	 * Copy of the model's raster taken in wizardify before any page is shown; cancelAction
	 * restores it into the model.
	 */
	private NMRaster backupRaster;

	public WCellMaker() {
	}

	public WCellMaker(MainApp mainApp) {
		this();
		// init receives the icon and the three page files in order.
		init(mainApp, iconPath, pane0, pane1, pane2);
	}

	/**
	 * Runs for each loaded page, with pptr naming the page being set up; a null pptr wires
	 * nothing. The main page gets only the name label and header, and any other page type falls
	 * through to the finish header, spinners, radio buttons and list wiring.
	 */
	@FXML
	private void initialize() {
		if (pptr == null)
			return;

		if (pptr == PgType.Main) {
			nameLabel.setLabelFor(nameField);
			// Clicking the label selects the whole name so it can be retyped.
			nameLabel.setOnMouseClicked(event -> nameSelectAll());

			Text texts[] = WMessages.parse(WMessages.mainCellHeader, 14);

			mainHeader.getChildren().addAll(texts);
			mainHeader.setLineSpacing(3.0);
			mainHeader.setTextAlignment(TextAlignment.JUSTIFY);
			return;
		}

		Text texts[] = WMessages.parse("Complete the definition by specifying the number of <b>rows</b> "
				+ "and <b>columns</b> in you matrix, " + "and whether you want a <b>Cartesian</b>"
				+ " or <b>Hexagonal</b> topology, " + "and then if you include a display click the "
				+ "<b>Config Display</b> button to configure the display.\n"
				+ "\nWhen you are satisified with your definition of this <g><b>CellMatrix</b></g>, "
				+ "click the <b>Save</b> button to record the result. "
				+ "You may first use the <b>Previous</b> and <b>Next</b> "
				+ "buttons to review the component definitions.\n"
				+ "\nOnce saved, definitions may be edited either directly in the "
				+ "Property Pane or by relaunching this Wizard.", 14);

		finishHeader.getChildren().addAll(texts);
		finishHeader.setLineSpacing(3.0);
		finishHeader.setTextAlignment(TextAlignment.JUSTIFY);

		// Both spinners allow 1 to 1000 and start at 1; WPEntry.install later replaces the start
		// values with the document's rows and columns.
		SpinnerValueFactory.IntegerSpinnerValueFactory rowFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1,
				1000, 1);
		SpinnerValueFactory.IntegerSpinnerValueFactory colFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1,
				1000, 1);
		rowSpin.setValueFactory(rowFactory);
		colSpin.setValueFactory(colFactory);

		// The radio buttons only write mode; setting a button from a saved mode is done in
		// WPEntry.install, which fires the matching button.
		cartBut.addEventHandler(ActionEvent.ACTION, event -> mode.set(CellContainer.CellMode.CARTESIAN));
		hexBut.addEventHandler(ActionEvent.ACTION, event -> mode.set(CellContainer.CellMode.HEX));

		// Here we must bind both compList instances:

		compList.setItems(comps);
		compList0.setItems(comps);

		// Either list jumps to the clicked entry.
		compList.setOnMouseClicked(event -> gotoEntry(event));

		compList0.setOnMouseClicked(event -> gotoEntry(event));
	}

	@Override
	public boolean wizardify(NMCellMaker model) {
		// The raster is copied before install so the copy holds the pre-wizard state; install must
		// run before showDialog because the pages read proxy and entries.
		this.model = model;
		backupRaster = this.model.getRaster().duplicate();
		install();
		return showDialog();
	}

	/**
	 * Displays the dialog and stores our results, if any.
	 *
	 * @return true if the wizard was finished
	 */
	public boolean showDialog() {
		// Cleared before each showing so a close that did not come from a wizard button can be
		// told apart afterwards.
		exitedByButton = false;
		dialogStage = new Dialog();
		{
			dialogStage.setTitle("CellMatrix Wizard");
			dialogStage.initModality(Modality.APPLICATION_MODAL);
		}
		page(PgType.Main);
		Optional<ButtonType> result = dialogStage.showAndWait();

		// A button exit, or a confirmed cancelWizard, ends the wizard. Otherwise the dialog is
		// rebuilt and shown again from the main page by calling showDialog again. When there is no
		// result, finished keeps its earlier value.
		if (exitedByButton || cancelWizard()) {
			if (result.isPresent()) {
				// Finishing counts only when the DONE button closed the dialog.
				finished = result.get() == DONE;
			}
		} else
			return showDialog();

		return finished;
	}

	/**
	 * Transfer the GrafProperties and Entries to internal data structures. For
	 * each variable duplicate it. Create a MacCell to house these elementss, and
	 * add this as the root element of our wizardDoc.
	 */
	private void install() {
		// Cleared so that running install again does not append a second set of pages.
		entries.clear();

		this.entry = new WMEntry(); // This will install the root tree entry.
		entries.add(this.entry);

		WPEntry propEntry = new WPEntry();
		// proxy has to be taken from the properties entry before the IO entry and the variable
		// loops use it.
		proxy = propEntry.wDoc;
		WIEntry ioEntry = new WIEntry(proxy);

		// Loads the form controls from the model and binds the document to them.
		propEntry.install(model);

		// Install our Discretionary Variables:
		for (NMMacro.MacDisc disc : model.getDiscVars()) {
			WDEntry discProxy = new WDEntry(disc.duplicate());
			entries.add(discProxy);
			proxy.addEntry(discProxy);
		}

		// Install our Continuous Variables:
		for (NMMacro.MacCont cont : model.getContVars()) {
			WCEntry contProxy = new WCEntry(cont.duplicate());
			entries.add(contProxy);
			proxy.addEntry(contProxy);
		}

		// Install our Terms:
		for (NMMacro.MacTerm term : model.getContTerms()) {
			WTEntry termProxy = new WTEntry(term.duplicate());
			entries.add(termProxy);
			proxy.addEntry(termProxy);
		}

		// The IO and properties pages come after all variable entries, so they are the last pages
		// in order.
		entries.add(ioEntry);
		entries.add(propEntry);
	}

	@FXML
	private void handleFormatDisplay() {

		try {
			// Load the fxml file and create a new stage for the popup dialog.
			FXMLLoader loader = new FXMLLoader();
			// The popup's FXML file is looked up next to RasterPropertyController.
			loader.setLocation(RasterPropertyController.class.getResource("RasterProperty.fxml"));

			AnchorPane page = (AnchorPane) loader.load();
			RasterPropertyController controller = loader.getController();
			// Key presses are consumed at the popup's root pane.
			page.setOnKeyPressed(event -> event.consume());

			// Create the dialog Stage.
			Stage dialogStage = new Stage();
			dialogStage.setTitle("Configure CellMatrix Display");
			dialogStage.initModality(Modality.WINDOW_MODAL);
			// Owned by the wizard dialog's owner, so this window-modal popup blocks that same
			// window.
			dialogStage.initOwner(this.dialogStage.getOwner());
			dialogStage.setResizable(false);
			dialogStage.toFront();
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);

			// Hand the cell proxy and the stage to the controller:
			controller.initData(proxy, 0, dialogStage, mainApp);

			// Show the dialog and wait until the user closes it
			dialogStage.showAndWait();

		} catch (IOException e) {
			// If loading fails the trace is printed and no popup appears.
			e.printStackTrace();
		}
	}

	@Override
	protected void cancelAction() {
		// Puts back the raster copied in wizardify.
		model.setRaster(backupRaster);
	}

	public static void main(String[] args) {
		// Runs the wizard on its own, with no MainApp and a new NMCellMaker.
		Application.launch(Wrapper.class, args);
	}

	public static class Wrapper extends Application {
		@Override
		public void start(Stage primaryStage) throws Exception {
			WCellMaker wrap = new WCellMaker(null);
			wrap.wizardify(new NMCellMaker());
		}
	}

	@Override
	protected MacProxy<NMCellMaker> getProxy() {
		return proxy;
	}

	/**
	 * Root page of the wizard; installing it refreshes compList0 so the list shows the current
	 * comps.
	 */
	public class WMEntry implements Wizzer<NMCellMaker> {
		@Override
		public PgType type() {
			return PgType.Main;
		}

		@Override
		public void install() {
			compList0.refresh();
		}
	}

	/**
	 * Properties page, whose wDoc is the MacCell used as proxy.
	 */
	public class WPEntry extends WizEntry<WBase.MacCell> {

		public WPEntry() {
			super(WBase.MacCell.class);
		}

		@Override
		public void addToModel(NMCellMaker model) {
			wDoc.addToModel(model);
		}

		@Override
		public void install() {
			compList.refresh();
		}

		/**
		 * Values are copied from the document into the controls before the document is bound to
		 * them, because binding first would overwrite the loaded name, rows, columns and mode with
		 * the controls' defaults.
		 */
		public void install(NMCellMaker model) {
			wDoc.install(model);

			nameField.setText(wDoc.name.get());
			wDoc.name.bind(nameField.textProperty());

			rowSpin.getValueFactory().setValue(wDoc.rows.get());
			colSpin.getValueFactory().setValue(wDoc.cols.get());

			wDoc.rows.bind(rowSpin.getValueFactory().valueProperty());
			wDoc.cols.bind(colSpin.getValueFactory().valueProperty());

			mode.set(wDoc.mode.get());
			// Firing the button runs the handler added in initialize, which sets mode again to the
			// same value and selects the button in the toggle group.
			if (wDoc.mode.get().equals(CellContainer.CellMode.CARTESIAN))
				cartBut.fire();
			else
				hexBut.fire();

			// Bound last, after mode already holds the document's value.
			wDoc.mode.bind(mode);
		}

		@Override
		public final PgType type() {
			return PgType.Properties;
		}

		@Override
		public void unInstall() {
			// Releases the document's bindings to the controls.
			wDoc.unbind();
		}
	}

	@Override
	public WizIO getWizIO() {
		// Help text shown on the input and output pin page.
		return new WizardIO("Enter any <b>input</b> and/or <b>output pins</b> you require.\n"
				+ "\n<b>Input<b> and <b>output</b> pins serve as the interface between the <i>internal</i>"
				+ " values of the SimWorld and components in the <i>external</i> environment, such as sliders"
				+ " and graphs.\n\nAn <b>input pin</i> is used in the formulas defining <i>variables</i> "
				+ "and <i>terms</i> representing the value of the external component with which it is "
				+ "associated in the above table.\n\nAn <b>output pin</b> is used by the <i>external "
				+ "component</i> which connects to it to retrieve the value(s) of the <i>internal "
				+ "component</i> with which it is associated in the above table.\n\n"
				+ "Each <b>input pin</b> should specify the <i>external component</i> providing the input. "
				+ "Each <b>output pin</b> should specify the <i>internal component</i> (i.e. variable or term)"
				+ " that supplies the output.\n\n"
				+ "You may omit the connection values when first adding input and output pins, "
				+ "and return later to specify the connections by double-clicking the second  "
				+ "column.");
	}
}
