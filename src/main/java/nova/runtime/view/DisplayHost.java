/*
 * Wraps one plugin panel in a white, padded box on the canvas that the user can drag, resize from
 * its right and bottom edges, and select by clicking. add() installs the panel's node, restores
 * its saved position, size, properties and table column widths from the project layout, then binds
 * the layout to the host so later moves and resizes are written back. Mouse handlers share state:
 * moved() picks an edge zone, pressed() records the grab point, drag() moves or resizes, and
 * clicked() toggles selection unless a drag just happened. initMSP() reconciles multi-pane entries
 * with the project's stored entries.
 */
package nova.runtime.view;

import MIRITO.comp.plugin.jfx.TablePanel1;
import MIRITO.comp.plugin.jfx.util.FixedSize;
import MIRITO.comp.util.PluginPanel;
import MIRITO.display.JNCanvasPanel;
import MIRITO.display.jfx.MultiEntry;
import MIRITO.display.jfx.MultiPane;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

import nova.model.components.IOComponent;
import nova.model.components.Nameable;
import nova.project.NMLayout;
import nova.project.NMProject;
import nova.runtime.NRTCanvas;
import nova.util.MultiDisplayable;
import nova.util.NMMEntry;

/**
 *	DisplayHost objects are containers for plugin panels on the canvas that can be moved, resized and selected.
 *
 */
@SuppressWarnings("all")
public class DisplayHost extends AnchorPane {

	/**
	 * selected mirrors canvas registration; dragged suppresses the click that ends a drag; sized
	 * marks that a resize happened since the last press.
	 */
	private boolean selected, dragged, sized, sizable, horizSizeOnly;
	/**
	 * Grab point inside the host, taken on press and used as the reference for drag deltas.
	 */
	private double xOffset, yOffset;
	/**
	 * Edge zone under the cursor, set by moved() and read by drag() to choose between resizing and
	 * moving.
	 */
	private MPos mouseStat;
	private Pane guest;
	private NRTCanvas canvas;
	private Rectangle rect;
	/**
	 * True when the layout had no saved X position (the -1 value) when the panel was added.
	 */
	private boolean nubie;

	/** Creates a DisplayHost */
	public DisplayHost(NRTCanvas canvas) {
		selected = false;
		dragged = false;
		sized = false;
		sizable = true;
		horizSizeOnly = false;
		mouseStat = MPos.X;
		this.canvas = canvas;

		// The clip follows the host's size so guest content outside the host's bounds is not
		// drawn.
		rect = new Rectangle();
		rect.widthProperty().bind(widthProperty());
		rect.heightProperty().bind(heightProperty());
		setClip(rect);
		init();
	}

	private void init() {
		// This 5-pixel padding matches the 5.0 anchors set on the guest in add().
		setPadding(new Insets(5, 5, 5, 5));
		setStyle("-fx-background-color: white;");

		setOnMouseExited(e -> exited(e));
		setOnMouseMoved(e -> moved(e));
		setOnMousePressed(e -> pressed(e));
		setOnMouseReleased(e -> released(e));
		setOnMouseClicked(e -> clicked(e));
		setOnMouseDragged(e -> drag(e));
	}


