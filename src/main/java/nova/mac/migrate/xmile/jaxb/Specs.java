/*
 * Holds the JAXB-bound classes for the parts of an XMILE document around the model equations:
 * simulation settings, array dimensions, graphical functions, macros, behavior flags and
 * placeholders for content that is not modelled. JAXB fills the fields from XML by their
 * annotations, and most classes are plain field holders. Only SimSpecs turns its data into a
 * project object, NMClockParams, through toNova. Bogus and Style extend View.ViewObject so they
 * can sit in a view's mixed object list.
 */
package nova.mac.migrate.xmile.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import nova.project.NMClockParams;

public class Specs {
	/**
	 * Empty marker type: an element mapped to it carries no data, so only whether the field is
	 * null tells if the element was present.
	 */
	public static class Assert {
	}

	@XmlType(name="non_negative", namespace=Xmile.NS)

	public static class NonNeg {
		@XmlElement(namespace = Xmile.NS)
		Assert non_negative;
	}

	@XmlType(name = "bogus", namespace = Xmile.ISEENS)
	
	
	public static class Bogus extends View.ViewObject {
		/*
		 * This is a place-holder for stuff in the xml
		 * that isn't in the schema yet, or is ISEE extensions
		 * that can't be represented in the schema.
		 * Its content is collected but otherwise ignored.
		 */
		@XmlAnyElement(lax = true)
		private List<Object> anything;
	}
	@XmlType(name = "behavior", namespace = Xmile.NS)

	public static class Behavior {
		@XmlElement(namespace = Xmile.NS)
		Assert non_negative;
		@XmlElement(namespace = Xmile.NS)
		NonNeg stock;
		@XmlElement(namespace = Xmile.NS)
		NonNeg flow;

		/**
		 * Returns true if a non_negative marker appears at top level, under stock or under flow.
		 * For example, a behavior holding only a flow with non_negative yields true, and an empty
		 * behavior yields false. The wrappers are null-checked first because either may be absent.
		 */
		public boolean isNonNeg() {
			if (non_negative != null) return true;
			if (stock != null && stock.non_negative != null) return true;
			if (flow != null && flow.non_negative != null) return true;
			return false;
		}
	}

	@XmlType(name = "macro", namespace = Xmile.NS)

	public static class Macro {
		/**
		 * Macro parameter: the element text goes to value and the default attribute, if given,
		 * goes to dflt.
		 */
		public static class MParm {
			@XmlAttribute(name="default")
			String dflt;
			@XmlValue
			String value;
		}
		@XmlAttribute
		String name;
		@XmlAttribute
		String filter;
		@XmlAttribute
		String namespace;
		@XmlElement(name = "doc", namespace = Xmile.NS)
		String doc;
		@XmlElement(name = "format", namespace = Xmile.NS)
		String format;
		@XmlElement(name = "parm", namespace = Xmile.NS)
		ArrayList<MParm> parms;
		@XmlElement
		Specs.SimSpecs sim_specs;
		/**
		 * Variables sit inside a variables wrapper; the element name aux, flow or stock picks the
		 * Model.Variable subclass each entry is built as, in document order.
		 */
		@XmlElementWrapper(name = "variables", namespace = Xmile.NS)
		@XmlElements({
				@XmlElement(name = "aux", type = Model.Variable.Aux.class, namespace = Xmile.NS),
				@XmlElement(name = "flow", type = Model.Variable.Flow.class, namespace = Xmile.NS),
				@XmlElement(name = "stock", type = Model.Variable.Stock.class, namespace = Xmile.NS),
		})
		ArrayList<Model.Variable> variables;

		@XmlElement(name = "eqn", namespace = Xmile.NS)
		String eqn;
		
		@XmlElementWrapper(name = "views",namespace = Xmile.NS)
		@XmlElement(name="view", namespace = Xmile.NS)
		public ArrayList<View> views;
	}

	@XmlType(name = "dimension", namespace = Xmile.NS)

	public static class Dimension {

