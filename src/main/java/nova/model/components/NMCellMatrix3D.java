package nova.model.components;

import common.Capturing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.stage.Stage;
import javafx.util.Pair;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.view.components.NVCellMatrix3D;

/** An NM representation of a cell matrix.  A CellMatrix3D is essentially a convenience
 * creator that makes a 3D matrix of cells from a defining capsule. It has multiple {@link NMRaster3D}
 * view outputs defined by a List; it has no other graphical representation
 *
 */
@XmlRootElement
public class NMCellMatrix3D extends NMPinComponent<NVCellMatrix3D> implements  NMSimulator {
	/**
	 * Same model as NMCellMatrix, with an added plane count and no orientation. Sizes are held as
	 * JavaFX properties so views can bind to them.
	 */
	private BooleanProperty inclDisplay;
	private ObservableList<NMRaster3D> rasters;
	private ObjectProperty<CellContainer.CellMode> mode;
	private SimpleIntegerProperty rows;
	private SimpleIntegerProperty cols;
	private SimpleIntegerProperty planes;
	//  container so this representation can be contained like other components
	private NMComponent<?> container = null;
	// ==================== constructors ========================
	public NMCellMatrix3D () {
		componentType = NMComponent.ComponentType.CELLMATRIX3D;		
		init(5,5,5,CellContainer.CellMode.CARTESIAN,true,new NMRaster3D(this));
	}

	/**
	 * Every field is rebuilt here, so calling init again throws away the existing rasters and
	 * property objects, and old bindings are lost. A null raster leaves the list empty.
	 */
	public void init(Integer r, Integer c, Integer p, CellContainer.CellMode m, Boolean d, NMRaster3D g) {
		super.init(null, new ArrayList<NMPinInput>());
		rows = new SimpleIntegerProperty(r);
		cols = new SimpleIntegerProperty(c);
		planes = new SimpleIntegerProperty(p);
		mode = new SimpleObjectProperty<>(m);
		inclDisplay = new SimpleBooleanProperty(d);
		rasters = FXCollections.observableArrayList();
		if (g != null) {
			// The back-reference is set before the raster is added, so the raster's source is this
			// matrix.
			g.setSource(this);
			rasters.add(g);
		}
	}
	
	// ==================== rows property ======================
	@XmlAttribute
	public Integer getRows() {
		return rows.get();
	}
	
	public void setRows(Integer rows) {
		this.rows.set(rows);
	}
	
	public IntegerProperty rowsProperty() {
		return this.rows;
	}
	// ==================== cols property ======================
	@XmlAttribute
	public Integer getCols() {
		return cols.get();
	}
	
	public void setCols(Integer cols) {
		this.cols.set(cols);
	}
	
	public IntegerProperty colsProperty() {
		return this.cols;
	}
	// ==================== planes property ======================
	@XmlAttribute
	public Integer getPlanes() {
		return planes.get();
	}
	
	public void setPlanes(Integer planes) {
		this.planes.set(planes);
	}
	
	public IntegerProperty planesProperty() {
		return this.planes;
	}
	// ==================== mode property ======================
	@XmlAttribute(name="mode")
	public CellContainer.CellMode getMode() {
		return mode.get();
	}
	
	public void setMode(CellContainer.CellMode m) {
		this.mode.set(m);
	}
	
	public ObjectProperty<CellContainer.CellMode> modeProperty() {
		return this.mode;
	}
	
	// ==================== inclDisplay property ======================
	@XmlAttribute(name="inclDisplay")
	public Boolean isInclDisplay() {
		return inclDisplay.get();
	}
	
	public void setInclDisplay(Boolean inclDisplay) {
		this.inclDisplay.set(inclDisplay);
	}
	
	public BooleanProperty inclDisplayProperty() {
		return this.inclDisplay;
	}
	// ======================= raster list ========================
	@XmlElement(name="raster3d")
	public ObservableList<NMRaster3D> getRasters() {
		return rasters;
	}

	public void setRasters(ObservableList<NMRaster3D> rasters) {
		// The list is replaced, not copied, so listeners on the old list are no longer notified.
		this.rasters = rasters;
	}

