package nova.project.util;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import nova.model.components.ConnectorSource;
import nova.model.components.NMComponent;
import nova.model.components.NMConnectorTarget;
import nova.util.CanvasConnectorManager.Locus;

/**
 * Links one source connector to one target connector. The names are what gets written as XML
 * attributes. The references are transient and are rebuilt from the names by initialize.
 */
public class Dependency implements Cloneable {

	private ObjectProperty<ConnectorSource> source = new SimpleObjectProperty<>();
	private ObjectProperty<NMConnectorTarget<?>> target = new SimpleObjectProperty<>();
	private StringProperty sourcename = new SimpleStringProperty();
	private StringProperty targetname = new SimpleStringProperty();
	private BooleanProperty fulfilled = new SimpleBooleanProperty(false);
	private ObjectProperty<Locus> locus = new SimpleObjectProperty<>(Locus.NEUTRAL);

	public Dependency() {

	}

	public Dependency(ConnectorSource s, NMConnectorTarget<?> t) {
		this(s, t, Locus.NEUTRAL);
	}

	/**
	 * Both s and t must be non-null, since their names are read here. The setters also attach
	 * rename listeners.
	 */
	public Dependency(ConnectorSource s, NMConnectorTarget<?> t, Locus l) {
		setSource(s);
		setSourceName(s.getName());
		setTarget(t);
		setTargetName(t.getName());
		setLocus(l);
	}

	/** Get or set a reference to the source connector that is part of this dependency. */

	@XmlTransient
	public ConnectorSource getSource() {
		return source.get();
	}

	public void setSource(ConnectorSource s) {
		source.set(s);
		// Keeps the stored source name in step with later renames of the connector, so the saved
		// attribute stays current. Each call adds one more listener.
		if (s != null) s.nameProperty().addListener((observable, oldValue, newValue) -> {
			setSourceName(newValue);
		});
	}

	public ObjectProperty<ConnectorSource> sourceProperty() {
		return source;
	}

	/** Get or set a reference to the target connector that is part of this dependency. */
	@XmlTransient
	public NMConnectorTarget<?> getTarget() {
		return target.get();
	}

	public void setTarget(NMConnectorTarget<?> t) {
		target.set(t);
		// Same as for the source: the target name follows renames of the connector.
		if (t != null) t.nameProperty().addListener((observable, oldValue, newValue) -> {
			setTargetName(newValue);
		});
	}

	public ObjectProperty<NMConnectorTarget<?>> targetProperty() {
		return target;
	}

	/** Get or set the name of the source model component that is part of this dependency. */
	@XmlAttribute(name = "source")
	public String getSourceName() {
		return sourcename.get();
	}

	public void setSourceName(String s) {
		sourcename.set(s);
	}

	public StringProperty sourceNameProperty() {
		return sourcename;
	}

	/** Get or set the name of the target model component that is part of this dependency. */
	@XmlAttribute(name = "target")
	public String getTargetName() {
		return targetname.get();
	}

	public void setTargetName(String s) {
		targetname.set(s);
	}

	public StringProperty targetNameProperty() {
		return targetname;
	}

	/** Get or set whether this dependency is fulfilled. */
	@XmlAttribute(name = "fulfilled")
	public Boolean isFulfilled() {
		return fulfilled.get();
	}

	public void setFulfilled(Boolean f) {
		fulfilled.set(f);
	}

	public BooleanProperty fulfilledProperty() {
		return fulfilled;
	}

	/** Indicates which components in the dependency are in the same locus (same canvas, same container, etc.) */
	@XmlAttribute(name = "locus")
	public Locus getLocus() {
		return locus.get();
	}

	public void setLocus(Locus l) {
		locus.set(l);
	}

	public ObjectProperty<Locus> locusProperty() {
		return locus;
	}

	/** Determine equality including the locus, which depends on the state of the application even when the source and target are constant. */
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Dependency)) {
			return false;
		}else {
			// Source and target must be set on both dependencies. Locus is compared too, so the
			// same pair in different loci is unequal.
			if(((Dependency)o).source.get().equals(source.get())
			&& ((Dependency)o).target.get().equals(target.get())
			&& ((Dependency)o).locus.get().equals(locus.get())) {
				return true;
			}
		}
		return false;
	}

	/** Initialize this dependency, which involves mapping the transient string values of the depedency
	 * to the actual references to model components. */
	public void initialize(NMComponent.ValueSourceConverter mapper) {
		// Uses the setters, so rename listeners are attached as well. A name
		// that maps to a component of the wrong kind fails the cast with ClassCastException.
		setSource((ConnectorSource)mapper.fromString(sourcename.get()));
		setTarget((NMConnectorTarget<?>)mapper.fromString(targetname.get()));
	}

	/** Dependency clone method. */
	@Override
	public Dependency clone() {
		// The fulfilled flag is not carried over, so the clone starts unfulfilled.
		return new Dependency(source.get(), target.get(), locus.get());
	}
}