	public void add(JNCanvasPanel plugPane) {
		plugPane.setHost(this);
		guest = plugPane.getNode();
		AnchorPane.setTopAnchor(guest, 5.0);
		AnchorPane.setLeftAnchor(guest, 5.0);
		AnchorPane.setBottomAnchor(guest, 5.0);
		AnchorPane.setRightAnchor(guest, 5.0);
		getChildren().add(guest);

		sizable = (plugPane instanceof FixedSize) ? ((FixedSize)plugPane).isHorizontalResizable() : true;
		horizSizeOnly = (plugPane instanceof FixedSize) ? ((FixedSize)plugPane).isHorizontalResizable() : false;

		String myName = plugPane.getCompName();
		NMLayout myLayout = canvas.getApp().getProject().getLayout(myName);
		Nameable myComp = canvas.getApp().findComponent(myName);

		if (plugPane instanceof PluginPanel)
			((PluginPanel)plugPane).setComponent(myComp);

		HashMap props = myLayout.getProperties();
		if (props != null && props.size() != 0) { // represents data actually being saved. If the properties are non-empty, apply them.
			HashMap newProps = plugPane.setPProperties(props);
			myLayout.setProperties(newProps);
		} else { // non-existent, or empty -> update layout so it's present
			props = plugPane.getPProperties();
			if (props != null) {
				myLayout.setProperties(props);
			}
		}

		// Bound JavaFX properties cannot be set, so the layout is unbound before the saved values
		// are read and written, and bound again afterwards.
		myLayout.compXProperty().unbind();
		myLayout.compYProperty().unbind();
		myLayout.compWidthProperty().unbind();
		myLayout.compHeightProperty().unbind();

		if (plugPane.isFragile())
			guest.prefWidthProperty().unbind();
		if (plugPane.isFragile())
			guest.prefHeightProperty().unbind();


		// A coordinate of -1 means nothing is saved, so the host keeps its current position and
		// writes it into the layout instead.
		nubie = myLayout.getCompX().doubleValue() == -1;
		if (myLayout.getCompX().doubleValue() != -1)
			setLayoutX(myLayout.getCompX());
		else
			myLayout.setCompX(getLayoutX());
		if (myLayout.getCompY().doubleValue() != -1)
			setLayoutY(myLayout.getCompY());
		else
			myLayout.setCompY(getLayoutY());

		if (sizable) {
			if ((myLayout.getCompWidth().doubleValue() != -1))
				guest.setPrefWidth(Math.max(20, myLayout.getCompWidth().doubleValue() - 20));
			if (myLayout.getCompHeight().doubleValue() != -1)
				guest.setPrefHeight(Math.max(20, myLayout.getCompHeight().doubleValue() - 20));
		}

		setWidth(guest.getPrefWidth() + 20);
		setHeight(guest.getPrefHeight() + 20);
		// Pinning min and max to the preferred size stops the AnchorPane from stretching or
		// shrinking the guest.
		guest.setMinHeight(guest.getPrefHeight());
		guest.setMaxHeight(guest.getPrefHeight());
		guest.setMinWidth(guest.getPrefWidth());
		guest.setMaxWidth(guest.getPrefWidth());

		if (plugPane.isFragile() && guest.prefWidthProperty() != null)
			guest.prefWidthProperty().bind(widthProperty());
		if (plugPane.isFragile() && guest.prefHeightProperty() != null)
			guest.prefHeightProperty().bind(heightProperty());


		// From here on the layout follows the host's position and size, so each move or resize is
		// stored in the project.
		myLayout.compXProperty().bind(layoutXProperty());
		myLayout.compYProperty().bind(layoutYProperty());
		myLayout.compWidthProperty().bind(widthProperty());
		myLayout.compHeightProperty().bind(heightProperty());


		if (plugPane instanceof TablePanel1) {
			List<TableColumn<?, ?>> columns = (List) ((TablePanel1)plugPane).getColumns();
			ObservableList<DoubleProperty> colProps = myLayout.getColumns();

			// An empty list means no column widths were saved, so every width is taken from the
			// table.
			boolean reconstruct = (colProps.size() == 0);

			if (!reconstruct && colProps.size() < columns.size()) {
				// When fewer widths are saved than there are columns, the list is padded with
				// current widths; for example 2 saved and 4 columns adds 2 entries.
				for (int i = colProps.size(); i < columns.size(); i++) {
					colProps.add(new SimpleDoubleProperty(columns.get(i).getWidth()));
				}
			}

			Iterator<DoubleProperty> props1 = colProps.iterator();
			for (TableColumn<?, ?> tc : columns) {
				DoubleProperty dp;
				if (reconstruct) { // no column widths saved yet - take them from the table
					dp = new SimpleDoubleProperty(tc.getWidth());
					colProps.add(dp);
				} else if (props1.hasNext()) {
					dp = props1.next();
					dp.unbind();
					tc.setPrefWidth(dp.doubleValue());
				} else {
					dp = new SimpleDoubleProperty(tc.getWidth());
					colProps.add(dp);
				}
				// Binding each stored width to its column keeps later column resizes in the
				// layout.
				dp.bind(tc.widthProperty());
			}
		}
	}


	private void pressed(MouseEvent e) {
		xOffset = e.getX();
		yOffset = e.getY();
		// A press starts a new gesture, so any earlier resize flag is cleared.
		sized = false;
		e.consume();
	}


	private void released(MouseEvent e) {
		if (sized)
			canvas.reload();
		sized = false;
		e.consume();
	}


	private void drag(MouseEvent e) {
		dragged = true;
		switch(mouseStat) {
			case SE:
				// The host takes the mouse position as its new size and the guest 10 less;
				// dragging to x=200 gives a host 200 wide and a guest 190 wide.
				setWidth(e.getX());
				setHeight(e.getY());
				guest.setMinHeight(e.getY() - 10);
				guest.setMaxHeight(e.getY() - 10);
				guest.setMinWidth(e.getX() - 10);
				guest.setMaxWidth(e.getX() - 10);
				sized = true;
			break;
			case S:
				setHeight(e.getY());
				guest.setMinHeight(e.getY() - 10);
				guest.setMaxHeight(e.getY() - 10);
				sized = true;
			break;
			case E:
				setWidth(e.getX());
				guest.setMinWidth(e.getX() - 10);
				guest.setMaxWidth(e.getX() - 10);
				sized = true;
			break;
			default:
				if (selected) {
					// Each registered host moves by the same delta from the grab point, each
					// clamped to the canvas content area using this host's width and height.
					for (DisplayHost cmh : canvas.getRegisteredHosts()) {
						cmh.relocate(Math.min(canvas.getContentWidth() - getWidth(), Math.max(0, cmh.getLayoutX() + e.getX() - xOffset)), Math.min(canvas.getContentHeight() - getHeight(), Math.max(0, cmh.getLayoutY() + e.getY() - yOffset)));
					}
				} else {
					// The new position is limited to between 0 and the content size minus this
					// host's size, so the host cannot leave the canvas.
					relocate(Math.min(canvas.getContentWidth() - getWidth(), Math.max(0, getLayoutX() + e.getX() - xOffset)), Math.min(canvas.getContentHeight() - getHeight(), Math.max(0, getLayoutY() + e.getY() - yOffset)));
				}
			break;
		}
		e.consume();
	}


