/*
 * Drives the model-building window. It fills the palette lists with draggable component, display,
 * macro and plugin labels. It keeps the capsule list, model-name field and clock fields in step
 * with the current capsule, and it rearranges panes when the user's mode is SD. The FXML loader
 * calls initialize: the first call only sets leftLoaded, and a later call creates the
 * CanvasController and wires the lists and fields. setMainApp must come after that full run,
 * because it hands mainApp to that canvas and builds the palette and the parameter, code-model and
 * launcher helpers. setProject and setCurrent then load a project and a capsule, binding its name
 * and clock values to the fields so edits flow straight into the model.
 */
package nova.view;

import MIRITO.Clock.Method;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.DoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.Group;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import nova.MainApp;
import nova.auth.FeatureControl.Feature;
import nova.model.analytics.NMAnalytic;
import nova.model.analytics.NMBatch;
import nova.model.analytics.NMCurveFit;
import nova.model.analytics.NMOptimize;
import nova.model.analytics.NMParamSweep;
import nova.model.analytics.NMVariableGraph;
import nova.model.components.NMComponent.ComponentType;
import nova.model.components.NMParamSet;
import nova.model.components.NMParamSet.NMParam;
import nova.project.NMCapsule;
import nova.project.NMClockParams;
import nova.project.NMCodeModel;
import nova.project.NMProject;
import nova.project.NMProject.DocState;
import nova.resources.info.Messages;
import nova.runtime.view.AnalyticsLauncherController;
import nova.runtime.view.AnalyticsLauncherController.AType;
import nova.runtime.view.NovaRunTimeController;
import nova.util.NVUtil;
import nova.util.NVUtil.RefreshableSkin;
import nova.util.NumberField;
import nova.util.PluginManager;
import nova.util.PluginManager.PluginClasses;
import nova.view.UserPrefs.OpMode;
import nova.view.components.NVComponent;
import nova.view.components.util.NameFilter;
import nova.view.properties.ParameterPropertyController;
import nova.view.util.DragCell;
import nova.view.util.EltSearch;

/**
 * Controller to construct a NM project's entities, e.g. capsules, variables,
 * networks, etc.
 * 
 */
public class CapsuleBuilderController {

    /**
     * Image name passed to NVUtil.loadImage for the Connector palette entry, which has no
     * ComponentType of its own.
     */
    public static final String connectIcon = "connect.gif";
    /**
     * Component type names that compInit routes to the display-control palette instead of the
     * general component list; entries must match ComponentType names exactly.
     */
    public static final String[] displays = { "Table", "LineGraph", 
        "ScatterChart", "BarChart", "Histogram", "Slider", "Spinner", "Toggle"};
    /**
     * Component type names that compInit routes to the macro palette; names found in neither array
     * go to the general component list.
     */
    public static final String[] macros = {
        "AgentMaker", "CellMaker", "SimMaker", "NodeMaker"};
    
	/**
	 * Left pane of main view containing available icons to select and scripting
	 * button.
	 */
	@FXML
	private AnchorPane leftPane;

	/**
	 * ListView iconslist containing icons to select for compartment palette.
	 */
	@FXML
	private ListView<Label> componentList;

	/**
	 * ListView iconslist containing display icons to select for compartment
	 * palette.
	 */
	@FXML
	private ListView<Label> controlList;
	
	/**
	 * ListView iconslist containing icons for available plugins.
	 */
	@FXML
	private ListView<Label> pluginList;

	/**
	 * ListView iconslist containing icons for macro components.
	 */
	@FXML
	private ListView<Label> macroList;
	
	/**
	 * Compartment displays in StackPane.
	 */
	@FXML
	private StackPane compStack;
        
	
	/**
	 * Compartment apnCanvas ScrollPane.
	 */
	@FXML
	private ScrollPane canvasScroll;
	
        
     	/**
	 * Compartment apnCanvas pane.
	 */
	@FXML
	private Pane compPane;
        
        /**
         * Main Group for Canvas
         */
        @FXML
        private Group compGroup;
	
	/**
	 * Compartment or nucleus drawing canvas.
	 */
	@FXML
	private Canvas compCanvas;
	
	/**
	 * Compartment/Nucleus Property Editor pane.
	 */
	@FXML
	private AnchorPane propPane;

	/**
	 * Main split pane.
	 */
	@FXML
	private SplitPane spane;

	/**
	 * Search button.
	 */
	@FXML
	private Button searchBut;
	
	/**
	 * Button to launch model runtime UI.
	 */
	@FXML
	private Button launchBut;
		
	/**
	 * List of the current capsule's code models, handed to CodeModelController together with
	 * cmField, addCm and delCm in setMainApp.
	 */
	@FXML
	private ListView<NMCodeModel> cmView;
	
	@FXML
	private TextField cmField;
	
