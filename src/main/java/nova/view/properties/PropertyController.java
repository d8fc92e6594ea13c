/*
 * Base for property panels that edit either one component or, in multi mode, several components at
 * once. install sets up a single model, while multiInstall switches to multi mode and disables the
 * name field. In multi mode, subclasses tie each shared editor property to the matching component
 * properties with multiSetup. unInstall leaves the mode: in multi mode it detaches pending
 * listeners, and in single mode it cleans and re-validates the name field text. checkSyntax
 * reports script parse errors in a dialog.
 */
package nova.view.properties;

import java.util.HashMap;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import nova.MainApp;
import nova.js.ScriptFunc;
import nova.model.components.NMComponent;
import nova.util.NVUtil;
import nova.view.PropertyPaneController;
import nova.view.util.codemirror.CodeEditor;

/**
 * Superclass of
 * all property controllers
 */
public abstract class PropertyController<T extends NMComponent<?>> extends PropertyManager {

	public static final String BLANK = "      ";

	/**
	 * Our current component.
	 */
	protected T model;

	/**
	 * The models that form a multi-component set
	 * that this controller is in control of.
	 */
	protected NMComponent<?>[] models;

	/**
	 * true if this controller has more than one
	 * model installed.
	 */
	protected boolean multiMode = false;
	protected int modelCount;

	/**
	 * Listeners that wait for the first edit of a shared property whose component values differ.
	 * They are kept here so unInstall can detach them if no edit ever happens.
	 */
	private HashMap<Property<Object>, ChangeListener<Object>> propToListener = new HashMap<>();

	@Override
	public abstract Pane getPane();

	public abstract TextField getNameField();

	public abstract void install(T model);

	@Override
	public abstract void init(PropertyPaneController pc, MainApp mainApp);

	public void multiInstall(NMComponent<?>[] models) {
		// Runs first so listeners left from an earlier multi install are removed, or the
		// single-mode name is validated, before the models are replaced.
		unInstall();
		multiMode = true;
		this.models = models;
		modelCount = models.length;

		propToListener.clear();

		// One name cannot apply to several components, so name editing is off until unInstall.
		getNameField().setDisable(true);
	}

	public void recordInitialName() {
		super.recordInitialName(getNameField().getText());
	}

	@Override
	public void unInstall() {
		getNameField().setDisable(false);
		if (multiMode) {
			for (Property<Object> prop : propToListener.keySet())
				prop.removeListener(propToListener.get(prop));
			propToListener.clear();
		} else {
			// Single mode: the current text is cleaned, written back and checked, with an alert on
			// failure. oldName keeps the field text, because super.unInstall is not called.
			oldName = nameField.getText();
			String cleaned = NVUtil.cleanName(oldName);
			nameField.setText(cleaned);
			checkNotUnique(cleaned, mainApp, true);
		}
		multiMode = false;
	}

	protected void initialize() {
		super.initialize(getNameField(), getPane());
	}

	/**
	 * Look for syntax errors in scripted field contents
	 *
	 * @return true if no errors were found
	 */
	protected static boolean checkSyntax(CodeEditor codeEditor) {
		String code = codeEditor.getText();

		// Null or empty code counts as valid without parsing.
		if (code == null || code.length() == 0)
			return true;

		ScriptFunc parser = new ScriptFunc(code);
		if (parser.isInvalid()) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Error");
			alert.setHeaderText("Syntax Errors");
			alert.setContentText(parser.errorReport());

			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);

			alert.showAndWait();

			// Focus returns to the editor so the user can correct the script, and false lets the
			// caller reject it.
			codeEditor.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * The overloads default setter2 to setter and createDependencies to false.
	 */
	protected <U> void multiSetup(Property<U>[] props, Property<U> prop,
			U initialValue, Consumer<U> setter, boolean createDependencies) {
		multiSetup(props, prop, initialValue, setter, setter, createDependencies);
	}

	protected <U> void multiSetup(Property<U>[] props, Property<U> prop,
			U initialValue, Consumer<U> setter) {
		multiSetup(props, prop, initialValue, setter, setter, false);
	}

	protected <U> void multiSetup(Property<U>[] props, Property<U> prop,
			U initialValue, Consumer<U> setter, Consumer<U> setter2) {
		multiSetup(props, prop, initialValue, setter, setter2, false);
	}

	protected <U> void multiSetup(Property<U>[] props, Property<U> prop,
			U initialValue, Consumer<U> setter, Consumer<U> setter2, boolean createDependencies) {
		setter.accept(initialValue);

		// props needs at least one entry and a non-null first value, since equals is called on it.
		// Example: values 3, 3, 5 set diff at i = 2.
		U val = props[0].getValue();
		boolean diff = false;
		for (int i = 1; i < props.length; i++) {
			if (!val.equals(props[i].getValue())) {
				diff = true;
				break;
			}
		}

		if (!diff) {
			// All values are equal, so the shared property shows the common value and the
			// components are bound at once.
			setter2.accept(val);
			for (int i = 0; i < props.length; i++) {
				// Bidirectional binding lets edits flow both ways, while bind makes each component
				// property follow prop only.
				if (createDependencies)
					props[i].bindBidirectional(prop);
				else
					props[i].bind(prop);
			}
			return;
		}

		// Binding now would overwrite differing values with prop's current one, so binding waits
		// for the first change. Holding the listener in an ObjectProperty lets the lambda remove
		// itself.
		ObjectProperty<ChangeListener<U>> listener = new SimpleObjectProperty<>();

		listener.set(
				(o, oldVal, newVal) -> {
					for (int i = 0; i < props.length; i++) {
						if (createDependencies)
							props[i].bindBidirectional(prop);
						else
							props[i].bind(prop);
					}
					// One-shot: after binding, the listener removes itself and its map entry.
					prop.removeListener(listener.get());
					propToListener.remove(prop);
				});

		prop.addListener(listener.get());
		// Unchecked casts let listeners of any value type share one map.
		propToListener.put((Property<Object>)prop, (ChangeListener<Object>) listener.get());
	}

	@Override
	public T getModel() {
		return model;
	}

}
