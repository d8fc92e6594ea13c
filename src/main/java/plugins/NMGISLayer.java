package plugins;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMPlugIn;
import nova.project.NMCapsule;
import nova.view.components.NVPlugIn;

import plugins.gislayer.NVGISLayer;

/**
 * The Class NMGISLayer holds the data for the plug-in GISLayer.
 *
 */
@XmlRootElement
public class NMGISLayer extends NMPlugIn implements Cloneable {

	/** The location of GIS layer. */
	private StringProperty location;

	/** The rate value. */
	private IntegerProperty rate;

	/** The left coordinate value. */
	private DoubleProperty left;

	/** The top coordinate value. */
	private DoubleProperty top;

	/** The zoom value. */
	private DoubleProperty zoom;

	/** The flag indicating whether to refresh or not. */
	private BooleanProperty refresh;

	/** The flag indicating whether to interpolate or not. */
	private BooleanProperty interpolate;

	/**
	 * The instantiates a new NMGISLayer.
	 */
	public NMGISLayer() {
		// componentType is set before init so the type is fixed before the properties exist.
		super();
		this.componentType = ComponentType.PLUGIN;
		// Defaults are position 0,0, zoom 1, no location, rate 1, interpolate off and refresh on.
		init(0.0, 0.0, 1.0, "", 1, false, true);
	}

	/**
	 * Initialize NMGISLayer.
	 *
	 * @param left the left value
	 * @param top the top value
	 * @param zoom the zoom value
	 * @param location the location value
	 * @param rate the rate value
	 * @param interpolate the interpolate value
	 * @param refresh the refresh value
	 */
	public void init(Double left, Double top, Double zoom, String location, Integer rate, Boolean interpolate,
			Boolean refresh) {
		// init always makes new property objects, so anything bound to the old ones stops seeing
		// this layer's values.
		this.left = new SimpleDoubleProperty(left);
		this.top = new SimpleDoubleProperty(top);
		this.zoom = new SimpleDoubleProperty(zoom);
		this.location = new SimpleStringProperty(location);
		this.rate = new SimpleIntegerProperty(rate);
		this.interpolate = new SimpleBooleanProperty(interpolate);
		this.refresh = new SimpleBooleanProperty(refresh);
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
	 * RateProperty for adaptation to UI.
	 *
	 * @return the rate value
	 */
	@XmlAttribute
	public Integer getRate() {
		return this.rate.get();
	}

	/**
	 * Sets the rate value.
	 *
	 * @param rate the new rate value
	 */
	public void setRate(Integer rate) {
		this.rate.set(rate);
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
	 * InterpolateProperty for adaptation to UI.
	 *
	 * @return the interpolate value
	 */
	@XmlAttribute
	public Boolean isInterpolate() {
		return this.interpolate.get();
	}

	/**
	 * Sets the interpolate value.
	 *
	 * @param interpolate the new interpolate value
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
	 * RefreshProperty for adaptation to UI.
	 *
	 * @return the refresh value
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

	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#initialize(nova.MainApp, nova.project.NMCapsule)
	 */
	@Override
	public void initialize(MainApp mainApp, NMCapsule capsule) {
		super.initialize(mainApp, capsule);
		if (this.view == null)
			setView(new NVGISLayer());
	}

	/* (non-Javadoc)
	 * @see nova.model.components.NMPlugIn#duplicate(java.util.Collection, java.util.Map)
	 */
	@Override
	public NMComponent<NVPlugIn> duplicate(Collection<NMComponent<?>> componentList,
			Map<NMComponent<?>, NMComponent<?>> duplicates) {
		// clone copies the property references, so the copy starts out sharing every property with
		// the original.
		NMGISLayer dup = (NMGISLayer) this.clone();
		// init right after clone gives the copy its own properties holding the same values, so the
		// two components can be edited apart.
		dup.init(getLeft(), getTop(), getZoom(), getLocation(), getRate(), isInterpolate(), isRefresh());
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
		// Routes the no-wrapper call through the Capturing form with null, so output is the same
		// either way.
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
		// Only the GUI indent is kept in a local; the closing brace uses indents[0] directly, so
		// both entries must be supplied.
		int iGuiIndent = indents[1];

		line(sb, iGuiIndent, "location: \"%s\",", String.valueOf(getLocation()).replace("\\", "\\\\").replace("\"", "\\\""));
		// %f prints six decimals, so a zoom of 1.0 is written as 1.000000.
		line(sb, iGuiIndent, "left: %f,", getLeft());
		line(sb, iGuiIndent, "top: %f,", getTop());
		line(sb, iGuiIndent, "zoom: %f,", getZoom());
		line(sb, iGuiIndent, "rate: %d,", getRate());
		// Booleans are written unquoted as true or false.
		line(sb, iGuiIndent, "refresh: %s,", isRefresh());
		line(sb, iGuiIndent, "interpolate: %s,", isInterpolate());
		// Closes the component block opened by super.toJSON at the outer indent.
		line(sb, indents[0], "},");
	}
}
