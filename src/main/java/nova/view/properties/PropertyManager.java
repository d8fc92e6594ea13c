/*
 * Holds the name-field handling and text-replacement hooks that property panels share. initialize
 * wires the name field with a key filter and a focus listener. When focus leaves, the listener
 * cleans the name, checks it with checkNotUnique and renames the state through mainApp only if the
 * check passes. oldName must be recorded with recordInitialName before the first rename, because
 * renames start from it. replace turns value-source names into text for replaceText, which
 * subclasses override, and only while the panel is alive.
 */
package nova.view.properties;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.util.DocRegistry;
import nova.util.NVUtil;
import nova.view.PropertyPaneController;
import nova.view.components.util.NameFilter;
import nova.view.components.util.ValueSource;
import nova.view.util.codemirror.CodeEditor;

/**
 * Superclass of all controllers
 * providing properties interface details.
 */
public class PropertyManager {

	/**
	 * Example: a source named "speed" becomes "DEPENDSON(this.speed);\n".
	 */
	public static final String DEPENDSON_FORMAT = "DEPENDSON(this.%s);\n";

	protected TextField nameField;
	protected String oldName;
	protected Pane parent;

	protected MainApp mainApp;
	protected boolean alive = false;

	public PropertyManager() {}

	public void init(PropertyPaneController pc, MainApp mainApp) {}

	public void initialize(TextField nameField, Pane parent) {
		this.nameField = nameField;
		this.parent = parent;
		// NameFilter sees each typed key before the field does.
		nameField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(nameField, parent));
		nameField.focusedProperty().addListener(
				(o, oldValue, newValue) -> {
					// Changes stay disabled while the field has focus. Gaining focus returns right
					// away, so only losing focus commits a name.
					mainApp.setChangesDisabled((boolean)newValue);
					if ((boolean)newValue) {
						mainApp.setChangesDisabled(true);
						return;
					}

					String newName = NVUtil.cleanName(nameField.getText());
					boolean notUnique = checkNotUnique(newName, mainApp, true);
					// The field is reset to oldName first, and the new name is shown only if it
					// passed the check. The rename itself goes ahead only then, with the cleaned
					// name.
					nameField.setText(oldName);
					if (!notUnique) {
						mainApp.renameState(oldName, newName);

						oldName = newName;
					}
					// Changes are re-enabled before the accepted name is written back, and
					// touchAll runs whether or not the rename happened.
					mainApp.setChangesDisabled(false);
					if (!notUnique)
						nameField.setText(newName);
					mainApp.touchAll();
				});
	}

	protected void recordInitialName(String s) {
		oldName = s;
	}

	/**
	 * Returns true when the name fails. Legality is checked first, and duplicates only for a legal
	 * name. An IllegalStateException from showAndWait is ignored, so the result is still returned
	 * when the dialog cannot block here.
	 */
	public static boolean checkNotUnique(String name, MainApp mainApp, boolean checkSelf) {
		String header = null;
		String content = null;
		boolean notUnique = !DocRegistry.isLegal(name);
		if (notUnique) {
			header = "Illegal Name";
			content = String.format("\"%s\" is not permitted as a variable name. Please choose another name.", name);
		} else if (notUnique = mainApp.isNameDuplicatedInCurrent(name, checkSelf)) {
			header = "Name In Use";
			content = String.format("\"%s\" is already being used by another component, parameter or CodeChip method. Please choose another name.", name);
		}

		if (notUnique) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Error");
			alert.setHeaderText(header);
			alert.setContentText(content);

			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);

			try {
				alert.showAndWait();
			} catch (IllegalStateException e) {}
		}
		return notUnique;
	}

	public void unInstall() {
		oldName = null;
	}

	/**
	 * The label's target must be a CodeEditor or a TextInputControl. The target then gets focus
	 * and the click is consumed.
	 */
	protected void fieldSelectAll(MouseEvent e) {
		Label label = (Label)e.getSource();
		Node n = label.getLabelFor();
		if (n instanceof CodeEditor)
			((CodeEditor)n).selectAll();
		else
			((TextInputControl)n).selectAll();
		n.requestFocus();
		e.consume();
	}

	public void replace(String text) {
		replaceText(text);
	}

	public void replace(ValueSource source, boolean createDependencies) {
		// Sources are ignored unless the panel is alive. A source "x" gives "DEPENDSON(this.x);\n"
		// with dependencies, or "x" without.
		if (!alive)
			return;

		if (createDependencies)
			replaceText(String.format(DEPENDSON_FORMAT, source.getName()));
		else
			replaceText(String.format("%s", source.getName()));
	}
	/**
	 * Replace selected text (to be overridden by subclasses).
	 */
	public void replaceText(String s) {}

	protected void unFocus(MouseEvent event) {
		// Moving focus to the parent pane makes a focused name field lose focus, which commits any
		// pending rename.
		parent.requestFocus();
		event.consume();
	}

	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	/**
	 * A hook that can be implemented by subclasses to verify
	 * that we can quit the application.
	 *
	 * @return true if it is safe to quit
	 */
	public boolean safeToQuit() {
		return true;
	}

	/**
	 * Subclasses override these defaults, which return null.
	 */
	public NMComponent<?> getModel() { return null; }

	public Pane getPane() { return null; }
}
