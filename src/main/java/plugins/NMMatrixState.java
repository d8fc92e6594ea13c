/*
 * Holds the settings of a matrix-shaped state plug-in: a state kind, a non-negative flag, initial
 * and update expressions, a row and column count, a history length and a unit. The constructors
 * funnel everything through init, which also tags the component as a STATE, and copying is
 * refused.
 */
package plugins;

import java.util.Collection;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlTransient;

import nova.model.components.NMComponent;
import nova.model.components.NMPlugIn;
import nova.model.components.NMState;
import nova.project.util.CodeManager;
import nova.view.components.NVPlugIn;

public class NMMatrixState extends NMPlugIn {

	private ObjectProperty<NMState.TypeOf> typeOf;
	private BooleanProperty nonNeg;
	private StringProperty initial;
	private IntegerProperty rows;
	private IntegerProperty cols;
	private IntegerProperty history;
	private StringProperty unit;

	private CodeManager initialManager;
	private CodeManager derivativeManager;

	@XmlTransient
	private BooleanProperty historyProp = new SimpleBooleanProperty(false);

	public NMMatrixState() {
		// The defaults give a 1 by 1 stock with initial and update expressions of "0.0", a history
		// of 100 and an empty unit, so historyProp ends up false.
		this(NMState.TypeOf.STOCK, false, "0.0", "0.0", 1, 1, 100, "");
	}

	public NMMatrixState(NMState.TypeOf typeOf, Boolean nonNeg, String init, String expr, Integer rows, Integer cols, Integer history, String unit) {

		init(typeOf, nonNeg, init, expr, rows, cols, history, unit);
	}

	public void init(NMState.TypeOf typeOf, Boolean nonNeg, String init, String expr, Integer rows, Integer cols, Integer history, String unit) {

		this.typeOf = new SimpleObjectProperty<NMState.TypeOf>(typeOf);
		this.nonNeg = new SimpleBooleanProperty(nonNeg);
		this.initial = new SimpleStringProperty(init);
		// The update expression goes into the inherited code property rather than into a field of
		// this class.
		this.code = new SimpleStringProperty(expr);
		this.rows = new SimpleIntegerProperty(rows);
		this.cols = new SimpleIntegerProperty(cols);
		this.unit = new SimpleStringProperty(unit);
		this.history = new SimpleIntegerProperty(history);
		historyProp = new SimpleBooleanProperty(history == 0);

		componentType = ComponentType.STATE;
	}

	@Override
	public NMComponent<NVPlugIn> duplicate(Collection<NMComponent<?>> components, Map<NMComponent<?>, NMComponent<?>> map) {
		// Duplication is not supported for matrix states
		return null;
	}

}
