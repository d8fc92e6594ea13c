package MIRITO.comp;

import MIRITO.Engine;
import MIRITO.comp.util.Controller;

import java.util.HashMap;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.script.ScriptException;

/**
 * Components order by CompType declaration order, so moving enum constants changes the sorting.
 */
public class CompProto extends HashMap<String, Object> implements Comparable<CompProto> {
	/**
	 * This is the minimum level of a Component.
	 */
	
	public enum CompType { 
		/*
		 * implement 'value/set' interface.
		 * Can be initialized with a value.
		 */
		Initializable,
		/*
		 * can be declared to NS Model as state variables.
		 */
		Resetable,
		/*
		 * Precommand, to be executed BEFORE simulator update cycle.
		 */
		Precom,
		/*
		 * Postcommand, to be executed AFTER simulator update cycle.
		 */
		Postcom,
		/*
		 * Event has a time (or a condition) in expression.
		 */
		Preevt,
		Postevt,
		/*
		 * A Simulator has multiple components.
		 */
		Simulator,
		PlugIn,
		Generic
	}
	
	protected String name;
	protected StringExpression qualifiedName;
	protected StringProperty parentQualifiedName = new SimpleStringProperty();
	protected ObjectProperty<Simulator> parent = new SimpleObjectProperty<>();
	protected String kind;
	
	/*
	 * Constructors
	 */
	public CompProto(String rawName) {
		// Every component starts as a copy of the engine's global map.
		super(Engine.global);
		this.name =  rawName;
		this.kind = this.getClass().getSimpleName();
		int lastdot = this.kind.lastIndexOf('.');
		// getSimpleName has no dots, so this branch does not run in practice.
		if (lastdot >= 0) kind = kind.substring(lastdot);
		setupQualifiedName(rawName);
	}
	
	/**
	 * Integer values, or strings that parse as ints, come back as double numerals, for example "3"
	 * gives "3.0". Strings that do not parse come back unchanged and null gives null.
	 */
	public static String dryclean(Object val) {
		/*
		 * reformat integer numerals as double numerals 
		 */
		if (val == null) return null;
		if (val instanceof String) {
			try {
				val = Double.toString(Integer.parseInt((String)val));
			} catch (Exception meh) { ; }
		} else if (val instanceof Integer) {
			val = Double.toString((Integer)val);
		}
		return val.toString();
	}
	
	protected void setupQualifiedName(String rawName) {
		/*
		 * Depends on parentQualifiedName. 
		 * If no parent has been set,
		 * name becomes raw name, else, qualified. 
		 */
		this.qualifiedName
			= Bindings.when(parent.isNull())
    				.then(rawName)
    				.otherwise(parentQualifiedName.concat(".").concat(rawName));
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Simulator getParent() { return parent.get(); }
	
	public Simulator getImmediateParent() { return this.getParent(); }

	public void setParent(Simulator parent) { 
		this.parent.set(parent);
		// Setting the parent to null does not unbind the old parent name, but the isNull branch
		// still yields the raw name.
		if (parent != null) { this.parentQualifiedName.bind(parent.qualifiedName); }
	}
	
	public String toString() {
		return String.format("[%s %s]", kind, name);
	}
	
	public void debug() throws ScriptException {
		return;
	}
	
	public CompType getCompType() {
		return CompType.Generic;
	}
		
	/**
	 * Two components with the same CompType compare as equal regardless of name.
	 */
	public int compareTo(CompProto a) {
		return (this.getCompType().compareTo(a.getCompType()));
	}
	/**
	 * Get qualified name. 
	 */
	public StringExpression qualifiedName() {
		return qualifiedName;
	}
		
	/*
	 * Object Relationship Facet
	 */
	public boolean isa(String type) {
		String ccn = this.getClass().getCanonicalName();
		int i = ccn.lastIndexOf(".");
		if (i >= 0) ccn = ccn.substring(i + 1);
		return (ccn.equalsIgnoreCase(type));
	}
	
	/*
	 * Error Reporting Facet
	 */
	protected Controller.ErrorReporter getErrorReporter() {
		// Throws if there is no parent yet.
		return this.getParent().getController().getErrorReporter();
		
	}

	/*
	 * Destroy
	 */
	public void disposer() {
		;
	}

}