	@FXML
	private Button addCm;
	
	@FXML
	private Button delCm;
		
	@FXML
	private ScrollPane mcScroll;
	
	/**
	 * TextField for model name.
	 */
	@FXML
	private TextField modelNameField;
	
	/**
	 * About button.
	 */
	@FXML
	private Button aboutBut;
	
	/**
	 * Contextual help button.
	 */
	@FXML
	private ToggleButton helpBut;
	
	/**
	 * Search field for diagram elements.
	 */
	@FXML
	private TextField searchField;
	
	// Capsule handling /////////////////////////////////////////
	
	@FXML
	private TitledPane globalPane;
        
        @FXML
        private TextField unitField;
	
        @FXML
        private NumberField startField;
        
        @FXML
        private NumberField endField;
        
        @FXML
        private NumberField deltaField;
        
        @FXML
        private ComboBox<Method> methodBox;
        
	/**
	 * Capsule list; its items come from setCapItems, and selecting or dragging entries switches or
	 * reorders capsules through mainApp.
	 */
	@FXML
	private ListView<NMCapsule> capView;
	
	@FXML
	private Button addCapBut;
	
	@FXML
	private Button delCapBut;
	
	@FXML
	private BorderPane main;
	
	@FXML
	private BorderPane capsulesMain;
	
	@FXML
	private TitledPane pluginPane;
	
	@FXML
	private TitledPane paramPane;
	
	@FXML
	private TableView<NMParam> paramTable;
	
	@FXML
	private Button addParam;
	
	@FXML
	private Button delParam;
	
	@FXML
	private Button addParamSet;
	
	@FXML
	private Button delParamSet;
		
	@FXML
	private TextField paramIdent;
	
	@FXML
	private TextField paramValue;
	
	@FXML
	private TextField paramUnit;
	
	@FXML
	private ComboBox<NMParamSet> paramSetBox;
	
	@FXML
	private VBox codechipBox;
	
	// SD mode bindings
	
	private ScrollPane controlScroll;
	
	/**
	 * Vertical split of controlScroll over consoleStack, created in initialize and inserted into
	 * spane only while doSDPanes(true) is in effect.
	 */
	private SplitPane runSplit;
	
	/**
	 * Console area at the bottom of runSplit; doSDPanes(false) empties it when leaving SD mode.
	 */
	private StackPane consoleStack;
	
	// controllers
	
	private CanvasController canvas;
	
	/**
	 * Taken from mainApp in setMainApp; clear() uses it to uninstall the shown property editor.
	 */
	private PropertyPaneController propertyPaneController;
	
	private ParameterPropertyController paramController;
	
	private CodeModelController cmController;
	
	private NovaRunTimeController rtController;
	
    /**
	 * Reference to the main application.
	 */
	private MainApp mainApp;
	
	/**
	 * Capsule currently being edited. It is null until the first setCurrent, which is why preSave
	 * checks it before syncing connections.
	 */
	private NMCapsule capsule;
	
	/**
	 * Context menu offering "Update Parent Project". It is built in setProject only when mainApp
	 * has a parent app, and the capsule cell factory reads it to hold off dragging while it is
	 * showing.
	 */
	private ContextMenu updateParentMenu = null;
	
	/**
	 * Last non-empty model name seen when the name field gained focus; checkModelName restores it
	 * when the user leaves the field empty or types a forbidden name.
	 */
	private String nameHold = null;
	
	/**
	 * Set by the first initialize call so that only a later call performs the full setup.
	 */
	public boolean leftLoaded = false;
	
	// nameless ComponentType->Comp hash map.
	public static HashMap<String,Class<? extends NVComponent<?>>> typeToComp = new HashMap<>();
	static {
		// Initialize the hash map
		for (ComponentType type: ComponentType.values()) {
			// Each ComponentType adds its name mapped to its view class; if two types ever shared
			// a name, the later one in values() order would win.
			typeToComp.put(type.name, type.clazz);
		}
	}

	/**
	 * Reset hook called from clear(); currently does nothing.
	 */
	private void init() {
        
        }

