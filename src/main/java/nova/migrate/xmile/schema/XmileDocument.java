/*
 * Root of the JAXB binding for an xmile document: each child element fills the field it maps to.
 * These include header, simulation specs, units, dimensions, styles, behavior, models, macros and
 * two XMLtoSE blocks. initModels must run after unmarshalling and before the models are used;
 * ProjectConverter calls it in its constructor. The nested classes bind header content, and
 * NameAdapter normalises names as they are read.
 */
package nova.migrate.xmile.schema;

import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import nova.migrate.nova2.XMLtoSE;
import nova.util.NVUtil;

@XmlRootElement(name = "xmile", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
public class XmileDocument {

	private static String namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0";
	private static String legacyNamespace = "http://iseesystems.com/XMILE";

	// attributes
	@XmlAttribute
	private Double version;

	// elements
	@XmlElement
	private HeaderElement header;

	/**
	 * With no name or namespace given, the element name is the field name, simSpecs, in the
	 * package's default namespace, not the sim_specs name on SimSpecsElement's type.
	 */
	@XmlElement
	public SimSpecsElement simSpecs;

	/**
	 * unit elements are read only inside a model_units wrapper; without that wrapper the list
	 * stays null.
	 */
	@XmlElementWrapper(name = "model_units")
	@XmlElement(name = "unit")
	private ArrayList<UnitElement> units;

	@XmlElementWrapper(name = "dimensions", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	@XmlElement(name = "dim", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	private ArrayList<DimensionElement> dimensions;

	/**
	 * style elements repeat directly under the root with no wrapper, each becoming one
	 * StyleElement in document order.
	 */
	@XmlElement(name = "style", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	private ArrayList<StyleElement> styles;

	@XmlElement
	public BehaviorElement behavior;

	/**
	 * ProjectConverter reads this public list directly; each model element becomes one
	 * ModelElement, in document order.
	 */
	@XmlElement(name = "model", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	public ArrayList<ModelElement> models;

	@XmlElement(name = "macro")
	private ArrayList<MacroElement> macros;

	@XmlElement(name = "prefs")
	private XMLtoSE preferences;

	@XmlElement(name = "sensi_specs")
	private XMLtoSE sensiSpecs;

	/**
	 * Calls init on each model in list order. models must be non-null, which means at least one
	 * model element was read.
	 */
	public final void initModels() {

		for (ModelElement model : models) {
			model.init();
		}

	}

	/**
	 * Groups option settings from the header's options element. Each nested class binds a few
	 * Boolean or Integer attributes, and element names follow the field names.
	 */
	static final class SimOptions {

		@XmlAttribute
		private String name;

		@XmlElement
		private PairFlags dataLists;

		public static final class PairFlags {

			@XmlAttribute
			private Boolean first;

			@XmlAttribute
			private Boolean second;

		}

		@XmlElement
		private FlagElement extraLists;

		public static final class FlagElement {

			@XmlAttribute
			private Boolean flag;
		}

		@XmlElement
		private BoundsElement dimensionRefs;

		public static final class BoundsElement {

			@XmlAttribute
			private Integer width;

			@XmlAttribute
			private Integer height;
		}

		@XmlElement
		private XMLtoSE flags;

		@XmlElement
		private SwitchFlags pairFlags;

		public static final class SwitchFlags {

			@XmlAttribute
			private Boolean enabled;

			@XmlAttribute
			private Boolean visible;
		}

		@XmlElement
		private SingleFlag singleFlag;

		public static final class SingleFlag {

			@XmlAttribute
			private Boolean flag;
		}

		@XmlElement
		private Boolean boolFlag;

		@XmlElement
		private XmileDocument.SimOptions.ElementFlags elementFlag;

		@XmlElement
		private XmileDocument.SimOptions.TripleFlags optionFlag;

		public static final class TripleFlags {

			@XmlAttribute
			private Boolean first;

			@XmlAttribute
			private Boolean second;

			@XmlAttribute
			private Boolean third;

		}

		public static final class ElementFlags {

			@XmlAttribute
			private Boolean first;

			@XmlAttribute
			private Boolean second;

			@XmlAttribute
			private Boolean third;

		}

		@XmlElement
		private XMLtoSE textFlag;
	}


	/**
	 * Most header fields are strings read from child elements named after each field; options,
	 * smile, product and includes bind to the nested classes.
	 */
	public static final class HeaderElement {

		@XmlElement(name = "options")
		private SimOptions options;


		@XmlElement
		private String vendor;

		/**
		 * smile is the only header child given an explicit name and namespace.
		 */
		@XmlElement(name = "smile", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
		private MetadataElement smile;

		@XmlElement
		private TextValue product;

		@XmlElement
		private String name;


		@XmlElement
		private String author;

		@XmlElement
		private String company;

		@XmlElement
		private String phone;

		@XmlElement
		private String email;


		@XmlElement
		private StringLists includes;


		@XmlElement
		private String caption;


		@XmlElement
		private String created;

		@XmlElement
		private String modified;

		@XmlElement
		private String uuid;


		@XmlElement
		private String image;

		public HeaderElement() {
			new SimOptions();
		}

	}

	/**
	 * name and type come from attributes, count from a child element.
	 */
	public static final class MetadataElement {

		@XmlAttribute
		private String name;

		@XmlAttribute
		private String type;

		@XmlElement
		private Integer count;

	}

	/**
	 * Keeps the element's text content together with its optional language and format attributes.
	 */
	public static final class TextValue {

		@XmlAttribute
		private String language;

		@XmlAttribute
		private String format;

		@XmlValue
		private String text;

	}

	/**
	 * Each list gathers repeated child elements that share its field name, as strings in document
	 * order.
	 */
	public static final class StringLists {

		@XmlElement
		private ArrayList<String> items;

		@XmlElement
		private ArrayList<String> dims;

		@XmlElement
		private ArrayList<String> refs;

		@XmlElement
		private ArrayList<String> names;

		@XmlElement
		private ArrayList<String> values;

	}

	/**
	 * Only incoming names are normalised: unmarshal casts the value to String and returns
	 * NVUtil.cleanName of it, while marshal returns the string as is. A value that is not a String
	 * fails the cast with ClassCastException.
	 */
	public static final class NameAdapter extends XmlAdapter {

		private static String identity(String value) throws Exception {
			return value;
		}

		private static String cleanName(String value) throws Exception {
			return NVUtil.cleanName(value);
		}

		@Override
		public final Object marshal(final Object value) throws Exception {
			return identity((String) value);
		}

		@Override
		public final Object unmarshal(final Object value) throws Exception {
			return cleanName((String) value);
		}

	}

	/**
	 * name is an attribute and value a child element; each alias child adds one string to aliases.
	 */
	public static final class UnitElement {

		@XmlAttribute
		private String name;

		@XmlElement
		private String value;

		@XmlElement(name = "alias")
		private ArrayList<String> aliases;

		public UnitElement() {
		}

		/**
		 * The aliases array is copied into a new ArrayList in argument order, so later changes to
		 * the caller's array do not reach this list.
		 */
		private UnitElement(String name, String value, String... aliases) {

			this.aliases = new ArrayList<String>();
			this.aliases.addAll(Arrays.asList(aliases));

		}

	}

}
