package nova.model.components;

import common.Capturing;

import java.util.ArrayList;
import java.util.Collection;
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
import nova.view.components.NVCellMatrix;
import nova.view.components.NVComponent;

/** An NM representation of a cell matrix.  A CellMatrix is essentially a convenience
 * creator that makes a matrix of cells from a defining capsule. It has multiple {@link NMRaster}
 * view outputs defined by a List; it has no other graphical representation
 *
 */
@XmlRootElement
public class NMCellMatrix extends NMPinComponent<NVCellMatrix> 
	implements CellContainer, NMSimulator {
	// fullview is the roots group that contains the buttons on the grid pane and the cell
	@XmlTransient private NVComponent<?> fullView; 
	/**
	 * Row and column counts are held as JavaFX properties so that views can bind to them; the
	 * getters unbox them, so they are never null after init.
	 */
	private IntegerProperty rows;
	private IntegerProperty cols;
	private BooleanProperty inclDisplay;
	private ObjectProperty<CellMode> mode;
	private ObjectProperty<Orient> orient;
	private ObservableList<NMRaster> rasters;
	private NMComponent<?> container = null;
	// ==================== constructors ========================
	public NMCellMatrix () {
		componentType = NMComponent.ComponentType.CELLMATRIX;		
		init(5,5,CellMode.CARTESIAN,Orient.FLAT,true,new NMRaster(this));
	}

	/**
	 * Every field is rebuilt here, so calling init again throws away the existing rasters and
	 * property objects, and any listeners bound to the old properties stop getting updates. A null
	 * raster leaves the list empty.
	 */
	public void init(Integer r, Integer c, CellMode m, Orient o, Boolean d, NMRaster g) {
		super.init(null, new ArrayList<NMPinInput>());
		rows = new SimpleIntegerProperty(r);
		cols = new SimpleIntegerProperty(c);
		mode = new SimpleObjectProperty<>(m);
		orient = new SimpleObjectProperty<>(o);
		inclDisplay = new SimpleBooleanProperty(d);
		rasters = FXCollections.observableArrayList();
		if (g != null) {
			// The raster has to point back at this matrix before it is added, because the raster
			// reports this matrix as its source.
			g.setSource(this);
			rasters.add(g);
		}
	}
	
	// ==================== rows property ======================
	@Override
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
	@Override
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
	// ==================== layout property ======================
	@Override
	@XmlAttribute(name="mode")
	public CellMode getMode() {
		return mode.get();
	}
	
	public void setMode(CellMode m) {
		this.mode.set(m);
	}
	
	public ObjectProperty<CellMode> modeProperty() {
		return this.mode;
	}
	// ==================== orientation property ======================
	@Override
	@XmlAttribute(name="orient")
	public Orient getOrient() {
		return orient.get();
	}
	
	public void setOrient(Orient xy) {
		this.orient.set(xy);
	}
	
	public ObjectProperty<Orient> orientProperty() {
		return this.orient;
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
	@XmlElement(name="raster")
	public ObservableList<NMRaster> getRasters() {
		return rasters;
	}

	public void setRasters(ObservableList<NMRaster> rasters) {
		// The list is replaced, not copied, so any listener attached to the old list stops seeing
		// changes.
		this.rasters = rasters;
	}
	
	/** Return the raster at index, adding new rasters until the list is long enough */
	@Override
	public NMRaster getRaster(int index) {
		// Pads the list so that any index at or above zero works. For example, with 1 raster,
		// getRaster(3) adds 3 new rasters and returns the fourth. A negative index still fails in
		// get.
		while (rasters.size() <= index) {
			rasters.add(new NMRaster(this));
		}
		return rasters.get(index);
	}

	@Override
	public void setRaster(int index, NMRaster raster) {
		// Unlike getRaster, this does not grow the list, so the index must already exist. The
		// raster's source is not reset here.
		rasters.set(index, raster);
	}
	
	public void addRaster(NMRaster raster) {
		rasters.add(raster);
	}
	// ================== initialization ===========================
	/** Set up null references from xml file and initialize as headless */
	public void initializeHeadless(MainApp mainApp, NMCapsule parent) {
		// Rasters read back from XML have no source, so each one is re-pointed at this matrix
		// after the base initialization.
		super.initialize(mainApp,parent,null);
		for (NMRaster raster : rasters) {
			raster.setSource(this);
		}
	}
	
	/** Set up null references from xml file and initialize */
	@Override
	public void initialize(MainApp mainApp, NMCapsule parent) {
		super.initialize(mainApp,parent,NVCellMatrix.class);
		for (NMRaster raster : rasters) {
			raster.setSource(this);
		}
	}
	
	/** Make a duplicate of this component and any children.
	 * 
	 * @param nmWrappers list of wrappers contained in the source 
	 * (sub-components of this NMPinComponent's source capsule)
	 * @return the duplicate 
	 */
	@Override
	public NMComponent<NVCellMatrix> duplicate(Collection<NMComponent<?>> nmWrappers, Map<NMComponent<?>,NMComponent<?>> altMap) {
		NMCellMatrix c = (NMCellMatrix) super.duplicate(nmWrappers,altMap);
		// The copy made by super keeps the raster from its own constructor, so the list is cleared
		// before each source raster is duplicated into it.
		c.rasters.clear();
		for (NMRaster raster : this.rasters) {
			NMRaster r = raster.duplicate(c, nmWrappers, altMap);
			// The size, mode and orientation are copied inside the loop, so a matrix with no
			// rasters keeps the copy's defaults of 5x5 cartesian flat. inclDisplay is never copied
			// here.
			c.setRows(this.getRows());
			c.setCols(this.getCols());
			c.setMode(this.getMode());
			c.setOrient(this.getOrient());
			c.rasters.add(r);
		}
		return c;
	}
	
	/** Return a list of components or properties available for viewing.  This
	 * probably really only pertains to capsules; cell type intercepts the call
	 * here so can exit gracefully */
	@Override
	public ObservableList<String> getViewables() {
		// Until a capsule has been dropped there is no wrapped cell type, so an empty list is
		// returned instead of calling through null.
		if (myWrappee.get() == null) {
			return FXCollections.observableArrayList();
		}
		return myWrappee.get().getViewables();
	}
	
	/** Handle dropping a capsule onto the cellmatrix
	 * 
	 * @param srcName name of the dropped capsule
	 * @return true if the capsule was accepted as the cell type
	 */
	@Override
	public boolean processDrop(String srcName) {
		NMCapsule src = mainApp.findCapsuleByName(srcName);
		// The dropped capsule is accepted only if this matrix's capsule may depend on it. A
		// rejected drop changes nothing and shows a blocking error dialog.
		if (capsule.okToDependOn(src)) {
			myWrappee.set(src);
			// The model name is quoted because it is written verbatim as the "base" value in toNS.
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
		// Keeps the error dialog above other windows so it is not hidden behind the canvas.
		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		stage.setAlwaysOnTop(true);
		alert.showAndWait();

		return false;
	}
	
	@Override
	public void toNS(StringBuffer b, int indent, Capturing cap) {
		super.toNS(b, indent,cap);
		line(b,indent,"base: %s,",initializer.get());
		line(b,indent,"rows: %d,",rows.get());
		line(b,indent,"cols: %d,",cols.get());
		// Any mode other than CARTESIAN is written as "hexagonal". Orientation is emitted only for
		// HEX.
		line(b,indent,"layout: \"%s\",",mode.get() == CellMode.CARTESIAN ? "cartesian" : "hexagonal");
		if (mode.get() == CellMode.HEX) {
			line(b,indent,"orientation: \"%s\",", getOrient().toString());
		}
		// only worry about inputs to raster if interactive
		if (inputs.size() > 0) {
			line(b,indent,"inputs: {");
			for (int i = 0; i < inputs.size(); i++) {
				boolean found = false;
				// An input pin that matches an interactive raster's out pin is routed to that
				// raster's colorIn. The first match wins.
				for (int j = 0; j < rasters.size(); j++) {
					// Calling getRaster with j below size never grows the list here.
					if ((getRaster(j).isInteractive()) && 
						(inputs.get(i).getPin().equals(getRaster(j).getOutPin()))) {
						line(b,indent+INDENT,"%s: \"this.Super.%s.colorIn\",", inputs.get(i).getPin(), getRaster(j).getName());
						found = true;
						break;
					}
				}
				NMPinInput n;
				// An unmatched input is emitted only when it has a value or its value name
				// resolves to a point. Otherwise it is left out of the output entirely.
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
	 * for NMCellMatrix the rasters are returned by getDisplays **/
	@Override
	public NMHeadless getDisplay() {
		return null;
	}
	@Override
	public Collection<NMHeadless> getDisplays() {
		Collection<NMHeadless> c = new ArrayList<>();
		// When the display is turned off, an empty collection is returned, not null.
		if (isInclDisplay()) {
			for (NMRaster g : rasters) {
				c.add(g);
			}
		}
		return c;
	}
	// ========================= drag n drop containment ========================
	@Override
	@XmlTransient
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
		// Slider, spinner and toggle collection only applies when the cell type is a capsule. If
		// nothing is wrapped, nothing is added.
		if (!(myWrappee.get() instanceof NMCapsule)) {
			return;
		}
		NMCapsule capsule = (NMCapsule) myWrappee.get();
		for (NMSlider p : capsule.getComp(NMSlider.class)) {
			// Each control is paired with the cell's capsule so that callers can tell which
			// capsule it belongs to.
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
	
	// ====================== raster size ===============================
	public void setRasterSize(Integer sz) {
		// Grows by appending new rasters or shrinks by trimming from the end, so the rasters that
		// remain keep their indexes. Equal sizes are left unchanged.
		if (sz > rasters.size()) {
			for (int i = rasters.size(); i < sz; i++) {
				rasters.add(new NMRaster(this));
			}
			return;
		}
		if (sz < rasters.size()) {
			// Removal runs from the last index down, so the indexes still to be removed do not
			// shift.
			for (int i = rasters.size() - 1; i >= sz; i--) {
				rasters.remove(i);
			}
		}
	}
	
	
	@Override
	public Integer getIndex(NMRaster gv) {
		// Returns -1 if the raster is not in this matrix.
		return rasters.indexOf(gv);
	}

	@XmlTransient
	@Override
	public NVComponent<?> getFullView() {
		return this.fullView;
	}
	
	public void setFullView(NVComponent<?> gv) {
		this.fullView = gv;
	}
}
