package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.comp.util.Cache;
import MIRITO.comp.util.Resetable;
import MIRITO.comp.util.ValueProvider;

import javafx.beans.property.ObjectProperty;

import javax.script.ScriptException;

/**
 * The Converter is a functional abstraction.
 * It's a map from non-temporal inputs to an output, set from expression.
 */
public abstract class Converter 
		extends Expr 
		implements Cache.Cacheable, Resetable, ValueProvider {
	
	// Has expression with pin names that make current value.
	protected Cache cache;
	/**
	 * Kept in step with the cache's fixed flag through setConstant; the constructors leave it
	 * false, whatever they pass to Cache.
	 */
	private boolean constant = false;
	
	public Converter(String name) throws ScriptException {
		this(name, false, false);
	}
	
	public Converter(String name, boolean history) throws ScriptException {
		this(name, history, false);
	}
	
	public Converter(String name, boolean history, boolean fixed) throws ScriptException {
		super(name);
		cache = new Cache(this, history, fixed);
	}
	
	@Override
	public Object value() throws ScriptException {
		Simulator parent = this.getParent();
		return cache.getValue(parent.clock, parent.scope);
	}
	
	@Override
	public Object valueAt(double time) {
		try {
			// The current time is evaluated live; any other time is read from the cache history.
			if (time == this.getParent().clock.current)
				return this.value();
		} catch (ScriptException e) {
			e.printStackTrace();
			// Script errors are printed and the caller gets null instead.
			return null;
		}
		return cache.valueAt(time);
	}

	@Override
	public Object at(double time) {
		// Unlike valueAt, this never evaluates and always reads the cache.
		return cache.valueAt(time);
	}
	
	@Override
	public void reset(Clock clock) throws ScriptException {
		cache.reset();
	}
	
	public void setConstant(boolean isConst) {
		cache.setFixedCache(isConst);
		constant = isConst;
	}
	
	public boolean isConstant() {
		return constant;
	}
	
	@Override
	public Object cacheValue(Object scope, Object... options) throws ScriptException {
		return eval();
	}
	
	public ObjectProperty<?> valueProperty() { return cache.valueProperty(); }
	
	public CompType getCompType() { return CompType.Resetable; }

	public void setExp(Object expr) throws ScriptException {
		super.setExp(expr);
		// A new expression empties the cache so old values are not served.
		cache.reset();
	}
	
	@Override
	public void debug() throws ScriptException { this.value(); }

	
}
