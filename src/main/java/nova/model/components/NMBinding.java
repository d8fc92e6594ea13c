/*
 * Holds a named binding: an identifier, a value text and a unit, with a type that is kept in step
 * with a const flag. Through setType and setConst, the constructor's listener keeps the flag true
 * when the type is Constant and false otherwise. initialize must run before disableChange, since
 * that call uses the CodeManager built over the value property.
 */
package nova.model.components;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import nova.MainApp;
import nova.project.util.CodeManager;
import nova.view.bindings.BindingPropertyController;

public class NMBinding implements Nameable {
	
	public static enum BindingType { Constant, Variable, Function };
	
	/**
	 * Default identifier; isEmpty tests for it.
	 */
	public static final String EMPTY = "<None>";
	
	private StringProperty ident = new SimpleStringProperty(EMPTY);
	private StringProperty value = new SimpleStringProperty("");
	private StringProperty unit = new SimpleStringProperty("");
	private ObjectProperty<BindingType> type = new SimpleObjectProperty<BindingType>(BindingType.Variable);
	private BooleanProperty constProperty = new SimpleBooleanProperty(false);
	private BindingPropertyController controller;
	private CodeManager codeManager;
	private MainApp mainApp;
	
	public NMBinding() {
		// Turning the flag on forces Constant; turning it off turns Constant into Variable but
		// leaves Variable or Function alone. When setType calls back into this, the loop ends
		// after one round because the second set changes nothing.
		this.constProperty.addListener((observable, from, to)->{
			if (to || this.type.get() == BindingType.Constant)
				setType(to ? BindingType.Constant : BindingType.Variable);
		});
	}
	
	public NMBinding(String ident, String value, String unit) {
		this();
		this.ident.set(ident);
		this.value.set(value);
		this.unit.set(unit);
	}
	
	public void initialize(final MainApp mainApp) {
		this.mainApp = mainApp;
		this.codeManager = new CodeManager(this.value, this);
	}
	
	@XmlAttribute
	public String getIdent() {
		return this.ident.get();
	}

	public void setIdent(String ident) {
		this.ident.set(ident);
	}

	public StringProperty identProperty() {
		return this.ident;
	}
	
	@XmlAttribute
	public String getUnit() {
		return this.unit.get();
	}

	public void setUnit(String unit) {
		this.unit.set(unit);
	}

	public StringProperty unitProperty() {
		return this.unit;
	}
	
	@XmlAttribute
	public BindingType getType() {
		return this.type.get();
	}

	/**
	 * Any type other than Constant clears the const flag, including Function; the listener then
	 * leaves a type that is not Constant as it is, so Function survives setType.
	 */
	public void setType(BindingType type) {
		this.type.set(type);
		this.constProperty.set(type == BindingType.Constant);
	}

	public ObjectProperty<BindingType> typeProperty() {
		return this.type;
	}
	
	@XmlValue
	public String getValue() {
		return this.value.get();
	}

	public void setValue(String value) {
		// Leading and trailing spaces are removed, so " 3.5 " is stored as "3.5"; a null value
		// throws.
		this.value.set(value.trim());
	}

	public StringProperty valueProperty() {
		return this.value;
	}
	
	@XmlTransient
	public Boolean isConst() {
		return this.constProperty.getValue();
	}

	public void setConst(Boolean isConst) {
		this.constProperty.setValue(isConst);
	}

	public BooleanProperty constProperty() {
		return this.constProperty;
	}
	
	@Override
	public StringProperty nameProperty() {
		return this.ident;
	}
	
	@Override
	public void disableChange(boolean disable) {
		this.codeManager.disableChange(disable);
	}
	
	@Override
	public void touch() {		
		if (this.codeManager != null)
			this.codeManager.touch();
	}
	
	@Override
	@XmlTransient
	public MainApp getMainApp() {
		return this.mainApp;
	}
	
	@XmlTransient
	public BindingPropertyController getController() {
		return this.controller;
	}
	
	public void setController(BindingPropertyController controller) {
		this.controller = controller;
	}
	
	@XmlTransient
	public boolean isEmpty() {
		return this.getIdent().equals(EMPTY);
	}
	
	@Override
	public String toString() {
		return this.getIdent();
	}
}