		@XmlType(name = "element", namespace = Xmile.NS)

		static class Elem {
			@XmlAttribute
			String name;
			public Elem() {
				
			}
			public Elem(String e) {
				name = e;
			}
		}

		@XmlAttribute
		String name;
		@XmlAttribute
		Integer size;
		@XmlElement(name = "elem", namespace = Xmile.NS)
		ArrayList<Elem> elems;
		/**
		 * No-arg constructor that JAXB uses to create instances while reading.
		 */
		public Dimension() {
			
		}
		/**
		 * Builds a dimension given only by its size; elems stays null.
		 */
		public Dimension(String n, Integer s) {
			name = n;
			size = s;
		}
		/**
		 * Builds a dimension from element names, one Elem per name in the given order, while size
		 * stays null; passing no names gives an empty list.
		 */
		public Dimension(String n, String... elems) {
			name = n;
			this.elems = new ArrayList<>();
			for (String e : elems) {
				this.elems.add(new Elem(e));
			}
		}
	}

	@XmlType(name = "gf", namespace = Xmile.NS)
	public static class GF {
		@XmlElement(namespace = Xmile.NS)
		Scale xscale;
		@XmlElement(namespace = Xmile.NS)
		Scale yscale;
		@XmlElement(namespace = Xmile.NS)
		String xpts;
		@XmlElement(namespace = Xmile.NS)
		String ypts;
	}

	@XmlType(name = "scale", namespace = Xmile.NS)
	public static class Scale {
		@XmlAttribute
		Double min;
		@XmlAttribute
		Double max;
	}

	@XmlType(name = "format", namespace = Xmile.NS)
	public static class Format {
		@XmlAttribute
		Double precision;
	}

	@XmlType(name = "connection", namespace = Xmile.NS)
	public static class Connection {
		@XmlAttribute
		String to;
		@XmlAttribute
		String from;
	}

	
	@XmlType(name = "style", namespace = Xmile.NS)
	public static class Style extends View.ViewObject {
		/*
		 * This is a place-holder for stuff in the xml
		 * that isn't in the schema yet.
		 * Its content is collected but otherwise ignored.
		 */
		@XmlAnyElement(lax = true)
		private List<Object> anything;
	}

	
	@XmlType(name = "sim_specs", namespace = Xmile.NS)
	public static class SimSpecs {
		@XmlType(name="run", namespace = Xmile.NS)
		public static class Run {
			@XmlAttribute
			public String by;
		}
		@XmlType(name="dt", namespace = Xmile.NS)
		public static class DT {
			/**
			 * When reciprocal is true, value is read as steps per time unit rather than the step
			 * itself.
			 */
			@XmlAttribute public Boolean reciprocal;
			@XmlValue public Double value;
			public DT() {
				
			}
			public DT(Double val) {
				value = val;
			}
		}
		// XMILE's default integration method, kept when the attribute is absent.
		@XmlAttribute public String method = "Euler";
		@XmlAttribute(name="time_units") public String time_units;
		@XmlAttribute public Double pause;
		
		/**
		 * Defaults kept when the element is missing: start 0, stop 100 and a dt of 0.1 with no
		 * reciprocal flag.
		 */
		@XmlElement(namespace = Xmile.NS) public Double start = 0.0;
		@XmlElement(namespace = Xmile.NS) public Double stop = 100.0;
		@XmlElement(namespace = Xmile.NS) public DT dt = new DT(0.1);
		@XmlElement(namespace = Xmile.NS) public Run run;
		
		public NMClockParams toNova() {
			// Turns a reciprocal dt into a step length: value 4 with reciprocal true gives 0.25,
			// while a null or false flag passes value through, so the default 0.1 stays 0.1.
			Double d = dt.reciprocal == null || !dt.reciprocal ? dt.value : 1 / dt.value;
			NMClockParams clp = new NMClockParams(start, stop, d, method);
			// setUnit is called only when the time_units attribute was present.
			if(time_units!=null) clp.setUnit(time_units);
			return clp;
			
		}
	}

	
}
