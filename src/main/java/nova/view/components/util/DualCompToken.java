package nova.view.components.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import nova.model.components.NMDualPinComponent;
import nova.view.components.NVComponent;

/**
 * A token with a top and a bottom image, each with its own input and output pins.
 */
public class DualCompToken extends PinCompTokenBase {
	/** The tag for dropping*/
	public final static String TOPDROP = "top", BOTDROP = "bot";
	/** The pin colors*/
	public final static Color[][] PinColors = { {Color.DARKMAGENTA, Color.MAGENTA }, {Color.DARKGREEN, Color.GREEN },
			{Color.DARKGRAY.darker(), Color.DARKGRAY.darker() } };

	/** The top image*/
	@FXML
	ImageView topImage;
	/** The bottom image*/
	@FXML
	ImageView botImage;

	/** The main pane*/
	@FXML
	VBox mainPane;

	/** The x offset of the output pins*/
	protected static final double BOTSTART = 48;
	/** The pin pane for the pin labels*/
	private AnchorPane pinPane;
	/** The double property for where pins start*/
	private DoubleProperty basey;
	/** The NVComponent*/
	private NVComponent<?> pinComp;
	/** The model for the dual component*/
	private NMDualPinComponent<?> model;
	/** The node names*/
	private ArrayList<String>[] nodeNames = new ArrayList[] {new ArrayList<String>(), new ArrayList<String>()};
	/** The colors of the background when dropping over boxes*/
	private String topCol = "#ffaaff", botCol = "lightgreen";
	
	/**
	 * Constructs a DualCompToken
	 * @param comp		The NVComponent
	 * @param image0	The first Image
	 * @param image1	The second Image
	 * @param name		The name of the token
	 * @param x			The x location for the Token
	 * @param y			The y location of the Token
	 * @param canDrop	The boolean for whether the Token will accept drop
	 */
	public DualCompToken(NVComponent<?> comp, Image image0, Image image1, String name, Double x, Double y,
			boolean canDrop) {
		// The super constructor does not call init(), so the FXML pane can set imagePane and the
		// image views before init() reads them.
		super(comp, image0, image1, name, x, y);
		// the pane layout is loaded from FXML
		createPane(image0, image1);
		// pinPane must exist before init(), which adds it to the children.
		pinPane = new AnchorPane();
		if (canDrop)
			initDragDrop();

		addEventHandler(MouseEvent.MOUSE_ENTERED, e -> {
			mouseIn = true;
			if (comp.getMainApp().isBeginner())
				comp.getMainApp().getBeginnerInfo().showPopup(comp.getModel().componentType(), e.getScreenX(), e.getScreenY());
			});
		addEventHandler(MouseEvent.MOUSE_EXITED, e -> mouseIn = false);
		init();

	}

	/** Initializes the Token*/
	protected void init() {
		super.init();
		pinColors = PinColors;
		pinComp = comp;
		// Pins start 3 px below the top of the pin pane.
		basey = new SimpleDoubleProperty(TOPOFFST);

		sweets = new HashMap<>();
		// The token-wide tooltip is removed; each pin gets its own tooltip instead.
		Tooltip.uninstall(this, tooltip);

		nameToNode = new HashMap<>();
		nodeToPinPoint = new HashMap<>();
		getChildren().add(pinPane);
		model = (NMDualPinComponent<?>) comp.getModel();
		buildPins();
	}

	/**
	 * Removes the old pin nodes and mappings so that the pins can be rebuilt from the model.
	 */
	protected void buildPins() {
		for (Node node : nameToNode.values())
			pinPane.getChildren().remove(node);
		nameToNode.clear();
		nodeToPinPoint.clear();
		ObservableList<String> top = model.getInPins(0), topOut = model.getOutPins(0);
		ObservableList<String> bot = model.getInPins(1), botOut = model.getOutPins(1);

		Double imHt = buildPins(top, topOut, image0, 0, 0);
		// The bottom pins start one pixel past the top image height; a 47 px top image puts them
		// at offset 48, plus the basey of 3.
		buildPins(bot, botOut, image1, imHt.intValue() + 1, 1);
	}

