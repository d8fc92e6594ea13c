package nova.view.components.util;

import java.text.DecimalFormat;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.NumberBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import nova.model.components.IOComponent;
import nova.model.components.NMComponent;
import nova.model.components.NMFlow;
import nova.util.DocRegistry;
import nova.view.components.NVComponent;
import nova.view.components.NVFlow;
import nova.view.components.NVState;

/**
 * A view token that shows a component's image and name on the canvas. It supports
 * in-place editing of the name and can show value and flow labels below the name.
 */
public class CompToken extends ViewToken {
	/** The raw images of the token */
	protected Image[] rawImage;
	/** The toke pane to display*/
	protected Node imagePane;
	/** The image views of the token*/
	protected ImageView image0, image1;
	/** The name to display*/
	protected Label name;
	/** The label for showing values*/
	protected Label showLabel;
	/** The show label for FlowState showing in and out flow values*/
	protected Label flowLabel;
	/** The holder for names being edited*/
	protected String hold;
	/** The textfield for editing */
	protected TextField nameField;
	/** The area for displaying the edit box*/
	protected BorderPane namePane;
	/** The boolean property for currently on display*/
	protected BooleanProperty showMode = new SimpleBooleanProperty(false);
	/** The display showPad */
	protected int showPad;
	/** The boolean for when moused in*/
	protected boolean mouseIn = false;
	
	// X and Y properties of the image ( not of the pane image is placed in !)
	/**The double property for the width of the image*/
	private DoubleProperty imageWidthProperty = new SimpleDoubleProperty();
	/** The NumberBinding property for creating sweetX's*/
	private NumberBinding sweetLeft, sweetRight, sweetFlow, sweetCenter, sweetYProperty;
	/** The NumberBinding for sweetX veritex*/
	private NumberBinding[] sweetXProperty;
	/** The doble property for sweetY value*/
	private DoubleProperty sweetYBias = new SimpleDoubleProperty(0);

	/** Tool tips*/
	protected Tooltip tooltip = new Tooltip("");

	/** The boolean for whether is a double token*/
	protected boolean isDouble = false;
	/** The boolean for whether is a flow token*/
	protected boolean isFlow = false;
	/** The boolean for whether the name is changing*/
	protected boolean nameChanging = false;
	/** The boolean for whether the name has been changed*/
	protected boolean nameChanged = false;
	/** The boolean for reporting errors*/
	protected boolean errorReporting = false;
	/** The border pane*/
	private BorderPane bpane;
	
	DecimalFormat nf = new DecimalFormat();
	
	/**
	 * Constructs a view token with name setting.
	 * 
	 * @param comp	The NVComponent
	 * @param image The image to display
	 * @param name	The name to display
	 * @param x		The x value
	 * @param y		The y value
	 */
	public CompToken(NVComponent<?> comp, Image image, String name, Double x, Double y) {
		// Passes a null id, so this token is not a phantom.
		this(comp, image, name, x, y, null);
	}

	/**
	 * Constructs view token with a id 
	 * @param comp	The NVComponent
	 * @param image The image to display
	 * @param name	The name to display
	 * @param x		The x value
	 * @param y		The y value
	 * @param id	The phantom id, or null if the token is not a phantom
	 */
	public CompToken(NVComponent<?> comp, Image image, String name, Double x, Double y, String id) {
		this.comp = comp;
		isFlow = (comp instanceof NVFlow);
		rawImage = new Image[]{image};

		this.name = new Label(name);
		colorName(comp.getModel().isCodeOK());
		// The phantom flag must be set before init(), which either binds the name to the model or
		// builds the name-editing field.
		phantom = (id != null);

		phantomId.set(id);
		this.x = x;
		this.y = y;
		
		// A single-image token uses the bare ImageView as its pane. image0 refers to the same view
		// so that the sweet-spot listener and imageProperty() work on it.
		this.imagePane = new ImageView(image);
		image0 = (ImageView) imagePane;
		addEventHandler(MouseEvent.MOUSE_ENTERED, e -> {
			mouseIn = true;
			if (comp.getMainApp().isBeginner()) comp.getMainApp().getBeginnerInfo().showPopup(comp.getModel().componentType(), e.getScreenX(), e.getScreenY());
		});
		
		addEventHandler(MouseEvent.MOUSE_EXITED, e -> mouseIn = false);
		// init() runs last because it reads x, y, name, rawImage and imagePane, which are all set
		// above.
		init();

	}