	/** Return the raster at i, adding new rasters until the list is long enough */
	public NMRaster3D getRaster(int i) {
		// Pads the list so that any index at or above zero works. For example, with 2 rasters,
		// getRaster(4) adds 3 rasters and returns the fifth.
		while (rasters.size() <= i) {
			rasters.add(new NMRaster3D(this));
		}
		return rasters.get(i);
	}
	
	public void setRaster(int i, NMRaster3D raster) {
		// Does not grow the list, so the index must already exist. The raster's source is left as
		// it is.
		rasters.set(i, raster);
	}
	
	public void addRaster(NMRaster3D g) {
		rasters.add(g);
	}
	// ================== initialization ===========================
	/** Set up null references from xml file and initialize as headless */
	public void initializeHeadless(MainApp mainApp, NMCapsule capsule) {
		super.initialize(mainApp,capsule,null);
		// Rasters restored from XML come without a source, so each one is re-pointed at this
		// matrix.
		Iterator<NMRaster3D> gs = rasters.iterator();
		while (gs.hasNext()) {
			gs.next().setSource(this);
		}
	}
	/** Set up null references from xml file and initialize */
	@Override
	public void initialize(MainApp mainApp, NMCapsule capsule) {
		super.initialize(mainApp,capsule,NVCellMatrix3D.class);
		Iterator<NMRaster3D> gs = rasters.iterator();
		while (gs.hasNext()) {
			gs.next().setSource(this);
		}
	}
	
	/** Make a duplicate of this component and any children.
	 * 
	 * @param nmWrappers list of wrappers contained in the source 
	 * (sub-components of this NMPinComponent's source capsule)
	 * @return the duplicate 
	 */
	@Override
	public NMComponent<NVCellMatrix3D> duplicate(Collection<NMComponent<?>> nmWrappers, Map<NMComponent<?>,NMComponent<?>> altMap) {
		NMCellMatrix3D c = (NMCellMatrix3D) super.duplicate(nmWrappers,altMap);
		// Drops the raster created by the copy's constructor before the source rasters are
		// duplicated into it.
		c.rasters.clear();
		for (NMRaster3D raster : this.rasters) {
			NMRaster3D g = raster.duplicate(c, nmWrappers, altMap);
			// The dimensions and mode are copied only inside the loop, so a matrix with no rasters
			// keeps the 5x5x5 cartesian defaults. inclDisplay is not copied.
			c.setRows(this.getRows());
			c.setCols(this.getCols());
			c.setPlanes(this.getPlanes());
			c.setMode(this.getMode());
			c.rasters.add(g);
		}
		return c;
	}
	
	/** Handle dropping a capsule onto the cellmatrix
	 * 
	 * @param srcName name of the dropped capsule
	 * @return true if the capsule was accepted as the cell type
	 */
	@Override
	public boolean processDrop(String srcName) {
		NMCapsule src = mainApp.findCapsuleByName(srcName);
		// A capsule is accepted only if the owning capsule may depend on it. On rejection a
		// blocking error dialog is shown and nothing changes.
		if (capsule.okToDependOn(src)) {
			myWrappee.set(src);
			// The name is quoted because it is emitted unchanged as "base" in toNS.
			// An open pane binds the initializer; unbind first, otherwise setting it throws.
			initializer.unbind();
			initializer.set(String.format("\"%s\"",src.getModelName()));
			src.addWrapper(this);
			rebuildPins();
			this.mainApp.getCanvas().dropFlagProperty().set(true);
			return true;
		}
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Error");
		alert.setHeaderText("CellMatrix Error");
		alert.setContentText(String.format("%s cannot be a cell type", srcName));
		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		stage.setAlwaysOnTop(true);
		alert.showAndWait();

		return false;
	}
	
