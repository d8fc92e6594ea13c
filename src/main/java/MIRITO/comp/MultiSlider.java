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
 * if change is made - change to MultiSlider should be propagated to related entry instances
 * 
 *
 */

@SuppressWarnings("restriction")
public class MultiSlider extends Slider implements MultiInput {
	
	/**
	 * This may hold a script array or a Java list. getMultiSliders converts a script array to a
	 * Java list before casting it to a Collection.
	 */
	public static Object multisliders = null;

	private static void convertMultiSliders() {
		// convert a script array of sliders into a java list
		if (multisliders instanceof ScriptObjectMirror) {
			ArrayList<MultiSlider> list = new ArrayList<>();
			ScriptObjectMirror mirror = (ScriptObjectMirror) multisliders;
			for (int ii = 0; mirror.hasSlot(ii); ii++) {
				Object obj = mirror.getSlot(ii);
				if (obj instanceof MultiSlider)
					list.add((MultiSlider) obj);
			}
			multisliders = list;
		}
	}

	/**
	 * class denoting a user-defined slider for an instance of a parent capsule
	 * 
	 *
	 */
	public static class MultiSliderEntry extends Converter implements MultiEntry {

		/**
		 * id identifies a specific instance of the parent Capsule
		 */
		public StringProperty id;

		/**
		 * object with slider value - 
		 */
		public StringProperty val;

		/**
		 * constructor
		 * 
		 * @param entryId
		 *            - id identifying a specific MultiSlide of a Capsule
		 * @param name
		 *            - name of MultiSlide
		 * @throws ScriptException
		 */
		public MultiSliderEntry(String entryId, String name) throws ScriptException {
			super(name);
			id = new SimpleStringProperty(entryId);
			// An entry shows "0.0" until a value is set.
			val = new SimpleStringProperty("0.0");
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

		/**
		 * get value object
		 * 
		 * @return value
		 */
		public String getVal() {
			return val.get();
		}

		/**
		 * set MultiSlider entry value
		 * 
		 * @param value object
		 */
		public void setVal(String value) {
			// The text is stored before parsing. Text that is not a double throws
			// NumberFormatException, which is not caught here.
			val.set(value);
			try {
				setExp(Double.parseDouble(value));
			} catch (ScriptException e) {
				e.printStackTrace();
			}
		}

		/**
		 * value property accessor
		 * @return value property
		 */
		public StringProperty valProperty() {
			return val;
		}
		
		/**
		 * sets value - overrides Converter.setExp to also update the value
		 * property when the input is a Double
		 * 
		 * @param x
		 *            input
		 * @throws ScriptException
		 */
		@Override
		public void setExp(Object x) throws ScriptException {
			super.setExp(x);
			// Only a Double updates the value text. Any other type leaves val unchanged.
			if(x instanceof Double){
				val.set(Double.toString((double) x));
			}
		}
		
		/**
		 * toString override
		 */
		public String toString(){
			return String.format("[MultiSliderEntry %s %s]", name, id.get());
		}
	}

	/**
	 * static accessor that maps slider ids to java consumers of values that set slider values
	 */
	public static Function<String, Function<String, Consumer<Double>>> call = id -> entryId -> val -> {
		// A null entryId is ignored. The slider is looked up by id, and the value goes to the
		// entry with entryId.
		if(entryId == null)
			return;
		try {
			MultiSlider slider = (MultiSlider) idToSlider.get(id);
			slider.setEntry(entryId, val);
		} catch (ScriptException e) {
			e.printStackTrace();
		}
	};

	/**
	 * HashMap of entries , index by id, for multislider value tracking
	 */
	private HashMap<String, MultiSliderEntry> entries = new HashMap<>();


	/** 
	 * string denoting capsule type that this MultiSlider is wrapping around 
	 */
	private String wrapper;


	/**
	 * sequence number of the multi-slider object - used for display of inputs
	 */
	public int seqNo = -1;

	/**
	 * constructor
	 * 
	 * @param name
	 *            - name of Slider object
	 * @param propMap
	 *            - map of object properties from netscript code
	 * @throws ScriptException
	 */
	public MultiSlider(String name, Map<String, Object> propMap) throws ScriptException {
		super(name, propMap);
		// Forced to false so that the tacit filter in processMultiSliders always keeps it.
		tacit = false;
	}

	/**
	 * Enables setting individual entries for parent Capsule
	 * @param entryId id of entry for parent 
	 * @param value to set entry at
	 * @throws ScriptException 
	 */
	public void setEntry(String entryId, Double value) throws ScriptException{
		// entryId must be one recorded by buildEntries, because no entry is created here.
		MultiSliderEntry entry = entries.get(entryId);
		entry.setExp(value);
	}

	public static  Collection<MultiSlider> getMultiSliders() {
		convertMultiSliders();
		return (Collection<MultiSlider>) multisliders;
	}

	/**
	 * static method used to process list of sliders parent capsule and maps
	 * slider properties to slider values
	 * 
	 * @param capsule
	 *            - the specific capsule
	 * @return - list of input records for sliders to be displayed
	 */
	public static Collection<InputRec.MultiSliderRec> processMultiSliders(Capsule capsule) {
		ArrayList<InputRec.MultiSliderRec> sliderList = new ArrayList<>();
		if(multisliders == null)
			return sliderList;
		Collection<MultiSlider> multis = getMultiSliders();
		if (multis.size() == 0)
			return sliderList;
		List<MultiSlider> filteredList = multis.stream().filter(x -> {
			if (x.tacit)
				return false;
			return true;
		}).collect(Collectors.toList());
		// Sorting reads the seqNo inherited through Slider, not the field declared in this class.
		filteredList.sort(new Comparator<Slider>() {
			public final int compare(Slider a, Slider b) {
				return a.seqNo - b.seqNo;
			}
		});
		for (Iterator<MultiSlider> iter = filteredList.iterator(); iter.hasNext();) {
			MultiSlider mslider = iter.next();
			Collection<MultiSliderEntry> entries = mslider.buildEntries(capsule);
			// This checks the accumulated entries map rather than this call's result. A slider
			// filled by an earlier capsule is still listed when it has none for this one.
			if (mslider.entries.size() > 0) {
				sliderList.add(new InputRec.MultiSliderRec(mslider.properties, mslider.wrapper, entries));
			}
		}
		return sliderList;
	}

	/**
	 * method the builds MultiSlider entries for specific capsule object
	 * 
	 * @param capsule
	 *            - parent capsule wrapping MultiSlider
	 * @return collection of entry object
	 */
	private Collection<MultiSliderEntry> buildEntries(Capsule capsule) {
		ArrayList<MultiSliderEntry> rv = new ArrayList<>();
		ArrayList<Simulator> caps = new ArrayList<>();
		// caps is filled by findWrapper with the capsules matching wrapper.
		capsule.findWrapper(wrapper, caps);
		for (Simulator wrappedCapsule : caps) {
			try {
				if (wrappedCapsule instanceof Capsule) {
					// The entry id is the wrapped capsule's name, so two capsules with the same
					// name share one map key and the later one wins.
					MultiSliderEntry entry = new MultiSliderEntry(wrappedCapsule.getName(), getName());
					// Each entry starts from the slider's current expression.
					entry.setExp(getExp());
					Capsule wrapped = (Capsule) wrappedCapsule;
					wrapped.replaceSlider(getName(), entry);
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
