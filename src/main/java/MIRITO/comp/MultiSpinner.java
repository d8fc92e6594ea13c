package MIRITO.comp;

import MIRITO.display.jfx.InputRec;
import MIRITO.display.jfx.MultiEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * class used in project inputs for user definition of values for multiple instances of capsule - 
 * if change is made - change to MultiSpinner should be propagated to related entry instances
 * 
 *
 */

@SuppressWarnings("restriction")
public class MultiSpinner extends Spinner implements MultiInput {

	/**
	 * This may hold a script array or a Java list. getMultiSpinners converts a script array to a
	 * Java list before casting it to a Collection.
	 */
	public static Object multispinners = null;

	private static void convertMultiSpinners() {
		// convert a script array of spinners into a java list
		if (multispinners instanceof ScriptObjectMirror) {
			ArrayList<MultiSpinner> list = new ArrayList<>();
			ScriptObjectMirror mirror = (ScriptObjectMirror) multispinners;
			for (int ii = 0; mirror.hasSlot(ii); ii++) {
				Object obj = mirror.getSlot(ii);
				if (obj instanceof MultiSpinner)
					list.add((MultiSpinner) obj);
			}
			multispinners = list;
		}
	}

	/**
	 * class denoting a user-defined spinner for an instance of a parent capsule
	 * 
	 *
	 */
	public static class MultiSpinnerEntry extends Converter implements MultiEntry {
		public double base;
		/**
		 * id identifies a specific instance of the parent Capsule
		 */
		public StringProperty id;

		/**
		 * mantissa of spinner value
		 */
		public StringProperty mantissa;

		/**
		 * exponent of spinner value
		 */
		public StringProperty exponent;

		/**
		 * constructor
		 * 
		 * @param entryId
		 *            - id identifying a specific MultiSpinner of a Capsule
		 * @param name
		 *            - name of MultiSpinner
		 * @throws ScriptException
		 */
		public MultiSpinnerEntry(String entryId, String name) throws ScriptException {
			super(name);
			// The base stays 1.0 until setExp(mantissa, exponent, base) runs.
			base = 1.0;
			id = new SimpleStringProperty(entryId);
			mantissa = new SimpleStringProperty("0.0");
			exponent = new SimpleStringProperty("0");
		}

		/**
		 * get this entry's id
		 * 
		 * @return id
		 */
		@Override
		public String getId() {
			return id.get();
		}

		/**
		 * set this entry's id
		 * 
		 * @param id
		 *            string id of entry
		 */
		public void setId(String id) {
			this.id.set(id);
		}

		/**
		 * id property accessor
		 */
		public StringProperty idProperty() {
			return id;
		}


		public String getMantissa() {
			return mantissa.get();
		}
		
		public String getExponent() {
			return exponent.get();
		}
		
		public void setMantissa(String value){
			mantissa.set(value);
			try {
				// The value is recomputed from the new mantissa text, the current exponent text
				// and base. Non-numeric text throws NumberFormatException, which is not caught.
				setExp(Spinner.computeValue(Double.parseDouble(value), Integer.parseInt(exponent.get()), base));
			} catch (ScriptException e) {
				e.printStackTrace();
			}
		}
		
		public void setExponent(String value){
			exponent.set(value);
			try {
				// The value is recomputed from the current mantissa text, the new exponent text
				// and base. Non-integer text throws NumberFormatException.
				setExp(Spinner.computeValue(Double.parseDouble(mantissa.get()), Integer.parseInt(value), base));
			} catch (ScriptException e) {
				e.printStackTrace();
			}
		}
		
		public StringProperty mantissaProperty() {
			return mantissa;
		}
		
		public StringProperty exponentProperty() {
			return exponent;
		}
		
		/**
		 * The text fields and base are set first, so later mantissa or exponent edits recompute
		 * with this base.
		 */
		public void setExp(final double mantissa, final int exponent, final double base){
			this.mantissa.set(Double.toString(mantissa));
			this.exponent.set(Integer.toString(exponent));
			this.base = base;
			double x = Spinner.computeValue(mantissa, exponent, base);
			try {
				super.setExp(x);
			} catch (ScriptException e) {
				e.printStackTrace();
			}
		}

		/**
		 * toString override
		 */
		public String toString(){
			return String.format("[MultiSpinnerEntry %s %s]", name, id.get());
		}

	}

	/**
	 * static accessor that maps spinner ids to java consumers of values that set spinner values
	 */
	public static Function<String, Function<String, Consumer<Double>>> call = id -> entryId -> val -> {
		// A null entryId is ignored. The spinner is looked up by id, and the value goes to the
		// entry with entryId.
		if(entryId == null) return;
		try {
			MultiSpinner spinner = (MultiSpinner) idToSpinner.get(id);
			spinner.setEntry(entryId, val);
		} catch (ScriptException e) {
			e.printStackTrace();
		}
	};

