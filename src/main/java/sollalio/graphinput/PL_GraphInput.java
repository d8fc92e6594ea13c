/*
 * Wraps GraphInput as a simulator component. build reads its settings from the process properties
 * with defaults, creates the panel only when the parent has a controller, and adds it to that
 * controller's canvas. prereset hands each new clock to the panel, while value and valueAt read
 * the drawn curve at the clock's current x or at any given x.
 */
package sollalio.graphinput;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.util.Controller;
import MIRITO.comp.util.ValueProvider;

import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.script.ScriptException;

public class PL_GraphInput extends Plugin implements ValueProvider
{
	private GraphInput panel;
	private ObjectProperty<Double> value = new SimpleObjectProperty<>();

	public final static PType ptype = PType.COMP;

	public PL_GraphInput(String seqname, Map<String, Object> sprocess, Map<String, Object> slevels)
			throws ScriptException
	{
		super(seqname, "GraphInput", sprocess);
	}

	@Override
	protected void build(Simulator parent) throws ScriptException
	{
		super.build(parent);
		String caption = getProp("caption", "");
		boolean pinned = getProp("pinned", false);
		int size = getProp("size", 5);
		double lo = getProp("lo", 0d);
		double hi = getProp("hi", 100d);
		double norm = getProp("norm", 100d);
		double initvalue = getProp("value", 0d);
		boolean linear = getProp("linear", false);
		int precision = getProp("precision", 2);

		// A pinned caption is prefixed with the parent's name and a dot.
		if (pinned)
			caption = parent.getName() + "." + caption;
			
		Controller pview;
		if ((pview = parent.getController()) != null)
		{
			//build ui
			panel = new GraphInput(qualifiedName(), caption, size, initvalue, lo, hi, norm, precision, linear, seqNo,levNo);
			panel.initFX();
			pview.addToCanvas(panel);
		}
	}

	@Override
	public Double value()
	{
		//query the rt plugin for the current value (slider-value)
		value.set(panel.getValue(parent.getClock().current));
		return value.get();
	}

	@Override
	public void prereset(Clock clock, NSScope scope)
	{
		panel.reset(clock);
	}

	@Override
	public ObjectProperty<?> valueProperty()
	{
		return value;
	}

	@Override
	public Object valueAt(double x)
	{
		return panel.getValue(x);
	}

}