	/**
	 * Constructs a view token for a double component
	 * @param sourceComp		The NVComponent
	 * @param image0			The first image
	 * @param image1			The second image
 	 * @param compName			The name to display
	 * @param x					The x value
	 * @param y					The y value
	 */
	public CompToken(NVComponent<?> sourceComp, Image image0, Image image1, String compName, Double x, Double y) {
		this(sourceComp, image0, image1, compName, x, y, null);
	}

	/**
	 * Constructs a view token with a double image
	 * @param sourceComp	The NVComponent
	 * @param image0		The first image
	 * @param image1		The second image
	 * @param compName		The name of the triggered component
	 * @param x				The x value
	 * @param y				The y value
	 * @param id			The phantom id, or null if the token is not a phantom
	 */
	public CompToken(NVComponent<?> sourceComp, Image image0, Image image1, String compName, Double x, Double y,
			String id) {
		// This constructor does not call init(). The subclass must first set imagePane, image0 and
		// image1 and then call init() itself, as DualCompToken does.
		comp = sourceComp;

		rawImage = new Image[]{image0, image1};
		name = new Label(compName);
		colorName(sourceComp.getModel().isCodeOK());
		phantom = (id != null);
		phantomId.set(id);
		this.x = x;
		this.y = y;

		isDouble = true;

	}
	
