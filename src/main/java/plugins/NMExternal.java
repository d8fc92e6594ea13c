package plugins;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import MIRITO.util.external.ExtDataManager;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMPlugIn;
import nova.project.NMCapsule;
import nova.view.components.NVPlugIn;

import plugins.external.NVExternal;

import sollalio.external.PL_External;

/**
 * The Class NMExternal holds the data for plug-in External.
 *
 */
@XmlRootElement
public class NMExternal extends NMPlugIn implements Cloneable {

	/** The extern type, e.g. CELL. */
	private ObjectProperty<PL_External.ExternType> externType;
	
	/** The location of content. */
	private StringProperty location;

	/** The rate. */
	private IntegerProperty rate;

	/** The cell-specific "left" parameter. */
	private DoubleProperty left;

	/** The cell-specific "top" parameter. */
	private DoubleProperty top;

	/** The cell-specific "zoom" parameter. */
	private DoubleProperty zoom;

	/** The cell-specific "cell width" parameter. */
	private DoubleProperty width;

	/** The cell-specific "cell height" parameter. */
	private DoubleProperty height;

	/** The cell-specific "cell nodata value" parameter. */
	private DoubleProperty nodata;

	/** The refresh. */
	private BooleanProperty refresh;

	/** Whether to interpolate cell data. */
	private BooleanProperty interpolate;

	/**
	 * Instantiates a new NMExternal.
	 */
	public NMExternal() {
		// componentType is set before init, matching the other plug-in models.
		super();
		this.componentType = ComponentType.PLUGIN;
		// Defaults are a 100 by 100 CELL region at the origin with zoom 1, nodata -32767, no
		// location, rate 1, interpolate off and refresh on.
		this.init(0.0, 0.0, 100.0, 100.0, 1.0, ExtDataManager.NOVALUE, "", 1, false, true, PL_External.ExternType.CELL);
	}

	/**
	 * Initialize.
	 *
	 * @param left the left
	 * @param top the top
	 * @param width the width
	 * @param height the height
	 * @param zoom the zoom
	 * @param nodata the nodata
	 * @param location the location
	 * @param rate the rate
	 * @param interpolate the interpolate cell data
	 * @param refresh the refresh
	 * @param externType the extern type
	 */
	public void init(Double left, Double top, Double width, Double height, Double zoom, Double nodata, String location,
			Integer rate, Boolean interpolate, Boolean refresh, PL_External.ExternType externType) {
		// Every property is replaced by a new object, so bindings made on the previous properties
		// stop following this component after init.
		this.left = new SimpleDoubleProperty(left);
		this.top = new SimpleDoubleProperty(top);
		this.width = new SimpleDoubleProperty(width);
		this.height = new SimpleDoubleProperty(height);
		this.zoom = new SimpleDoubleProperty(zoom);
		this.nodata = new SimpleDoubleProperty(nodata);
		this.location = new SimpleStringProperty(location);
		this.rate = new SimpleIntegerProperty(rate);
		this.interpolate = new SimpleBooleanProperty(interpolate);
		this.refresh = new SimpleBooleanProperty(refresh);
		this.externType = new SimpleObjectProperty<PL_External.ExternType>(externType);
	}
	
	/**
	 * LeftProperty for adaptation to UI.
	 *
	 * @return the left value
	 */
	@XmlAttribute
	public Double getLeft() {
		return this.left.get();
	}

	/**
	 * Sets the left value.
	 *
	 * @param left the new left value
	 */
	public void setLeft(Double left) {
		this.left.set(left);
	}

	/**
	 * Left.
	 *
	 * @return the double property
	 */
	public DoubleProperty leftProperty() {
		return this.left;
	}

	/**
	 * TopProperty for adaptation to UI.
	 *
	 * @return the top value
	 */
	@XmlAttribute
	public Double getTop() {
		return this.top.get();
	}

	/**
	 * Sets the top value.
	 *
	 * @param top the new top value
	 */
	public void setTop(Double top) {
		this.top.set(top);
	}

	/**
	 * Top.
	 *
	 * @return the double property
	 */
	public DoubleProperty topProperty() {
		return this.top;
	}

