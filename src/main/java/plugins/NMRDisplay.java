/*
 * Models a plug-in that runs user code, R by default, to draw a display, with settings for the
 * language, continuous plotting, the plot interval and pinning. The code starts as a function
 * template; init builds the four setting properties, and duplicate reuses init on a clone. JSON
 * output writes the parent's part and then the fields from toJSON1.
 */
package plugins;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMPlugIn;
import nova.project.NMCapsule;
import nova.view.components.NVPlugIn;

import plugins.rdisplay.NVRDisplay;

@XmlRootElement
public class NMRDisplay extends NMPlugIn implements Cloneable {

	/**
	 * The starting code is an empty function of display that holds only a placeholder comment.
	 */
	public static final String initExp = "function(display) {\n\n# Your code here\n\n}";

	private ObjectProperty<LangType> langType;
	private BooleanProperty contPlot;
	private BooleanProperty pinned;
	private IntegerProperty plotInterval;

	public NMRDisplay() {

		componentType = ComponentType.PLUGIN;
		// The template is stored in the inherited code property before init runs; the defaults are
		// R, continuous plotting on, interval 1 and not pinned.
		code.set(initExp);
		init(LangType.R, true, 1, false);

	}

	public void init(LangType langType, Boolean contPlot, Integer plotInterval, Boolean pinned) {

		this.langType = new SimpleObjectProperty<LangType>(langType);
		this.contPlot = new SimpleBooleanProperty(contPlot);
		this.plotInterval = new SimpleIntegerProperty(plotInterval);
		this.pinned = new SimpleBooleanProperty(pinned);
	}

	@XmlAttribute(name = "langtype")
	public LangType getLangType() {
		return langType.get();
	}

	public void setLangType(LangType v) {
		this.langType.set(v);
	}

	public ObjectProperty<LangType> langTypeProperty() {
		return this.langType;
	}

	@XmlAttribute(name = "contplot")
	public Boolean isContPlot() {
		return contPlot.get();
	}

	public void setContPlot(Boolean v) {
		contPlot.set(v);
	}

	public BooleanProperty contPlotProperty() {
		return contPlot;
	}

	@XmlAttribute(name = "plotInterval")
	public Integer getPlotInterval() {
		return plotInterval.get();
	}

	public void setPlotInterval(Integer v) {
		plotInterval.set(v);
	}

	public IntegerProperty plotIntervalProperty() {
		return plotInterval;
	}

	@XmlAttribute(name = "pinned")
	public Boolean isPinned() {
		return pinned.get();
	}

	public void setPinned(Boolean v) {
		pinned.set(v);
	}

	public BooleanProperty pinnedProperty() {
		return pinned;
	}

	@Override
	public void initialize(MainApp mainApp, NMCapsule capsule) {
		super.initialize(mainApp, capsule);
		if (view == null)
			setView(new NVRDisplay());
	}

	@Override
	public NMComponent<NVPlugIn> duplicate(Collection<NMComponent<?>> components, Map<NMComponent<?>, NMComponent<?>> map) {

		// The clone then gets new property objects holding the current four settings through init,
		// so it does not share them with this instance; components and map are not used.
		NMRDisplay nm = (NMRDisplay) clone();
		nm.init(getLangType(), isContPlot(), getPlotInterval(), isPinned());
		return nm;
	}

	@Override
	public void toJSON(StringBuffer buf, Integer... offsets) {
		// Routes to the Capturing overload with a null Capturing.
		toJSON(buf, null, offsets);
	}

	@Override
	public void toJSON(StringBuffer buf, Capturing capturing, Integer... offsets) {
		super.toJSON(buf, capturing, offsets);
		toJSON1(buf, capturing, offsets);
	}

	public void toJSON1(StringBuffer buf, Capturing capturing, Integer... offsets) {

		int offset = offsets[0];
		int deltaOffset = offsets[1];

		line(buf, deltaOffset, "language: \"%s\",", getLangType());

		// The last argument to cleanExpCmd is true only when the language is R.
		line(buf, deltaOffset, "exp: %s,", cleanExpCmd(code.get(), deltaOffset, capturing, getLangType() == LangType.R ? true : false));
		line(buf, deltaOffset, "contplot: %s,", isContPlot());
		// With continuous plotting the configured interval is written; otherwise it is the
		// project's clock top value truncated by intValue, so a top of 250.7 is written as 250.
		line(buf, deltaOffset, "plotInterval: %d,", isContPlot() ? getPlotInterval() : mainApp.getProject().getClockParams().getTop().intValue());

		line(buf, offset, "},");
	}

}