	private Double buildPins(List<String> ins, List<String> outs, ImageView image, int m, int n) {
		// The image grows 8 px per pin on its taller side, with a minimum of 47. For example 5
		// pins give 16+32 = 48, while 4 pins or none give 47.
		double imHt = Math.max(16 + (Math.max(ins.size(), outs.size()) - 1) * 8, IMAGEHT);
		image.setFitHeight(imHt);
		int start = m;
		Node node;
		for (String in : ins) {
			nodeNames[n].add(in);
			
			// Input pins sit at x -9 and outputs at BOTSTART, spaced 8 px apart vertically.
			node = createPin(INBASEX, basey.add(start), n);

			Tooltip.install(node, new Tooltip(in));
			pinPane.getChildren().add(node);
			start += 8;

			// map pin name to its node
			nameToNode.put(in, node);

			// record the pin's sweet spots for snapping
			NumberBinding[] sweet1D = computeSweets(node, 0.0);
			sweets.put(in, sweet1D);
		}
		
		start = m;
		for (String out : outs) {
			nodeNames[n].add(out);

			node = createPin(BOTSTART, basey.add(start), n);

			Tooltip.install(node, new Tooltip(out));
			node.setOnMouseClicked(e -> {
				// Get pinpoint related to clicked pins
				PinPoint pin = nodeToPinPoint.get((Node) e.getSource());
				pinComp.clickValueSource(e, pin);
				e.consume();
			});
			
			pinPane.getChildren().add(node);
			start += 8;

			nameToNode.put(out, node);

			NumberBinding[] sweet2D = computeSweets(node, XSWEETOFFSET);
			sweets.put(out, sweet2D);
		}
		return imHt;
	}

	/** Deals with dropping for Token*/
	private void initDragDrop() {
		pinPane.setOnDragOver(event -> {

			if (event.getGestureSource() != this && event.getDragboard().hasString()) {
				event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
				// A drag over the top image's fit height highlights the top half; anything below
				// highlights the bottom half.
				if (event.getY() <= image0.getFitHeight()) {
					setStyle(String.format("-fx-background-color: %s;", topCol));
				} else {
					setStyle(String.format("-fx-background-color: %s;", botCol));
				}
			}
			event.consume();
		});

		pinPane.setOnDragEntered(event -> {

			if (event.getGestureSource() != this && event.getDragboard().hasString()) {

				if (event.getY() <= image0.getFitHeight()) {
					setStyle(String.format("-fx-background-color: %s;", topCol));
				} else {
					setStyle(String.format("-fx-background-color: %s;", botCol));
				}
			}
			event.consume();
		});

		pinPane.setOnDragExited(event -> {
			// switch back to original background
			this.setStyle("-fx-background-color: transparent");
			event.consume();
		});

		pinPane.setOnDragDropped(event -> {
			Dragboard db = event.getDragboard();
			boolean success = false;
			if (db.hasString()) {
				boolean isTop = event.getY() <= image0.getFitHeight();
				// the first 6 characters of the dragged string are dropped
				String data = String.format("%s$$%s", isTop ? TOPDROP : BOTDROP, db.getString().substring(6));
				success = model.processDrop(data);
			}
			/* let the source know whether the dropString has been handled */
			event.setDropCompleted(success);

			event.consume();
		});

	}

	/** Creates the pane for token*/
	private void createPane(Image im0, Image im1) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(this.getClass().getResource("bigsim.fxml"));
			loader.setController(this);
			loader.load();
		} catch (IOException e1) {
			// If loading fails, the image fields and imagePane are left unset.
			e1.printStackTrace();
			return;
		}

		imagePane = mainPane;
		image0 = topImage;
		image1 = botImage;
		// The ratio is not preserved so that the fit height set by buildPins stretches each image
		// to its pin count.
		image0.setPreserveRatio(false);
		image1.setPreserveRatio(false);
		topImage.setImage(im0);
		botImage.setImage(im1);
	}

	public void swapImages(Image[] ims) {
		topImage.setImage(ims[0]);
		botImage.setImage(ims[1]);
	}

	/** Sets the drop colors*/
	public void setDropCols(String topCol, String botCol) {
		this.topCol = topCol;
		this.botCol = botCol;
	}

}