	/**
	 * WidthProperty for adaptation to UI.
	 *
	 * @return the width value
	 */
	@XmlAttribute
	public Double getWidth() {
		return this.width.get();
	}

	/**
	 * Sets the width value.
	 *
	 * @param width the new width value
	 */
	public void setWidth(Double width) {
		this.width.set(width);
	}

	/**
	 * Width.
	 *
	 * @return the double property
	 */
	public DoubleProperty widthProperty() {
		return this.width;
	}

	/**
	 * HeightProperty for adaptation to UI.
	 *
	 * @return the height value
	 */
	@XmlAttribute
	public Double getHeight() {
		return this.height.get();
	}

	/**
	 * Sets the height value.
	 *
	 * @param height the new height value
	 */
	public void setHeight(Double height) {
		this.height.set(height);
	}

	/**
	 * Height.
	 *
	 * @return the double property
	 */
	public DoubleProperty heightProperty() {
		return this.height;
	}

	/**
	 * NodataProperty for adaptation to UI.
	 *
	 * @return the nodata value
	 */
	@XmlAttribute
	public Double getNodata() {
		return this.nodata.get();
	}

	/**
	 * Sets the nodata value.
	 *
	 * @param nodata the new nodata value
	 */
	public void setNodata(Double nodata) {
		this.nodata.set(nodata);
	}

	/**
	 * Nodata.
	 *
	 * @return the double property
	 */
	public DoubleProperty nodataProperty() {
		return this.nodata;
	}

	/**
	 * LocationProperty for adaptation to UI.
	 *
	 * @return the location value
	 */
	@XmlAttribute
	public String getLocation() {
		return this.location.get();
	}

	/**
	 * Sets the location value.
	 *
	 * @param location the new location value
	 */
	public void setLocation(String location) {
		this.location.set(location);
	}

	/**
	 * Location.
	 *
	 * @return the string property
	 */
	public StringProperty locationProperty() {
		return this.location;
	}

	/**
	 * ZoomProperty for adaptation to UI.
	 *
	 * @return the zoom value
	 */
	@XmlAttribute
	public Double getZoom() {
		return this.zoom.get();
	}

	/**
	 * Sets the zoom value.
	 *
	 * @param zoom the new zoom value
	 */
	public void setZoom(Double zoom) {
		this.zoom.set(zoom);
	}

	/**
	 * Zoom.
	 *
	 * @return the double property
	 */
	public DoubleProperty zoomProperty() {
		return this.zoom;
	}

	/**
	 * RefreshProperty for adaptation to UI.
	 *
	 * @return true, if refresh
	 */
	@XmlAttribute
	public Boolean isRefresh() {
		return this.refresh.get();
	}

	/**
	 * Sets the refresh value.
	 *
	 * @param refresh the new refresh value
	 */
	public void setRefresh(Boolean refresh) {
		this.refresh.set(refresh);
	}

	/**
	 * Refresh.
	 *
	 * @return the boolean property
	 */
	public BooleanProperty refreshProperty() {
		return this.refresh;
	}

	/**
	 * Rate Property for adaptation to UI.
	 *
	 * @return the frequency value
	 */
	@XmlAttribute
	public Integer getRate() {
		return this.rate.get();
	}

	/**
	 * Sets the rate value.
	 *
	 * @param frequency the new frequency value
	 */
	public void setRate(Integer frequency) {
		this.rate.set(frequency);
	}

	/**
	 * Rate.
	 *
	 * @return the integer property
	 */
	public IntegerProperty rateProperty() {
		return this.rate;
	}

	/**
	 * InterpolateProperty for adaptation to UI.
	 *
	 * @return true, if interpolate
	 */
	@XmlAttribute
	public Boolean isInterpolate() {
		return this.interpolate.get();
	}

	/**
	 * Sets the interpolate boolean value.
	 *
	 * @param interpolate the new interpolate boolean value
	 */
	public void setInterpolate(Boolean interpolate) {
		this.interpolate.set(interpolate);
	}

	/**
	 * Interpolate.
	 *
	 * @return the boolean property
	 */
	public BooleanProperty interpolateProperty() {
		return this.interpolate;
	}