	/**
	 * Is called by the main application to give a reference back to itself.
         * 
         * @param mainApp the main MainApp reference
         * @param rtController the NovaRunTimeController associated with main
         * 
	 */
	public void setMainApp(MainApp mainApp, NovaRunTimeController rtController) {
		// Stored first because the palette handlers built in compInit call back into mainApp.
		this.mainApp = mainApp;
		
		// Each pane is enabled by its feature flag: the plugin pane by Plugins and the
		// parameter pane by Param.
		pluginPane.setDisable(!MainApp.features.hasFeature(Feature.Plugins));
		// Param disables the whole parameter pane, so the table and buttons handed to
		// ParameterPropertyController below are unusable without that feature.
		paramPane.setDisable(!MainApp.features.hasFeature(Feature.Param));
		// compInit reads mainApp's plugin manager, so it must run after mainApp is set.
		compInit();
		this.rtController = rtController;
		// The search helper is created only for its side effects on searchField; no reference is
		// kept.
		@SuppressWarnings("unused")
		EltSearch searcher = new EltSearch(mainApp, searchField);
		propertyPaneController = mainApp.getPropertyPane();
		paramController = new ParameterPropertyController(paramTable, 
                    addParam, delParam, paramPane, addParamSet, delParamSet, paramIdent, 
                    paramValue, paramUnit, paramSetBox, mainApp);
		cmController = 
                    new CodeModelController(mainApp, cmView, cmField, addCm, delCm);
		
            // Each analytics launcher lives in the runtime controller, so rtController must be
            // assigned before these getters are used.
            getGraphLauncherController().setMainApp(mainApp);
            getSweepLauncherController().setMainApp(mainApp);
            getBatchLauncherController().setMainApp(mainApp);
            getOptimizeLauncherController().setMainApp(mainApp);
            getCurveFitLauncherController().setMainApp(mainApp);
            
            // Blank placeholder label that clearMessageText puts back into the bottom pane; it
            // must exist before any hover clears a message.
            messageLabel = new Label(" ");
			messageLabel.styleProperty()
				.set("-fx-font-size: 11; -fx-text-alignment: left; " +
					"-fx-label-padding: 3 5 3 5;");
            // canvas was created by initialize, so setMainApp must run after the full initialize
            // call or this line fails.
            canvas.setMainApp(mainApp);
            mainApp.setCanvas(canvas);
            canvas.requestFocus();
	}
	