	@Override
	public void toNS(StringBuffer b, int indent,Capturing cap) {
		super.toNS(b, indent,cap);
		line(b,indent,"base: %s,",initializer.get());
		line(b,indent,"rows: %d,",rows.get());
		line(b,indent,"cols: %d,",cols.get());
		line(b,indent,"planes: %d,",planes.get());
		// Any mode other than CARTESIAN is written as "hexagonal". No orientation is emitted for
		// 3D.
		line(b,indent,"layout: \"%s\",",mode.get() == CellContainer.CellMode.CARTESIAN ? "cartesian" : "hexagonal");
		// only worry about inputs to raster if interactive
		if (inputs.size() > 0) {
			line(b,indent,"inputs: {");
			for (int i = 0; i < inputs.size(); i++) {
				boolean found = false;
				// An input that matches an interactive raster's out pin is routed to that raster's
				// colorIn. The first match wins.
				for (int j = 0; j < rasters.size(); j++) {
					if ((getRaster(j).isInteractive()) && 
						(inputs.get(i).getPin().equals(getRaster(j).getOutPin()))) {
						line(b,indent+INDENT,"%s: \"this.Super.%s.colorIn\",", inputs.get(i).getPin(), getRaster(j).getName());
						found = true;
						break;
					}
				}
				NMPinInput n;
				// An unmatched input is written only if it has a value or its name resolves to a
				// point. Otherwise it is omitted.
				if (!found && 
						(((n = inputs.get(i)).getValue() != null) 
						||
								(pointFromName(n.getValueName(), mainApp, capsule, true)!= null))) {
					line(b,indent+INDENT,"%s: \"this.Super.%s\",", n.getPin(), n.getValueName());
				}
			}
			
			line(b,indent,"},");
		}
		
	}
	/** Return the display associated with the wrapped instance or null if not used;
	 * for NMCellMatrix3D the rasters are returned by getDisplays **/
	@Override
	public NMHeadless getDisplay() {
		return null;
	}
	@Override
	public Collection<NMHeadless> getDisplays() {
		Collection<NMHeadless> c = new ArrayList<>();
		// With the display off, an empty collection is returned rather than null.
		if (isInclDisplay()) {
			for (NMRaster3D g : rasters) {
				c.add(g);
			}
		}
		return c;
	}
	// ========================= drag n drop containment ========================
	@XmlTransient
	@Override
	public NMComponent<?> getContainer() {
		return container;
	}

	public void setContainer(NMComponent<?> container) {
		this.container = container;
	}

	@Override
	public void getMultiGraphs(Collection<Pair<NMGraph, Object>> graphs) {
		getMultiObjects(graphs,NMGraph.class);
	}
	@Override
	public void getMultiSliders(Collection<Pair<NMSlider, Object>> sliders) {
		// Controls are gathered only when the wrapped cell type is a capsule.
		if (!(myWrappee.get() instanceof NMCapsule)) {
			return;
		}
		NMCapsule capsule = (NMCapsule) myWrappee.get();
		for (NMSlider p : capsule.getComp(NMSlider.class)) {
			sliders.add(new Pair<NMSlider,Object>(p,(Object) capsule));
		}
	}
	
	@Override
	public void getMultiSpinners(Collection<Pair<NMSpinner, Object>> spin) {
		if (!(myWrappee.get() instanceof NMCapsule)) {
			return;
		}
		NMCapsule capsule = (NMCapsule) myWrappee.get();
		for (NMSpinner p : capsule.getComp(NMSpinner.class)) {
			spin.add(new Pair<NMSpinner,Object>(p,(Object) capsule));
		}
	}
	
	@Override
	public void getMultiToggles(Collection<Pair<NMToggle, Object>> toggles) {
		if (!(myWrappee.get() instanceof NMCapsule)) {
			return;
		}
		NMCapsule capsule = (NMCapsule) myWrappee.get();
		for (NMToggle p : capsule.getComp(NMToggle.class)) {
			toggles.add(new Pair<NMToggle,Object>(p,(Object) capsule));
		}
	}
	
	// ====================== raster list ==============================
	public void setRasterSize(Integer sz) {
		// Grows by appending or shrinks by trimming from the end, so the surviving rasters keep
		// their indexes.
		if (sz > rasters.size()) {
			for (int i = rasters.size(); i < sz; i++) {
				rasters.add(new NMRaster3D(this));
			}
			return;
		}
		if (sz < rasters.size()) {
			for (int i = rasters.size() - 1; i >= sz; i--) {
				// Removal runs from the last index down, so the remaining indexes do not shift.
				rasters.remove(i);
			}
		}
	}
	
	public Object getIndex(NMRaster3D gv) {
		// Returns -1 for a raster that is not in this matrix. The value is boxed as an Object.
		return rasters.indexOf(gv);
	}
}