	/**
	 * ExternTypeProperty for adaptation to UI.
	 *
	 * @return the extern type
	 */
	@XmlAttribute
	public PL_External.ExternType getExternType() {
		return this.externType.get();
	}

	/**
	 * Sets the extern type.
	 *
	 * @param externType the new extern type
	 */
	public void setExternType(PL_External.ExternType externType) {
		this.externType.set(externType);
	}

	/**
	 * ExternType.
	 *
	 * @return the object property
	 */
	public ObjectProperty<PL_External.ExternType> externTypeProperty() {
		return externType;
	}


	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#initialize(nova.MainApp, nova.project.NMCapsule)
	 */
	@Override
	public void initialize(MainApp mainApp, NMCapsule capsule) {
		super.initialize(mainApp, capsule);
		if (this.view == null) setView(new NVExternal());
	}

	/* (non-Javadoc)
	 * @see nova.model.components.NMPlugIn#duplicate(java.util.Collection, java.util.Map)
	 */
	@Override
	public NMComponent<NVPlugIn> duplicate(Collection<NMComponent<?>> componentList,
			Map<NMComponent<?>, NMComponent<?>> duplicates) {
		// The copy comes from clone, which copies field references only, so the copy would share
		// each property with the original until init gives it new ones.
		NMExternal dup = (NMExternal) this.clone();
		// init must run right after clone; without it any edit to one component's properties would
		// also change the other.
		dup.init(getLeft(), getTop(), getWidth(), getHeight(), getZoom(), getNodata(), getLocation(), getRate(),
				isInterpolate(), isRefresh(), getExternType());
		return dup;
	}

	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#toNS(java.lang.StringBuffer, int, common.Capturing)
	 */
	@Override
	public void toNS(StringBuffer sb, int indent, Capturing wrapper) {
		super.toNS(sb, indent, wrapper);
	}

	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#toJSON(java.lang.StringBuffer, java.lang.Integer[])
	 */
	@Override
	public void toJSON(StringBuffer sb, Integer... indents) {
		// The no-wrapper form delegates with a null Capturing, so both entry points write the same
		// output.
		toJSON(sb, (Capturing) null, indents);
	}

	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#toJSON(java.lang.StringBuffer, common.Capturing, java.lang.Integer[])
	 */
	@Override
	public void toJSON(StringBuffer sb, Capturing w, Integer... indents) {
		super.toJSON(sb, w, indents);
		toJSON1(sb, indents);
	}

	/**
	 * To JSON 1.
	 *
	 * @param sb the sb
	 * @param indents the indents
	 */
	public void toJSON1(StringBuffer sb, Integer... indents) {
		// indents[0] is this component's block indent and indents[1] the indent of its GUI fields;
		// both must be present.
		int iMyIndent = indents[0];
		int iGuiIndent = indents[1];
		line(sb, iGuiIndent, "location: \"%s\",", String.valueOf(getLocation()).replace("\\", "\\\\").replace("\"", "\\\""));
		// The enum is written by its string form inside quotes.
		line(sb, iGuiIndent, "externType: \"%s\",", getExternType());
		// The grid placement and nodata fields are written only for CELL sources; other extern
		// types leave them out of the output.
		if (getExternType() == PL_External.ExternType.CELL) {
			line(sb, iGuiIndent, "left: %f,", getLeft());
			line(sb, iGuiIndent, "top: %f,", getTop());
			line(sb, iGuiIndent, "width: %f,", getWidth());
			line(sb, iGuiIndent, "height: %f,", getHeight());
			line(sb, iGuiIndent, "zoom: %f,", getZoom());
			// %f writes six decimals, so -32767.0 becomes -32767.000000.
			line(sb, iGuiIndent, "nodata: %f,", getNodata());
		}
		line(sb, iGuiIndent, "rate: %d,", getRate());
		// Booleans are written unquoted as true or false.
		line(sb, iGuiIndent, "refresh: %s,", isRefresh());
		line(sb, iGuiIndent, "interpolate: %s,", isInterpolate());
		// Closes the block opened by super.toJSON at this component's own indent.
		line(sb, iMyIndent, "},");
	}
}
