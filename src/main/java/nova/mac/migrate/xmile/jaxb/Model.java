/*
 * Maps an XMILE model element onto Java objects through JAXB annotations and converts its stocks,
 * flows and auxiliaries into Nova components. initialize must run before conversion: it orders the
 * variables flows first, then stocks, then auxiliaries, and gives each variable a back-reference
 * to its model. Each toNova builds its component, then calls Variable.initialize. That call copies
 * the name and documentation, plus size, caption and position when a view entry of the same name
 * exists. Stocks link to flows already converted, and auxiliaries with a graphical function get
 * their points from doGf.
 */
package nova.mac.migrate.xmile.jaxb;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import nova.model.components.NMComponent;
import nova.model.components.NMFlow;
import nova.model.components.NMGraphFunc;
import nova.model.components.NMState;
import nova.model.components.NMTerm;
import nova.util.NVUtil;

@XmlType(name = "model", namespace = Xmile.NS)
public class Model {

	@XmlJavaTypeAdapter(Xmile.Clean.class)
	@XmlAttribute public String name;
	@XmlAttribute public String resource;
	@XmlAttribute public String run;
	@XmlAttribute public String password;

	@XmlElementWrapper(name = "variables", namespace = Xmile.NS)
	@XmlElements({
		@XmlElement(name = "aux", type = Variable.Aux.class, namespace = Xmile.NS),
		@XmlElement(name = "flow", type = Variable.Flow.class, namespace = Xmile.NS),
		@XmlElement(name = "stock", type = Variable.Stock.class, namespace = Xmile.NS)
	})
	public ArrayList<Variable> variables;
	
	/**
	 * The views wrapper holds several element kinds, and getMyView uses only the View entries.
	 */
	@XmlElementWrapper(name = "views", namespace = Xmile.NS)
	@XmlElements({
		@XmlElement(name = "view", type = View.class, namespace = Xmile.NS),
		@XmlElement(name = "style", type = Specs.Style.class, namespace = Xmile.NS),
		@XmlElement(name = "templates", type = Specs.Assert.class, namespace = "http://iseesystems.com/XMILE"),
		@XmlElement(name = "stories", type = Specs.Bogus.class, namespace = "http://iseesystems.com/XMILE")
	})
	public ArrayList<?> views;
	
	public Model() {
	}

	
	/**
	 * Returns the first view component whose name exactly equals the variable's uncleaned name,
	 * scanning views in document order.
	 */
	private View.VComponent getMyView(Variable var) {
		String compName = var.name;
		// A model without a views element (views are optional in XMILE) has no view to match.
		if (this.views == null) return null;
		for (Object vObj : this.views) {
			if (! (vObj instanceof View)) continue;
			View view = (View)vObj;
			for (View.ViewObject elem : view.viewObjects) {
				if (! (elem instanceof View.VComponent)) continue;
				View.VComponent candidate = (View.VComponent)elem;
				if (candidate.name.equals(compName)) return candidate;
			}
		}
		return null;
	}
	
	public void initialize() {
		// Ordinals are 0 for flows, 1 for stocks and 2 for auxiliaries, so flows come before the
		// stocks that link to them. List.sort is stable, so document order is kept within each
		// kind.
		variables.sort((a,b) -> a.getOrdinal() - b.getOrdinal());
		for (Variable var : variables) {
			// Variable.initialize reads this back-reference, so converting a variable before this
			// runs fails on the null model.
			var.model = this;
		}
	}


	public abstract static class Variable implements Comparable<Variable> {
		
		protected Model model;
	 	@XmlJavaTypeAdapter(Xmile.Clean.class)
	 	@XmlAttribute public String name;
		@XmlElement(namespace = Xmile.NS) public String eqn;
		@XmlElement(namespace = Xmile.NS) public String unit;
		@XmlElement(namespace = Xmile.NS) public String doc;
		@XmlElement(name = "scale", namespace = Xmile.NS) public Specs.Scale scale;
		@XmlElement(name = "event_poster", namespace = Xmile.NS) public Specs.Bogus event_poster;