	/**
	 * HashMap of entries , index by id, for multispin value tracking
	 */
	private HashMap<String, MultiSpinnerEntry> entries = new HashMap<>();


	/** 
	 * string denoting capsule type that this MultiSpinner is wrapping around 
	 */
	private String wrapper = null;


	/**
	 * sequence number of the multi-spin object - used for display of inputs
	 */
	public int seqNo = -1;

	/**
	 * constructor
	 * 
	 * @param name
	 *            - name of Spinner object
	 * @param propMap
	 *            - map of object properties from netscript code
	 * @throws ScriptException
	 */
	public MultiSpinner(String name, Map<String, Object> propMap) throws ScriptException {
		super(name, propMap);
		// Forced to false so that the tacit filter in processMultiSpinners always keeps it.
		tacit = false;
	}

	/**
	 * Enables setting individual entries for parent Capsule
	 * @param entryId id of entry for parent 
	 * @param value to set entry at
	 * @throws ScriptException 
	 */
	public void setEntry(String entryId, Double value) throws ScriptException{
		// entryId must be one recorded by buildEntries. The Double goes to the single-argument
		// setExp, so the mantissa and exponent text keep their old values.
		MultiSpinnerEntry entry = entries.get(entryId);
		entry.setExp(value);
	}

	public static  Collection<MultiSpinner> getMultiSpinners() {
		convertMultiSpinners();
		return (Collection<MultiSpinner>) multispinners;
	}

	/**
	 * static method used to process list of spinners parent capsule and maps
	 * spinner properties to spinner values
	 * 
	 * @param capsule
	 *            - the specific capsule
	 * @return - list of input records for spinners to be displayed
	 */
	public static Collection<InputRec.MultiSpinnerRec> processMultiSpinners(Capsule capsule) {
		ArrayList<InputRec.MultiSpinnerRec> spinnerList = new ArrayList<>();
		if(multispinners == null)
			return spinnerList;
		Collection<MultiSpinner> multis = getMultiSpinners();
		if (multis.size() == 0)
			return spinnerList;
		List<MultiSpinner> filteredList = multis.stream().filter(x -> {
			if (x.tacit) return false;
			return true;
		}).collect(Collectors.toList());
		// Sorting reads the seqNo inherited through Spinner, not the field declared in this class.
		filteredList.sort(new Comparator<Spinner>() {
			public final int compare(Spinner a, Spinner b) {
				return a.seqNo - b.seqNo;
			}
		});
		for (Iterator<MultiSpinner> iter = filteredList.iterator(); iter.hasNext();) {
			MultiSpinner mspinner = iter.next();
			Collection<MultiSpinnerEntry> entries = mspinner.buildEntries(capsule);
			// This checks the accumulated entries map rather than this call's result, so earlier
			// capsules' entries count.
			if (mspinner.entries.size() > 0) {
				spinnerList.add(new InputRec.MultiSpinnerRec(mspinner.properties, mspinner.wrapper, entries));
			}
		}
		return spinnerList;
	}

	/**
	 * method the builds MultiSpinner entries for specific capsule object
	 * 
	 * @param capsule
	 *            - parent capsule wrapping MultiSpinner
	 * @return collection of entry object
	 */
	private Collection<MultiSpinnerEntry> buildEntries(Capsule capsule) {
		ArrayList<MultiSpinnerEntry> rv = new ArrayList<>();
		ArrayList<Simulator> caps = new ArrayList<>();
		
		// "value" and "evalue" must be numbers and "expo" a string. "e" means Math.E, and
		// otherwise the text is parsed, so "10" gives 10.0.
		double value = ((Number) properties.get("value")).doubleValue();
		int exponent = ((Number) properties.get("evalue")).intValue();
		String expo = (String) properties.get("expo");
		// These are read once per build, so every new entry starts from the properties, not from
		// earlier edits.
		double base = expo.equals("e") ? Math.E : Double.parseDouble(expo);
		
		capsule.findWrapper(wrapper, caps);
		for (Simulator wrappedCapsule : caps) {
			try {
				if (wrappedCapsule instanceof Capsule) {
					// The entry id is the wrapped capsule's name, so two capsules with the same
					// name share one map key and the later one wins.
					MultiSpinnerEntry entry = new MultiSpinnerEntry(wrappedCapsule.getName(), getName());
					entry.setExp(value, exponent, base);
					Capsule wrapped = (Capsule) wrappedCapsule;
					wrapped.replaceSpinner(getName(), entry);
					entries.put(entry.getId(), entry);
					rv.add(entry);
				}
			} catch (ScriptException e) {
				e.printStackTrace();
			}
		}
		return rv;
	}
	
	public void setWrapper(String wrapped){
		this.wrapper = wrapped;
	}
	
	public String getWrapper(){
		return wrapper;
	}

	// end of class
}
