/*
 * Root of the JAXB mapping for an XMILE file: unmarshalling the xmile element fills a Xmile object
 * with header, simulation specs, units, dimensions, styles, behavior, models and macros. The
 * nested header, contact, product and options classes are plain holders of attributes and
 * elements. Clean is the adapter that other classes use to normalize names on read. After
 * unmarshalling, initialize calls Model.initialize on every parsed model.
 */
package nova.mac.migrate.xmile.jaxb;

import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import nova.util.NVUtil;

@XmlRootElement(name = "xmile", namespace = Xmile.NS)
public class Xmile {
	/**
	 * Reading passes each value through NVUtil.cleanName, while writing returns it unchanged, so
	 * the mapping only acts in one direction.
	 */
	public static class Clean extends XmlAdapter<String, String> {
		@Override
		public String unmarshal(String s) throws Exception {
			return NVUtil.cleanName(s);
		}

		@Override
		public String marshal(String s) throws Exception {
			return s;
		}
	}

	/**
	 * Namespace for the standard XMILE elements, passed in annotations here and in Specs and View.
	 */
	public static final String NS = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0";
	/**
	 * Namespace for vendor extension elements, used by Specs.Bogus.
	 */
	public static final String ISEENS = "http://iseesystems.com/XMILE";

	// ==================================
	// Header
	// ==================================
	public static class Contact {
		@XmlElement
		public ArrayList<String> address;
		@XmlElement
		public ArrayList<String> phone;
		@XmlElement
		public ArrayList<String> fax;
		@XmlElement
		public ArrayList<String> email;
		@XmlElement
		public ArrayList<String> website;
	}

	public static class Product {
		@XmlAttribute
		public String version;
		@XmlAttribute
		public String lang;
		@XmlValue
		public String name;
	}

	public static class Smile {
		@XmlAttribute
		public String version;
		@XmlAttribute
		public String namespace;
		@XmlElement
		public Integer uses_arrays;
	}

	// ================================================
	// OPTIONS
	// ================================================

	static class Options {

		public static class UsesArrays {
			@XmlAttribute
			Integer maximum_dimensions;
			@XmlAttribute
			Integer invalid_index_value;
		}

		public static class UsesConveyor {
			@XmlAttribute
			Boolean arrest;
			@XmlAttribute
			Boolean leak;
		}

		public static class UsesEventPosters {
			@XmlAttribute
			Boolean messages;
		}

		public static class UsesInputs {
			@XmlAttribute
			Boolean numeric_input;
			@XmlAttribute
			Boolean list;
			@XmlAttribute
			Boolean graphical_input;
		}

		public static class UsesMacros {
			@XmlAttribute
			Boolean recursive_macros;
			@XmlAttribute
			Boolean options_filters;
		}

		public static class UsesOutputs {
			@XmlAttribute
			Boolean numeric_display;
			@XmlAttribute
			Boolean lamp;
			@XmlAttribute
			Boolean guage;

		}

		public static class UsesQueue {
			@XmlAttribute
			Boolean overflow;
		}

		@XmlAttribute
		public String namespace;
		@XmlElement
		public UsesConveyor uses_conveyor;
		@XmlElement
		public UsesQueue uses_queue;
		@XmlElement
		public UsesArrays uses_arrays;
		/**
		 * uses_submodels and uses_annotation are markers: a non-null Specs.Assert means the
		 * element was present.
		 */
		@XmlElement
		public Specs.Assert uses_submodels;
		@XmlElement
		public UsesMacros uses_macros;
		@XmlElement
		public UsesEventPosters uses_event_posters;
		@XmlElement
		public Boolean has_model_view;
		@XmlElement
		public UsesOutputs uses_outputs;
		@XmlElement
		public UsesInputs uses_inputs;
		@XmlElement
		public Specs.Assert uses_annotation;
	}

	// =====================================
	// MODEL ELEMENT
	// =====================================

	public static class ModelUnit {

		@XmlAttribute
		String name;
		@XmlElement
		String eqn;
		@XmlElement(name = "alias")
		ArrayList<String> aliases;

		public ModelUnit() {

		}

		/**
		 * Copies the varargs aliases into a new list, so a call with no aliases yields an empty
		 * list rather than null; the no-arg constructor is the one JAXB uses while reading.
		 */
		public ModelUnit(String name, String eqn, String... aliases) {
			this.name = name;
			this.eqn = eqn;
			this.aliases = new ArrayList<>();
			this.aliases.addAll(Arrays.asList(aliases));
		}
	}

	public static class Header {
		// options are created by default.
		@XmlElement(name = "options")
		public Options options = new Options();
		@XmlElement
		public String name;
		@XmlElement(name = "smile", namespace = Xmile.NS)
		public Smile smile;
		@XmlElement
		public Product product;
		@XmlElement
		public String caption;
		@XmlElement
		public String author;
		@XmlElement
		public String affiliation;
		@XmlElement
		public String client;
		@XmlElement
		public String copyright;
		@XmlElement
		public Contact contact;
		@XmlElement
		public String created;
		@XmlElement
		public String modified;
		@XmlElement
		public String includes;
		@XmlElement
		public String vendor;
		@XmlElement
		public String uuid;

	}

	@XmlElement
	public Header header;

	@XmlAttribute
	public Double version;

	@XmlElement
	public Specs.SimSpecs sim_specs;

	/**
	 * Units sit inside a model_units wrapper, one unit element per entry.
	 */
	@XmlElementWrapper(name = "model_units")
	@XmlElement(name = "unit")
	public ArrayList<ModelUnit> modelunits;

	@XmlElementWrapper(name = "dimensions", namespace = Xmile.NS)
	@XmlElement(name = "dim", namespace = Xmile.NS)
	public ArrayList<Specs.Dimension> dimensions;

	@XmlElement(name = "style", namespace = Xmile.NS)
	public ArrayList<Specs.Style> style;

	@XmlElement
	public Specs.Behavior behavior;

	// Xmile can have multiple <model> elements.
	@XmlElement(name = "model", namespace = Xmile.NS)
	public ArrayList<Model> models;

	@XmlElement(name = "macro")
	public ArrayList<Specs.Macro> macros;

	/**
	 * prefs and sensi_specs use the empty marker type, so only their presence is recorded, not
	 * their content.
	 */
	@XmlElement(name = "prefs")
	public Specs.Assert prefs;
	@XmlElement(name = "sensi_specs")
	public Specs.Assert sensi_specs;

	/**
	 * Calls Model.initialize on each model in document order; run it once unmarshalling has filled
	 * models.
	 */
	public void initialize() {
		for (Model m : models) {
			m.initialize();
		}
	}
}
