/*
 * Converter whose value lives in its parent's scope under the property's own name, written and
 * read through superPut and superGet. reset writes the initial value, evaluated in the parent
 * scope, and set overwrites it at any time.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.comp.util.Initializable;
import MIRITO.comp.util.Resetable;
import MIRITO.comp.util.ScriptValue;
import MIRITO.comp.util.Settable;
import MIRITO.comp.util.ValueProvider;

import javafx.beans.property.ObjectProperty;

import javax.script.ScriptException;

public class Property extends Converter implements Initializable, Resetable, Settable, ValueProvider {
	private ScriptValue initial;
	public Property(String name) throws ScriptException {
		super(name);
		
	}

	/**
	 * Captures the parent scope in effect at this call, or null if no parent is set yet.
	 */
	public void setInitial(Object value) throws ScriptException {
		Simulator parentx = getParent();
		initial = ScriptValue.create(value,parentx== null ? null: parentx.scope);
	}

	public CompType getCompType() {
		return CompType.Initializable;
	}

	public void reset(Clock c) throws ScriptException {
		// Without an initial value the scope entry is left as it was.
		if (initial != null)
			getParent().scope.superPut(getName(),initial.eval(getParent().scope));
	}
	
	public Object set(Object obj) throws ScriptException{
		getParent().scope.superPut(getName(), obj);;
		return obj;
	}
	
	
	@Override
	public Object get() throws ScriptException {
		return value();		
	}

	@Override
	public Object value() throws ScriptException {
		return getParent().scope.superGet(getName());
	}

	@Override
	public ObjectProperty<?> valueProperty() {
		return null;

	}
	/**
	 * Ignores t and returns the current value; a ScriptException yields 0.
	 */
	@Override
	public Object valueAt(double t) {
		try {
			return value();
		} catch (ScriptException e) {
			return 0; // fall back to 0
		}
	}	
	public Object getInitial() {
		return initial;
	}
}
