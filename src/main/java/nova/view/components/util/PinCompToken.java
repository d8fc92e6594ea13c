/*
 * Draws a pinned component as an image with a column of input pins on the left and output pins on
 * the right, each pin tracked by name. The image's y position plus an offset drives where the pins
 * sit. A pin's tooltip shows its name, clicking an output pin reports it as a value source, and an
 * optional drag-and-drop handler passes dropped text to the model. buildPins can be called again
 * to replace every pin when the model's pin lists change.
 */
package nova.view.components.util;

import java.util.HashMap;
import java.util.List;

import javafx.beans.binding.NumberBinding;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import nova.model.components.NMPinComponent;
import nova.view.components.NVComponent;

public class PinCompToken extends PinCompTokenBase {

	/**
	 * Row 0 is the color pair that setPinColors replaces. init points pinColors at this static
	 * array, so that replacement is seen by every instance.
	 */
	public static final Color[][] PinColors = new Color[][] { { Color.DARKBLUE, Color.BLUE },
			{ Color.DARKGRAY.darker(), Color.DARKGRAY.darker() } };

	/**
	 * The top of the pin column. It follows the image's y position plus TOPOFFST.
	 */
	private NumberBinding basey;

	private String dropCol = "#ffaaff";

	private Pane pinPane;
	private NVComponent<?> pinComp;
	private NMPinComponent<?> model;

	public PinCompToken(NVComponent<?> comp, Image image, String tip, Double x, Double y) {
		this(comp, image, tip, x, y, false);
	}

	/**
	 * Drop handling is attached only when dragDrop is true.
	 */
	public PinCompToken(NVComponent<?> comp, Image image, String tip, Double x, Double y, boolean dragDrop) {
		super(comp, image, tip, x, y);
		if (dragDrop) {
			initDragDrop();
		}
	}

	@Override
	protected void init() {
		super.init();
		pinColors = PinColors;
		this.pinComp = comp;
		this.basey = ((ImageView)imagePane).yProperty().add(TOPOFFST);
		sweets = new HashMap<>();
		// The token-wide tooltip is removed because each input pin gets its own tooltip showing
		// its name.
		Tooltip.uninstall(this, tooltip);
		nameToNode = new HashMap<>();
		nodeToPinPoint = new HashMap<>();
		pinPane = new Pane();
		getChildren().add(pinPane);

		this.model = (NMPinComponent<?>) comp.getModel();
		buildPins();
	}

	@Override
	public void setPinColors(Color[] pinColor) {
		pinColors[0] = pinColor;
	}

	private void initDragDrop() {
		setOnDragOver(e -> {
			// Only drags from another source that carry a string are accepted.
			if (e.getGestureSource() != this && e.getDragboard().hasString()) {
				e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
			}
			e.consume();
		});
		setOnDragEntered(e -> {
			if (e.getGestureSource() != this && e.getDragboard().hasString()) {
				setStyle(String.format("-fx-background-color: %s;", dropCol));
			}
			e.consume();
		});
		setOnDragExited(e -> {
			setStyle("-fx-background-color: transparent");
			e.consume();
		});
		setOnDragDropped(e -> {
			Dragboard db = e.getDragboard();
			boolean success = false;
			if (db.hasString()) {
				// The first six characters of the dragged string are dropped, so the string must
				// be at least six characters long. The drop succeeds only if the model accepts the
				// remaining name.
				String name = db.getString().substring(6);
				success = model.processDrop(name);
			}
			e.setDropCompleted(success);
			e.consume();
		});
	}

	@Override
	protected void buildPins() {
		// Old pin nodes are removed from the pane before the maps are cleared, so a rebuild does
		// not leave stale pins behind.
		for (Node pent : nameToNode.values()) {
			pinPane.getChildren().remove(pent);
		}
		nameToNode.clear();
		nodeToPinPoint.clear();

		List<String> inputNames = model.getInPins();
		List<String> outputNames = model.getOutPins();
		// The first pin needs 16 pixels and each further pin needs 8, counting the longer of the
		// two columns. For example, 5 pins give 16 + 32 = 48. The height never goes below IMAGEHT.
		double maxHeight = Math.max(16 + 8 * (Math.max(inputNames.size(), outputNames.size()) - 1), IMAGEHT);
		if (maxHeight > IMAGEHT) {
			((ImageView)imagePane).setFitHeight(maxHeight);
		} else {
			((ImageView)imagePane).setFitHeight(IMAGEHT);
		}

		Node pin;
		// The 8-pixel step here matches the spacing used in the height formula.
		int yshift = 0;
		for (String inpin : inputNames) {
			Tooltip.install(pin = createPin(INBASEX, basey.add(yshift)), new Tooltip(inpin));
			pinPane.getChildren().add(pin);
			yshift += 8;
			nameToNode.put(inpin, pin);
			// Input pins use no x offset for their connector anchors. Output pins use
			// XSWEETOFFSET.
			NumberBinding[] sw = computeSweets(pin, 0.0);
			sweets.put(inpin, sw);
		}
		// output pins react to clicks as value sources
		yshift = 0;
		// yshift is reset, so output pin i lines up with input pin i.
		for (String outpin : outputNames) {
			pin = createPin(OUTBASEX, basey.add(yshift));
			pin.setOnMouseClicked((evt) -> {
				// The PinPoint is looked up by the clicked node, and a node with no entry passes
				// null.
				PinPoint pp = nodeToPinPoint.get((Node) evt.getSource());
				pinComp.clickValueSource(evt, pp);
				evt.consume();
			});
			pinPane.getChildren().add(pin);
			yshift += 8;
			nameToNode.put(outpin, pin);
			NumberBinding[] sw = computeSweets(pin, XSWEETOFFSET);
			sweets.put(outpin, sw);
		}
	}

	/**
	 * The new color is used from the next drag-enter onward.
	 */
	public void setDropCol(String dropCol) {
		this.dropCol = dropCol;
	}
}