	/**
	 * Initializes the controller class. This method is automatically called
	 * after the fxml file has been loaded.
	 */
	@FXML
	private void initialize() {
            // Only the first call takes this branch; the canvas and all control wiring below are
            // built on a later call.
            if (!leftLoaded) {
                leftLoaded = true;
                return;
            }
            canvas = new CanvasController(compStack, compGroup, compPane, 
                    compCanvas, canvasScroll, spane, this);
            ObservableList<Method> methods = FXCollections.observableArrayList();
            methods.addAll(Method.RK4, Method.RK2, Method.Euler, Method.Discrete);
            // Choosing Discrete pins the time step at 1.0 and locks the field, while the other
            // methods let the user edit it. For example, switching from RK4 with delta 0.01 to
            // Discrete changes delta to 1.0.
            methodBox.valueProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue.equals(Method.Discrete)) {
                            deltaField.setValue(1.0);
                            deltaField.setDisable(true);
                    } else {
                            deltaField.setDisable(false);
                    }
            });
            methodBox.setItems(methods);
            // Set after the listener is registered, so the change from null to Discrete fires it
            // and the delta field starts at 1.0 and disabled.
            methodBox.setValue(Method.Discrete);
            methodBox.setStyle("-fx-font-size: 10px");
            
            capView.setSkin(new RefreshableSkin<>(capView));
            // Cells support drag reordering. capCheck makes the first dragged capsule the main
            // one, and the supplier allows a drag only while the update-parent menu is absent or
            // not showing.
            capView.setCellFactory(param -> new DragCell<>(capView,
                    cap -> 	capCheck(cap), 
                    () -> updateParentMenu == null || !updateParentMenu.isShowing(),
                    "%CHIP%"));
            // A click on an empty area leaves the selection null and does nothing; otherwise
            // mainApp switches the canvas to the chosen capsule.
            capView.setOnMouseClicked(event ->  {
                	NMCapsule cap = capView.getSelectionModel().getSelectedItem();
              	if (cap == null) return;
               	mainApp.switchCapsule(cap);
                	event.consume();
            	});
            // If the canvas has just taken a drop, the release only clears its drop flag.
            // Otherwise the release ends a drag within the list, and mainApp rebuilds the capsule
            // order.
            capView.setOnMouseReleased(event ->  {
            		if (canvas.dropFlagProperty().get()) {
            			canvas.dropFlagProperty().set(false);
            		} else {
            			mainApp.reorderCapsules(true);
            			event.consume();
            		}});
            // Resets the canvas drop flag the same way for the code-model list, but does nothing
            // else.
            cmView.setOnMouseReleased(event ->  {
        		if (canvas.dropFlagProperty().get()) {
        			canvas.dropFlagProperty().set(false);
        		} else {
        			event.consume();
        		}});
            // The capsule's name property is bound to this field in setCurrent, so both refreshes
            // make the list show the new name as it is typed.
            modelNameField.textProperty().addListener((observable, oldValue, newValue) -> {
                    @SuppressWarnings("unchecked")
					RefreshableSkin<NMCapsule> skin = 
                		(RefreshableSkin<NMCapsule>) capView.getSkin();
                    skin.refresh();});
            modelNameField.textProperty().addListener((observable, oldValue, newValue) -> {
                    capView.refresh();
                });
            modelNameField.addEventFilter(KeyEvent.KEY_TYPED, 
                new NameFilter(modelNameField, modelNameField.getParent()));
            // On gaining focus the current name is saved as the fallback. On losing focus it is
            // validated, so a bad edit reverts to the name held on entry.
            modelNameField.focusedProperty().addListener((observable, 
                oldValue, newValue) -> {
                    if (newValue) {
                        String name = modelNameField.getText();
                        if (!name.isEmpty()) 
                            nameHold = name;
                    } else {
                        checkModelName();
                    }
            });

            modelNameField.setOnAction(event -> {
                checkModelName();
            });
            
            // Zero width lets the SD-mode divider collapse the control area completely.
            controlScroll = new ScrollPane();
            controlScroll.setPrefWidth(0);
            controlScroll.setMinWidth(0);
            consoleStack = new StackPane();
            runSplit = new SplitPane();
            runSplit.setMinHeight(0);
            runSplit.setOrientation(Orientation.VERTICAL);
            runSplit.getItems().addAll(controlScroll, consoleStack);
            // A position of 1.0 puts the divider at the bottom, so the console starts collapsed
            // under the controls.
            runSplit.setDividerPositions(1.0);
            
            // Each hover pair shows a help text keyed by a Messages field name and clears it on
            // exit; a key with no matching field shows nothing.
            codechipBox.setOnMouseEntered(event -> {mainApp.setMessageText("codechipPanel");});
            codechipBox.setOnMouseExited(event -> {mainApp.clearMessageText();});
            
            main.setOnMouseEntered(event -> {mainApp.setMessageText("paramPanel");});
            main.setOnMouseExited(event -> {mainApp.clearMessageText();});
            
            capsulesMain.setOnMouseEntered(event -> {mainApp.setMessageText("capsulesPanel");});
            capsulesMain.setOnMouseExited(event -> {mainApp.clearMessageText();});

            helpBut.setOnMouseEntered(event -> {mainApp.setMessageText("helpBut");});
            helpBut.setOnMouseExited(event -> {mainApp.clearMessageText();});
            
            aboutBut.setOnMouseEntered(event -> {mainApp.setMessageText("aboutBut");});
            aboutBut.setOnMouseExited(event -> {mainApp.clearMessageText();});
            
            launchBut.setOnMouseEntered(event -> {mainApp.setMessageText("launchBut");});
            launchBut.setOnMouseExited(event -> {mainApp.clearMessageText();});
            
            methodBox.setOnMouseEntered(event -> {mainApp.setMessageText("methodBox");});
            methodBox.setOnMouseExited(event -> {mainApp.clearMessageText();});

            startField.setOnMouseEntered(event -> {mainApp.setMessageText("startField");});
            startField.setOnMouseExited(event -> {mainApp.clearMessageText();});

            endField.setOnMouseEntered(event -> {mainApp.setMessageText("endField");});
            endField.setOnMouseExited(event -> {mainApp.clearMessageText();});

            deltaField.setOnMouseEntered(event -> {mainApp.setMessageText("deltaField");});
            deltaField.setOnMouseExited(event -> {mainApp.clearMessageText();});
	}
        
        /**
         * Empties the canvas and the property editor; init currently has no body.
         */
        public void clear(boolean resetRuntime) {
            canvas.clear();
            propertyPaneController.unInstallProperty();
            init();
        }
        
        /**
         * Rejects an empty name, and rejects "Untitled" for any capsule other than the main one.
         * Either case restores nameHold before alerting, and the empty case returns at once, so
         * only one alert is shown.
         */
        public void checkModelName() {
            String name = modelNameField.getText();
            if (name.isEmpty()) {
                modelNameField.setText(nameHold);
                Alert alert = new Alert(
                    AlertType.ERROR);
                alert.setTitle("Empty Capsule Name");
                alert.setHeaderText(
                    "Capsule names must contain at least one character.");
                alert.showAndWait();
                return;
            }
            if (name.equals("Untitled") && 
                !(mainApp.isMainCapsule())) {
                modelNameField.setText(nameHold);
                Alert alert = new Alert(
                    AlertType.ERROR);
                alert.setTitle("Untitled Capsule");
                alert.setHeaderText(String.format(
                    "Capsule name must not be \"%s\".", 
                        "Untitled"));
                alert.showAndWait();
            }
        }
	
	/**
	 * The fixed argument 1 is passed through to mainApp unchanged.
	 */
	public void launch() {
            mainApp.runFromIndex(1);
	}
	
	public void handleAbout() {
	    mainApp.showDocs(DocState.Display);
	}
	
	/**
	 * The event source must be a ToggleButton; its selected state turns help mode on or off in
	 * mainApp.
	 */
	public void handleCHelp(Event event) {
		Boolean state = ((ToggleButton) 
			(event.getSource())).isSelected();
			mainApp.setHelpMode(state);
	}
	
	/**
	 * Completely inits the component pane
	 */
	@SuppressWarnings("unchecked")
	private void compInit() {

		// Four lists feed the four palette ListViews. The Connector label is added first, so it
		// always heads the component list.
		List<Label> componentLabels = new ArrayList<Label>();
		List<Label> controlLabels = new ArrayList<Label>();
		List<Label> macroLabels = new ArrayList<Label>();
		List<Label> pluginLabels = new ArrayList<Label>();
		ImageView view = new ImageView(NVUtil.loadImage(connectIcon));

		// Connector
		Label label = new Label("Connector");
		label.setGraphic(view);
		componentLabels.add(label);  
        
		// A plain primary click adds a connector, while a secondary click or a shift-click deletes
		// one; each case also shows the matching help text.
		label.setOnMouseClicked(event -> {
			if ((event.getButton() != MouseButton.SECONDARY) 
					&& (!(event.isShiftDown()))) {
				mainApp.addConnector();
				mainApp.setMessageText("connect0");
				return;
			}
			mainApp.deleteConnector();
			mainApp.setMessageText("disconnect0");
		});
        
		// The hover text follows the canvas connect state, so partway through connecting it
		// prompts for the target instead of the source.
		label.addEventFilter(MouseEvent.MOUSE_ENTERED, event -> {
			event.consume();
			switch (canvas.getConnectState()) {
			case Source: 
				mainApp.setMessageText("connect0");
				return;
			case Target:
				mainApp.setMessageText("connect1");
				return;
			case DelSource:
				mainApp.setMessageText("disconnect0");
				return;
			case DelTarget:
				mainApp.setMessageText("disconnect1");
				return;
			default:
				mainApp.setMessageText("connectPanel");
			}
		});
		
		label.addEventFilter(MouseEvent.MOUSE_EXITED, event -> {
			event.consume();
			mainApp.setMessageText("compPanel");
		});
        
		Class<NVComponent<?>> clazz;
		// CHIP, CODECHIP and PLUGIN get no palette label here; plugins get theirs from the plugin
		// manager below.
		for (ComponentType type: ComponentType.values()) {
			if (type == ComponentType.CHIP 
					|| type == ComponentType.CODECHIP
					|| type == ComponentType.PLUGIN)
			continue;
			try {
				Field field;
				clazz = (Class<NVComponent<?>>) type.clazz;
				// Each view class must expose a public static Icon field holding an Image, read by
				// reflection with a null receiver.
				field = clazz.getField("Icon");
				view = new ImageView((Image) field.get(null));

				label = new Label();
				label.setText(type.name);
				label.setOnDragDetected(event -> compDrag(event));
				label.setGraphic(view);
				// For example, "Slider" appears in displays and goes to the control palette, while
				// a name in neither array goes to the component palette.
				if (Arrays.asList(displays).contains(type.name)) {
					controlLabels.add(label);
				} else if (Arrays.asList(macros).contains(type.name)) {
					macroLabels.add(label);
				} else {
					componentLabels.add(label);
				}
			} catch (NoSuchFieldException | SecurityException | 
					IllegalArgumentException | 
                                    IllegalAccessException e) {
				componentLabels.add(null);
				e.printStackTrace();
			}
		}
		PluginManager pm = mainApp.getPluginManager();
		Map<String, PluginClasses> plugins = pm.getPlugins();
		// Plugin labels take the plugin map key as their text, so that key is what compDrag later
		// places on the dragboard.
		for (String name: plugins.keySet()) {
			PluginClasses classes = plugins.get(name);
			try {
				Field field;
				@SuppressWarnings("unchecked")
				Class<NVComponent<?>> nvclass = (Class<NVComponent<?>>) classes.nvclass;
                                field = nvclass.getField("Icon");
                                view = new ImageView((Image) field.get(null));

                                label = new Label();
                                label.setText(name);
                                label.setOnDragDetected(event -> compDrag(event));
                                label.setGraphic(view);
                                pluginLabels.add(label);

			} catch (NoSuchFieldException | SecurityException | IllegalArgumentException 
					| IllegalAccessException e) {
				componentLabels.add(null);
				e.printStackTrace();
			}
		}

            ObservableList<Label> componentItems = 
                    FXCollections.observableArrayList(componentLabels);
            componentList.setItems(componentItems);
            componentList.setOnMouseEntered(event -> {mainApp.setMessageText("compPanel");});
            componentList.setOnMouseExited(event -> {mainApp.clearMessageText();});
            ObservableList<Label> controlItems = 
                    FXCollections.observableArrayList(controlLabels);
            controlList.setItems(controlItems);
            controlList.setOnMouseEntered(event -> {mainApp.setMessageText("dispPanel");});
            controlList.setOnMouseExited(event -> {mainApp.clearMessageText();});
            ObservableList<Label> pluginItems = FXCollections.observableArrayList(pluginLabels);
            pluginList.setItems(pluginItems);
            pluginList.setOnMouseEntered(event -> {mainApp.setMessageText("plugPanel");});
            pluginList.setOnMouseExited(event -> {mainApp.clearMessageText();});
        
            // The macro list is optional in the loaded layout, so it is filled only when the FXML
            // injected it.
            if (macroList != null) {
                ObservableList<Label> macItems = FXCollections.observableArrayList(macroLabels);
                macroList.setItems(macItems);
                macroList.setOnMouseEntered(event -> {mainApp.setMessageText("wizPanel");});
                macroList.setOnMouseExited(event -> {mainApp.clearMessageText();});
            }
	}

	/**
	 * Specifies drag actions for item from component palette.
	 * 
	 * @param event drag initiation event
	 */

	private static void compDrag(MouseEvent event) {
		// The label text, which is a component type name or a plugin name, is the only data put on
		// the dragboard, so a drop target must identify the component from that string alone.
		String type = ((Label) event.getSource()).getText();
		Dragboard db = ((Label) event.getSource()).startDragAndDrop(TransferMode.ANY);
		ClipboardContent content = new ClipboardContent();
		content.putString(type);
		db.setContent(content);
		event.consume();
	}

	/**
	 * Exposes the property editor pane, which doSDPanes moves to the end of spane in SD mode.
	 */
	public AnchorPane getPropPane() {
		return propPane;
	}
        
        /**
         * Before saving, the capsule copies the canvas connector state into itself. It does
         * nothing while no capsule is current.
         */
        public void preSave() {
            if (capsule != null) {
                capsule.synchConnect(canvas.getConnectorManager());
                capsule.preSave();
            }
        }
        
        /**
         * The values are copied into the fields first and only then bound. Binding first would
         * overwrite the clock with whatever the fields held. Setting methodBox may trigger the
         * Discrete listener, which resets delta to 1.0.
         */
        public void bindClockParams(NMClockParams clock) {
            startField.setValue(clock.getBot());
            endField.setValue(clock.getTop());
            deltaField.setValue(clock.getDelta());
            methodBox.setValue(clock.getMethod());
            unitField.setText(clock.getUnit());
            
            clock.botProperty().bind(startField.valueProperty());
            clock.topProperty().bind(endField.valueProperty());
            clock.deltaProperty().bind(deltaField.valueProperty());
            clock.methodProperty().bind(methodBox.valueProperty());
            clock.unitProperty().bind(unitField.textProperty());
        }
        
        /**
         * The properties are unbound before the fields are cleared, so clearing does not write
         * blanks into the clock. The method box keeps its value.
         */
        public void unbindClockParams(NMClockParams clock) {
            clock.botProperty().unbind();
            clock.topProperty().unbind();                	
            clock.deltaProperty().unbind();
            clock.methodProperty().unbind();
            clock.unitProperty().unbind();
            startField.clear();
            endField.clear();
            deltaField.clear();
            unitField.clear();
        }
        
        /**
         * Each analytics launcher is given the project's analytic data together with its own kind.
         * Every launcher is initialized on each project load.
         */
        public void setProject(NMProject project) {
            getSweepLauncherController().initialize(project.getAnalyticData(),
            	AType.SWEEP);
            getBatchLauncherController().initialize(project.getAnalyticData(),
                AType.BATCH);
            getGraphLauncherController().initialize(project.getAnalyticData(), 
                AType.VGRAPH);
            getOptimizeLauncherController().initialize(project.getAnalyticData(),
                AType.OPTIMIZE);
            getCurveFitLauncherController().initialize(project.getAnalyticData(), 
                AType.CURVEFIT);
            getParamController().setContents(project);
            if (!MainApp.playerMode)
                mainApp.getRootController().setREnable(project.isEnableR());
            // In SD mode the runtime control box starts disabled.
            if (mainApp.getUserPrefs().getOpMode() == OpMode.SD)
                setControlDisable(true);
            // The update-parent menu exists only when this app has a parent app; otherwise both
            // the menu and the drag guard that reads it stay inactive.
            if (mainApp.getParentApp() == null) {
            	capView.setContextMenu(null);
            } else {
	    		updateParentMenu = new ContextMenu();
	    		MenuItem updateParentItem = new MenuItem("Update Parent Project");
	    		updateParentMenu.getItems().add(updateParentItem);
	    		updateParentItem.setOnAction(event ->  {
            		mainApp.duplicateProject();
	    		});
	    		capView.setContextMenu(updateParentMenu);
            }
	}

        /**
         * The previous capsule's name is unbound first, so the field update below cannot rename
         * it.
         */
        public void setCurrent(NMCapsule capsule) {
            if (this.capsule != null) {
                canvas.emptySelecteds();
                this.capsule.modelNameProperty().unbind();
            }
            // Assigned before selectCap, which selects this.capsule.
            this.capsule = capsule;
            selectCap(capsule);
            capsule.initializeConnections(canvas.getConnectorManager());
            // The field text is set before binding; binding first would overwrite the new
            // capsule's name with the previous one.
            modelNameField.setText(capsule.getModelName());
            capsule.modelNameProperty().bind(modelNameField.textProperty());
            cmController.initialize(capsule.getCodeModels());
        }

        /**
         * The custom skin is refreshed after the items are replaced so the cells redraw with the
         * new list.
         */
        public void setCapItems(ObservableList<NMCapsule> list) {
            capView.setItems(list);
            @SuppressWarnings("unchecked")
            RefreshableSkin<NMCapsule> skin = (RefreshableSkin<NMCapsule>) capView.getSkin();
            skin.refresh();
        }
        
        /**
         * Selects the current capsule field in the list.
         */
        public void selectCap(NMCapsule capsule) {
            capView.getSelectionModel().select(this.capsule);
        }
        
        public AnalyticsLauncherController getSweepLauncherController() {
            return rtController.getSweepLauncherController();
        }
        
        public AnalyticsLauncherController getBatchLauncherController() {
            return rtController.getBatchLauncherController();
        }
        
        public AnalyticsLauncherController getGraphLauncherController() {
            return rtController.getGraphLauncherController();
        }

        public AnalyticsLauncherController getOptimizeLauncherController() {
            return rtController.getOptimizeLauncherController();
        }
        
        public AnalyticsLauncherController getCurveFitLauncherController() {
            return rtController.getCurveFitLauncherController();
        }
        
        public CodeModelController getCodeModelController() {
            return cmController;
        }

        /**
         * For a capsule still named "Untitled", the name comes from the file name with its last
         * extension removed. For example, "cell.model" gives "cell", and "a.b.c" gives "a.b", each
         * then passed through NameFilter.clean. Any other name is just cleaned again. Setting the
         * field renames the capsule through the binding made in setCurrent.
         */
        public void checkModelName(File file) {
            if (capsule.getModelName().equals("Untitled")) {
        		String fileName = file.getName();
        		int index = fileName.lastIndexOf(".");
        		if (index >= 0) fileName = fileName.substring(0, index);
        		modelNameField.setText(
        				NameFilter.clean(fileName));
        		return;
        	}
            modelNameField.setText(NameFilter.clean(capsule.getModelName()));
        }
        
    	/**
    	 * The first capsule of the dragged list becomes the main capsule, and the drag is always
    	 * accepted.
    	 */
    	private Boolean capCheck(List<NMCapsule> drags) {
    		NMCapsule main = drags.get(0);
    		mainApp.setMainCapsule(main);
    		return true;
    	}
        
	public ListView<NMCapsule> getCapView() {
		return capView;
	}
        
        /**
         * A null result from mainApp means no capsule was added. Otherwise the new capsule is
         * shown and its name field is focused and selected, ready to be typed over.
         */
        @FXML
        private void addCap() {
        	NMCapsule cap = mainApp.addNovaCapsule();
        	if (cap == null) return;
        	mainApp.switchCapsule(cap);
        	modelNameField.requestFocus();
		modelNameField.selectAll();
        }
        
        /**
         * Passes the selected capsule, which is null when nothing is selected, to mainApp.
         */
        @FXML
        private void delCap() {
        	NMCapsule cap = capView.getSelectionModel().getSelectedItem();
        	mainApp.deleteCapsule(cap);
        }
        
        /**
         * Chooses the launcher by the analytic's runtime class, checked in the order shown. Any
         * other analytic type returns null.
         */
        public Stage getAnalyticStage(NMAnalytic analytic) {
        	if (analytic instanceof NMOptimize) {
        		return getOptimizeLauncherController().getGraph(analytic);
        	}
        	if (analytic instanceof NMParamSweep) {
        		return getSweepLauncherController().getGraph(analytic);
        	}
        	if (analytic instanceof NMBatch) {
        		return getBatchLauncherController().getGraph(analytic);
        	}
        	if (analytic instanceof NMCurveFit) {
        		return getCurveFitLauncherController().getGraph(analytic);
        	}
        	if (analytic instanceof NMVariableGraph) {
        		return getGraphLauncherController().getGraph(analytic);
        	}
        	return null;
        }
        
        public ParameterPropertyController getParamController() {
                return paramController;
        }

		public AnchorPane getLeftPane() {
			return leftPane;
		}
		
		// SD mode methods
		
		public void setControlDisable(boolean disable) {
			// Works on the runtime controller's control box, the same one doSDPanes moves into the
			// bottom pane.
			mainApp.getRunController().getControlBox().setDisable(disable);
		}
		
		/**
		 * properties holds four saved divider positions: indices 0 to 2 for spane and 3 for
		 * runSplit. A saved value above zero is reused; otherwise the default is stored. Each
		 * property is then bound to its divider, so later drags are remembered.
		 */
		public void doSDPanes(boolean sdMode) {
			if (sdMode) {
				DoubleProperty[] properties = mainApp.getSplitProperties();
				// propPane is removed and added again after runSplit, so the layout ends with
				// runSplit followed by the property pane.
				spane.getItems().remove(propPane);
				spane.getItems().add(runSplit);
				double pos0 = 1.0;
				if (properties[3].get() > 0) {
					pos0 = properties[3].get();
				} else {
					properties[3].set(1.0);
				}
				properties[3].unbind();
				properties[3].bind(runSplit.getDividers().get(0).positionProperty());
				runSplit.setDividerPosition(0, pos0);
				spane.getItems().add(propPane);
				// Defaults of 0.2, 0.8 and 0.8 apply when nothing is saved. For example, saved
				// values {0.3, 0, 0.9} give the positions {0.3, 0.8, 0.9}.
				double[] pos = {0.200, 0.800, 0.800};
				for (int i = 0; i < 3; i++) {
					if (properties[i].get() > 0) {
						pos[i] = properties[i].get();
					} else {
						properties[i].set(pos[i]);
					}
					properties[i].unbind();
					properties[i].bind(spane.getDividers().get(i).positionProperty());
				}
				spane.setDividerPositions(pos);
		    	// The control box is taken out of the runtime view and placed, disabled, in a
		    	// fixed 100-pixel bottom pane above the message line.
		    	FlowPane controlBox = mainApp.getRunController().extractControlBox();
		    	controlBox.setDisable(true);
			    StackPane bp = mainApp.getRootController().getBotPane();
                BorderPane bb = mainApp.getRootController().getMainPane();
                bb.setBottom(bp);
                bp.setMinHeight(100);
                bp.setPrefHeight(100);
                bp.setMaxHeight(100);

                // controlPane is created only here, and setMessageText and clearMessageText use it
                // in SD mode, so those calls rely on SD panes having been set up first.
                controlPane = new BorderPane();
                controlPane.setStyle("-fx-padding: 5 0 0 0;");
				controlPane.setCenter(controlBox);
				controlPane.setBottom(messageLabel);
                
                bp.getChildren().add(controlPane);
			} else {
				// Leaving SD mode empties both run areas, drops runSplit from spane and hands the
				// control pane back to the runtime controller.
				controlScroll.setContent(null);
				consoleStack.getChildren().clear();
				spane.getItems().remove(runSplit);
		    	clearMessageText();
				mainApp.getRunController().insertControlPane();
			}
		}
                
    /**
     * Looks up a public static TextFlow field of Messages whose name equals the key. In SD mode
     * the text goes under the controls, and in Full mode it goes to the main pane unless
     * playerMode is set. An unknown key only prints a stack trace.
     */
    public void setMessageText(String label) {
        try {
            TextFlow message = 
                (TextFlow) (Messages.class.getField(label).get(null));
            switch (mainApp.getUserPrefs().getOpMode()) {
                case SD:
                	controlPane.setBottom(message);
                	break;
            	case Full:
            		if (!MainApp.playerMode)
            			mainApp.getRootController().getMainPane().setBottom(message);
                    break;
                default:     
            }
	} catch (IllegalArgumentException | IllegalAccessException | 
                SecurityException | NoSuchFieldException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Created in setMainApp; shown whenever no help text is active.
     */
    private Label messageLabel;

	/**
	 * Created in doSDPanes when SD mode starts.
	 */
	private BorderPane controlPane;
    
    /**
     * Restores the blank label in the same place setMessageText uses for the current mode; other
     * modes change nothing.
     */
    public void clearMessageText() {
        switch (mainApp.getUserPrefs().getOpMode()) {
            case SD:
            	controlPane.setBottom(messageLabel);
                break;
            case Full:
            	if (!MainApp.playerMode)
            		mainApp.getRootController().getMainPane().setBottom(messageLabel);
            default:
        }
    }
    
    /**
     * Scroll area at the top of runSplit, shown in SD mode; doSDPanes(false) clears its content.
     */
    public ScrollPane getControlScroll() {
    	return controlScroll;
    }
    
    public StackPane getConsoleStack() {
    	return consoleStack;
    }
    
	public ToggleButton getCHelpBut() {
		return helpBut;
	}
    
}