		public Variable () {
		}
		public Variable (String name, String eqn, String unit) {
			super();
			this.name = name;
			this.eqn = eqn;
			this.unit = unit;
		}
		@Override
		public String toString() {
			return name;
		}
		/**
		 * Each toNova calls this after its own settings. It returns the matching view component,
		 * or null when there is none, in which case size and position are left unset.
		 */
		protected View.VComponent initialize(NMComponent<?> comp) {
			comp.setName(NVUtil.cleanName(this.name));
			comp.setNameBase(NVUtil.cleanName(this.name));
			comp.setComment(doc);
			View.VComponent v = model.getMyView(this);
			if (v == null) return null;
			// Only some component types have these setters; the rest are skipped
			try {
				// getMethod needs the exact parameter type, so a setter declared with a primitive
				// double is not found and is skipped, just like a missing one.
				Method setter = comp.getClass().getMethod("setWidth", Double.class);
				setter.invoke(comp, v.width);
			} catch (Exception e) {
				// no action
			}
			try {
				Method setter = comp.getClass().getMethod("setHeight", Double.class);
				setter.invoke(comp, v.height);
			} catch (Exception e) {
				// no action
			}
			try {
				Method setter = comp.getClass().getMethod("setCaption", String.class);
				setter.invoke(comp, v.name);
			} catch (Exception e) {
				// no action
			}
			// Position is set for every component that has a view entry, whatever its type.
			comp.setX(v.x);
			comp.setY(v.y);
			
			return v;
		}
		@Override
		public int compareTo(Model.Variable arg0) {
			// Uses the same order as the sort in Model.initialize; subtraction cannot overflow
			// with ordinals from 0 to 2.
			return getOrdinal() - arg0.getOrdinal();
		}

		public abstract int getOrdinal();
		public abstract NMComponent<?> toNova(Xmile xmile, HashMap<String, NMComponent<?>> nameToComp);
		
		@XmlType(namespace = Xmile.NS)
		static class Stock extends Variable {
			@XmlElement(name = "inflow", namespace = Xmile.NS)
			public ArrayList<String> inflows;
			@XmlElement(name = "outflow", namespace = Xmile.NS)
			public ArrayList<String> outflows;
			
			public Stock() {
			}
			public Stock(String name, String eqn, String unit) {
				super(name, eqn, unit);
			}
			@Override
			public NMState toNova(Xmile xmile, HashMap<String, NMComponent<?>> nameToComp) {
				NMState state = new NMState();
				Specs.Behavior behavior = xmile.behavior;
				// Only the document-wide behavior can make a stock non-negative here.
				if (behavior != null && behavior.isNonNeg()) {
					state.setNonNeg(true);
				}
				state.setInitial(eqn);
				state.setUnit(unit);
				// A flow listed as an inflow gets this stock as its outflow name, and an outflow
				// gets it as its inflow name. Names not yet in the map are skipped.
				if (inflows != null) for (String inflow : inflows) {
					NMFlow flow = (NMFlow)nameToComp.get(NVUtil.cleanName(inflow));
					if (flow != null) flow.setOutFlowName(name);
				}
				if (outflows != null) for (String outflow : outflows) {
					NMFlow flow = (NMFlow)nameToComp.get(NVUtil.cleanName(outflow));
					if (flow != null) flow.setInFlowName(name);
				}
				initialize(state);
				return state;
			}
			@Override
			public int getOrdinal() {
				return 1;
			}
		}
		@XmlType(namespace = Xmile.NS)
		 public static class Flow extends Variable {
			
			@XmlElement(name = "non_negative", namespace = Xmile.NS)
			public Specs.Assert non_negative;
			@XmlElement(name = "gf", namespace = Xmile.NS)
			public Specs.GF gf;
			

			public Flow() {
			}
			public Flow(String name, String eqn, String unit) {
				super(name, eqn, unit);
			}
			@Override
			public int getOrdinal() {
				return 0;
			}
			@Override
			public NMFlow toNova(Xmile xmile, HashMap<String, NMComponent<?>> nameToComp) {
				NMFlow flow = new NMFlow();
				Specs.Behavior behavior = xmile.behavior;
				// Either a non_negative element on the flow or the document-wide behavior makes it
				// one-directional.
				if (non_negative != null || (behavior != null && behavior.isNonNeg())) {
					flow.setBiflow(false);
				}
				flow.setCode(eqn);
				flow.setUnit(unit);
				View.VFlow vflow;
				vflow = (View.VFlow)initialize(flow);
				// The first and last points of the view's path become the flow's in and out
				// connection coordinates.
				if (vflow != null && vflow.pts != null) {
					View.VFlow.Pt iPt = vflow.pts.get(0);
					View.VFlow.Pt oPt = vflow.pts.get(vflow.pts.size() - 1);
					flow.setCInX(iPt.x);
					flow.setCInY(iPt.y);	
					flow.setCOutX(oPt.x);
					flow.setCOutY(oPt.y);
					flow.setMigrating(true);
				}
			 return flow;
			}
		 }
		@XmlType(namespace = Xmile.NS)
		public static class Aux extends Variable {
			@XmlAttribute public String access;
			@XmlElement(namespace = Xmile.NS)
			public Specs.Dimension dimension;
			@XmlElement(namespace = Xmile.NS)
			public Specs.GF gf;
			@XmlElement(name = "element", namespace = Xmile.NS)
			public ArrayList<Element> elements;
			