	/** Initializes the token */
	protected void init() {
		setLayoutX(x);
		setLayoutY(y);

		setStyle("-fx-background-color: transparent");

		name.graphicProperty().setValue(imagePane);
		name.setContentDisplay(ContentDisplay.TOP);


		showLabel = new Label();
		showLabel.getStyleClass().add("mainlabel-flowshow");
		showLabel.setAlignment(Pos.CENTER_RIGHT);
		flowLabel = new Label();
		flowLabel.getStyleClass().add("mainlabel-flowshow");

		showMode.addListener((obs, ov, nv) -> setShowMode(nv));
		


		// An unattached Text node is used only to measure the width and height of the name.
		Text t = new Text(name.getText());

		// width is maximum of name width and image width
		double w = Math.max(t.getLayoutBounds().getWidth(), rawImage[0].getWidth());
		// For a double token both image heights are included; for example a 14 px name with two 47
		// px images gives h = 108 and centerY = 54.
		double h = t.getLayoutBounds().getHeight() + rawImage[0].getHeight() + (isDouble ? rawImage[1].getHeight() : 0);
		
		centerX = (w/2);
		centerY = (h/2);

		widthProperty().addListener((obs, ow, nw) -> {
			// Widths below 20 are ignored, so centerX and the position are left unchanged for
			// them.
			if (nw.doubleValue() < 20) return;
			// centerX follows half of the width change; for example a width going from 60 to 80
			// moves centerX by 10.
			centerX += (nw.doubleValue() - ow.doubleValue())/2;
			
			// Changes the x location if larger than some constant
			if (ow.doubleValue() > 8) {
				setLayoutX(getLayoutX() - (nw.doubleValue() - ow.doubleValue())/2);
			}
		});

		heightProperty().addListener((obs, ow, nw) -> {
			comp.fixImage();
		});
		
		
		// setSweetSpot() needs image0 and rawImage[0] to be set already.
		setSweetSpot(); 
		
		bpane = new BorderPane();
		bpane.setCenter(name);
		
		getChildren().addAll(bpane);
		Tooltip.install(this, tooltip);
		
		if (phantom) {
			initPhantom();
		} else {
			namePane = new BorderPane();
			nameField = new TextField();
			nameField.fontProperty().set(new Font(10));
			nameField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(nameField, namePane));
			nameField.setPrefWidth(getWidth());
			nameField.setPrefHeight(9);
			nameField.setOnAction(e -> exitNewName());
			// When the field loses focus the edit is reverted, unless a name was just committed.
			// While an error is being reported the listener does nothing, so focus can move to the
			// error report without cancelling the edit.
			nameField.focusedProperty().addListener((ovr, oldval, newval) -> {
				if (errorReporting) return;
				if (!newval) {
					if (!nameChanged) quitNewName();
					nameChanged = false;
					// Deferred so the canvas requests focus only after the current focus change
					// has finished.
					Platform.runLater(() -> comp.getCanvas().requestFocus());
				}
			});

			nameField.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
				if (e.getCode() == KeyCode.ESCAPE) quitNewName();
				Text text = new Text();
				text.setText(nameField.getText());
				// The field is widened to fit its text plus 5 px, but is never narrower than the
				// token.
				nameField.setMinWidth(Math.max(getWidth(), text.getBoundsInParent().getWidth() + 5));
			});
			namePane.setBottom(nameField);
		}
	}
	
	@Override
	public void relocate(double x, double y) {
		super.relocate(x, y);
		this.x = x;
		this.y = y;
	}
	
	/** Binds the name to the model and styles the token as a phantom*/
	public void initPhantom() {
		name.textProperty().bind(comp.getModel().nameProperty());
		name.getStyleClass().remove("mainlabel");
		name.getStyleClass().add("phantom");
		imagePane.setStyle("-fx-opacity: 0.75;");
	}
	


	public StringProperty toolTipTextProperty() { return tooltip.textProperty(); }
	/** Empty for overriding*/
	public void reInit() {}

	/** Returns the status of the flow model*/
	public ObjectBinding<NMFlow.Status> getStatus() {
		return ((NVFlow) comp).getModel().getStatus();
	}

	public void removeToolTip() { Tooltip.uninstall(this, tooltip); }
	public DoubleProperty sweetYBiasProperty() { return sweetYBias; }
	/**
	 * All sweet spots are bindings on layoutX and width, so they follow the token as it moves. For
	 * example layoutX 100, width 80 and an image width of 64 give center 140, right 140+32-47 =
	 * 125, left 140-32+48 = 156 and flow 132.
	 */
	private void setSweetSpot() {
		imageWidthProperty.set(rawImage[0].getWidth());
		// Keeps imageWidthProperty in step when the image is replaced, so the left and right sweet
		// spots stay correct.
		image0.imageProperty().addListener((Observable obs) -> {
			imageWidthProperty.set(image0.getImage().getWidth());
		});
		
		sweetCenter = layoutXProperty().add(widthProperty().divide(2));
		sweetRight = layoutXProperty().add(widthProperty().divide(2));
		sweetRight = sweetRight.add(imageWidthProperty.divide(2)).subtract(47);
		
		sweetLeft = layoutXProperty().add(widthProperty().divide(2));
		sweetLeft = sweetLeft.subtract(imageWidthProperty.divide(2)).add(48);
		
		sweetFlow = layoutXProperty().add(widthProperty().divide(2));
		sweetFlow = sweetFlow.subtract(8);

		// The array order is left, right, center, flow; getSweetX() returns it in this order.
		sweetXProperty = new NumberBinding[] {sweetLeft, sweetRight, sweetCenter, sweetFlow};
		// Y is the top of the token plus half the first image's height, plus an adjustable bias.
		sweetYProperty = layoutYProperty().add(rawImage[0].heightProperty().divide(2)).add(sweetYBias);
	}

	/**
	 * Swaps one style class for the other so that only one of the two is applied by this method.
	 */
	public void colorName(Boolean ok) {
		if (ok) {
			name.getStyleClass().remove("mainlabelbadcode");
			name.getStyleClass().add("mainlabel");
		} else {
			name.getStyleClass().remove("mainlabel");
			name.getStyleClass().add("mainlabelbadcode");
		}
	}


	@Override
	public StringProperty nameProperty() { 
		return name.textProperty(); 
	}
	
	@Override
	public ObjectProperty<Image> imageProperty() {
		return image0.imageProperty();
	}
	
	@Override
	public NumberBinding[] getSweetX() { return sweetXProperty; }
	
	@Override
	public NumberBinding getSweetY() { return sweetYProperty; }

	@Override
	public void unInstallToolTip() { Tooltip.uninstall(this, tooltip); }

	/** Deals with ending new name editing for user*/
	protected void exitNewName() {
		String name = nameField.getText();
				
		String expl = null, header = null;

		boolean ret;
		
		// An illegal name is reported without touching the model.
		if (!DocRegistry.isLegal(name)) {
			ret = true;
			header = "Illegal Name";
			expl = String.format(
					"\"%s\" is not permitted as a variable name. Please choose another name.",
					name);
		} else {
			// The name is tried on the component to count it; code that uses names must not follow
			// the try, so changes are off meanwhile, as while the pane's name field is edited.
			comp.getMainApp().setChangesDisabled(true);
			((NMComponent<?>) comp.getModel()).noReg = true;
			nameProperty().set(nameField.getText());
			ret = comp.getMainApp().isNameDuplicatedInCurrent(name, true);
			nameProperty().set(hold);
			((NMComponent<?>) comp.getModel()).noReg = false;
			comp.getMainApp().setChangesDisabled(false);
			
			if (ret) {
				header = "Name In Use";
				expl = String.format(
						"\"%s\" is already being used by another component, parameter or "
						+ "CodeChip method. Please choose another name.",
						name);
			}
		}
		if (ret) {
			// errorReporting stops the focus listener from quitting the edit. newname() clears it
			// again when the edit is reopened on the next pulse.
			errorReporting = true;
			nameChanged = false;
			nameField.setText(hold);
			nameField.selectAll();
			comp.getMainApp().getRuntime().getErrorReporter().reportError(expl, header);
			Platform.runLater(() -> {
				nameField.requestFocus();
				newname();
			});
			return;
		} 
		
		nameProperty().set(nameField.getText());
		// renameState receives the old name followed by the new name.
		comp.getMainApp().renameState(hold, nameField.getText());
		if (comp.getModel() instanceof IOComponent) {
			String caption = ((IOComponent<?>) comp.getModel()).getCaption();
			// An IO component with a null or empty caption takes the new name as its caption.
			if (caption == null || caption.isEmpty()) {
				((IOComponent<?>) comp.getModel()).setCaption(nameProperty().get());
			}
		}
		// This tells the focus listener not to revert the name when focus is lost after the name
		// pane is removed.
		nameChanged = true;
		getChildren().remove(namePane);
		comp.getMainApp().touchAll();
		nameChanging = false;
	}

	/** Quits new name editing*/
	public void quitNewName() {
		// A bound property cannot be set, so the binding is removed first.
		nameProperty().unbind();
		nameProperty().set(hold);
		getChildren().remove(namePane);
		nameChanging = false;
	}

	/** Establishes the name pane for the token*/
	public void newname() {
		errorReporting = false;

		// A phantom token has no name field, because init() skips building it for phantoms.
		if (isPhantom()) return;
		nameChanging = true;

		if (!getChildren().contains(namePane)) {
			getChildren().add(namePane);
		}
		// hold keeps the current name so a cancelled or rejected edit can restore it.
		hold = nameProperty().get();
		nameField.setText(hold);
		nameField.selectAll();
		Text text = new Text();
		text.setText(nameField.getText());
		nameField.setMinWidth(Math.max(getWidth(), text.getBoundsInParent().getWidth() + 5));
		
		nameField.requestFocus();
	}

	@Override
	public boolean isNameChanging() {
		return nameChanging;
	}
	
	/**
	 * showPad is 11 while a value row is shown and 0 when it is hidden.
	 */
	private void setShowMode(boolean nv) {
		if (!nv) {
			bpane.setBottom(null);
			showPad = 0;
			return;
		}
		// A state that is not a store type shows the flow label to the left of the value label.
		if (comp instanceof NVState && !((NVState) comp).getModel().isStoreType()) {
			HBox hb = new HBox(25);
			hb.setAlignment(Pos.CENTER_RIGHT);
			hb.getChildren().addAll(flowLabel, showLabel);
			bpane.setBottom(hb);
			showPad = 11;
			return;
		}
		
		bpane.setBottom(showLabel);
		showPad = 11;
	}
	
	public BooleanProperty showModeProperty() { return showMode; }
	public StringProperty showProperty() { return showLabel.textProperty(); }
	public StringProperty flowProperty() { return flowLabel.textProperty(); }

}