	private void clicked(MouseEvent e) {
		// Clicks whose target is the guest or one of its children do not change selection.
		if (!(e.getTarget() instanceof DisplayHost))
			return;
		if (dragged) {
			dragged = false;
			return;
		}
		// The new state is computed before clearSelection is called; without Shift, other hosts
		// are cleared first, and with Shift they stay selected.
		boolean selection = !selected;
		if (!e.isShiftDown())
			canvas.clearSelection();
		setSelected(selection);
	}


	private void exited(MouseEvent e) {
		setCursor(Cursor.DEFAULT);
	}


	private void moved(MouseEvent e) {
		if (!sizable)
			return;
		double x = e.getX();
		double y = e.getY();
		// The edge zones are 8 pixels wide; the corner test comes first, so both edges together
		// give SE.
		if (x > getWidth() - 8 && y > getHeight() - 8) {
			mouseStat = MPos.SE;
			setCursor(Cursor.SE_RESIZE);
		} else if (x > getWidth() - 8) {
			mouseStat = MPos.E;
			setCursor(Cursor.E_RESIZE);
		} else if (!horizSizeOnly && y > getHeight() - 8) {
			mouseStat = MPos.S;
			setCursor(Cursor.S_RESIZE);
		} else {
			mouseStat = MPos.X;
			setCursor(Cursor.DEFAULT);
		}
	}


	// ---------
	// Accessors
	// ---------

	/** Sets the selected state of this DisplayHost and registers it with the canvas accordingly */
	public void setSelected(boolean sel) {
		selected = sel;
		if (sel)
			canvas.registerHost(this);
		else
			canvas.unregisterHost(this);
		setStyle((sel) ? "-fx-background-color: darkgray;" : "-fx-background-color: white;");
	}

	/** Binds the entries of each multi pane to the matching entries in the project, adding missing and removing unflagged ones */
	public static void initMSP(Collection<? extends MultiPane<?>> mpanes, NRTCanvas canvas) {
		// Marks every stored entry unflagged, binds each pane entry to the stored entry with the
		// same id or creates one for it, then removes every stored entry still unflagged.
		NMProject proj = canvas.getApp().getProject();
		for (MultiPane<?> mp : mpanes) {
			MultiDisplayable md = proj.findMulti(mp.getWrapper(), mp.getMyId(), IOComponent.multiToComp.get(mp.getClass()));
			// Panes with no matching multi in the project are skipped.
			if (md == null)
				continue;

			ObservableList<NMMEntry> mentries = (ObservableList<NMMEntry>) md.getMEntries();
			ObservableList<? extends MultiEntry> pentries = mp.getMEntries();

			for (NMMEntry e : mentries)
				e.setFlag(false);

			nextEntry:
			for (MultiEntry me : pentries) {
				String id = me.getId();

				for (NMMEntry e : mentries) {
					if (e.getIdent().equals(id)) {
						e.bindWith(me);
						// A match skips the creation step below for this pane entry.
						continue nextEntry;
					}
				}

				NMMEntry e = md.newNMMEntry(id, me);
				mentries.add(e);
				e.bindWith(me);
			}
			Iterator<NMMEntry> iterator = mentries.iterator();
			while (iterator.hasNext()) {
				NMMEntry e = iterator.next();
				if (!e.getFlag())
					iterator.remove();
			}
		}
	}

	/** Whether this host had no saved position when its panel was added */
	public boolean isNubie() {
		return nubie;
	}

	/** Preferred width of the hosted pane plus padding */
	public double getDisplayWidth() {
		// The padding added here is 10, while add() sizes the host as the guest's preferred size
		// plus 20.
		return guest.getPrefWidth() + 10.0;
	}

	/** Preferred height of the hosted pane plus padding */
	public double getDisplayHeight() {
		return guest.getPrefHeight() + 10.0;
	}

	/**
	 * moved() only assigns SE, E, S and X; X means the cursor is not on a resize edge, so dragging
	 * moves the host.
	 */
	public enum MPos {SE, E, S, NW, W, N, X}
}