			public Aux() {
			}

			
			
			public Aux(String name, String eqn, String unit) {
				super(name, eqn, unit);
			}



			@XmlType(namespace = "")
			static class Element {
				@XmlAttribute public Integer subscript;
				
				static class GFElement extends Element {
					@XmlElement
					Specs.GF gf;
				}
				static class EqnElement extends Element {
					@XmlElement
					String eqn;
				}
			}



			@Override
			public int getOrdinal() {
				return 2;
			}



			@Override
			public NMComponent<?> toNova(Xmile xmile, HashMap<String, NMComponent<?>> nameToComp) {
				NMTerm t = new NMTerm();
				t.setCode(this.eqn);
				t.setUnit(this.unit);
				// doGf runs before initialize and may rewrite eqn, after setCode has already been
				// given the original text.
				if (gf != null) doGf(t);
				initialize(t);
				return t;
			}



			private void doGf(NMTerm t) {
				Double minX;
				Double maxX;
				t.setGraphFunc(true);
				NMGraphFunc gf = t.getMyGraphFunc();
				// Without an xscale, the x range runs from the smallest to the largest listed x
				// point; for xpts 0,5,10 that is 0 to 10.
				if (this.gf.xscale == null) {
					String[] spts = this.gf.xpts.split(",");
					Double[] pts = Arrays.asList(spts).stream().map(s -> Double.parseDouble(s))
								.toArray(l -> new Double[l]);
					Arrays.sort(pts);
					minX = pts[0];
					maxX = pts[pts.length - 1];
				} else {
					minX = this.gf.xscale.min;
					maxX = this.gf.xscale.max;
				}
				String[] vpts = this.gf.ypts.split(",");
				Double[] vals = Arrays.asList(vpts).stream().map(s -> Double.parseDouble(s))
						.toArray(l -> new Double[l]);
				// The y scale is optional in XMILE; without one the range of the y values is used.
				Double minY = this.gf.yscale == null ? Collections.min(Arrays.asList(vals)) : this.gf.yscale.min;
				Double maxY = this.gf.yscale == null ? Collections.max(Arrays.asList(vals)) : this.gf.yscale.max;
				// The point count follows the y values. Listed x points are sorted and then paired
				// with the y values by index, while the y values keep their file order.
				Integer numPoints = vals.length;
				Double[] xs;
				// Evenly spaced x values are used when none are listed: a minimum of 0, a maximum
				// of 10 and 6 values give a stride of 2 and xs 0, 2, 4, 6, 8, 10.
				if (this.gf.xpts == null) {
					xs = new Double[numPoints];
					Double dx = minX;
					Double stride = (maxX - minX) / (numPoints - 1);
					for (int i = 0; i < numPoints; i++) {
						xs[i] = dx;
						dx += stride;
					}
				} else {
					String[] spts = this.gf.xpts.split(",");
					xs = Arrays.asList(spts).stream().map(s -> Double.parseDouble(s))
								 .toArray(l -> new Double[l]);
					Arrays.sort(xs);
				}
				
				ArrayList<NMGraphFunc.OrderedPair> pts = new ArrayList<NMGraphFunc.OrderedPair>();
				
				for (int i = 0; i < numPoints; i++) pts.add(new NMGraphFunc.OrderedPair(xs[i], vals[i]));
				gf.init(minX, maxX, minY, maxY, numPoints, pts);
				
				// A bare TIME equation becomes the call TIME() before it is stored as the graph
				// function's code, and this variable's eqn keeps the change.
				if ("TIME".equals(this.eqn)) this.eqn = "TIME()";
				gf.setCode(this.eqn);
			}
			
		}
	}


}
