/*
 * Holds the fixed settings for each kind of input control and creates the matching pane from them.
 * The basic records read their fields once from string keys of a map. Each multi record wraps one
 * basic record built from the same map, plus a wrapper string and an observable copy of its
 * entries. Panes receive the record itself and read its public fields.
 */
package MIRITO.display.jfx;

import MIRITO.comp.MultiSlider;
import MIRITO.comp.MultiSpinner;
import MIRITO.comp.MultiToggle;
import MIRITO.comp.util.Controller;

import java.util.Collection;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Note that an {@link InputRec} never changes its value. It is what is used to initialize
 * the respective panes
 *
 * @param <T> The {@link InputPane} produced by createPane.
 */
public abstract class InputRec<T extends InputPane<?>> {
	public abstract String getId ();
	public abstract T createPane (Controller c);

	/**
	 * Shared shape of the multi records: inputRec carries the single-control settings and entries
	 * the rows shown in the pane's table.
	 */
	public static abstract class MultiInputRec <T extends InputPane<?>, U extends InputRec<?>, V extends MultiEntry>   extends InputRec<T> {
		public String wrapper;
		public U inputRec;
		public ObservableList<V> entries;
	}
	public static class MultiSliderRec
	extends  MultiInputRec <MultiSliderPane,SliderRec,MultiSlider.MultiSliderEntry> {
		public MultiSliderRec(Map<String,Object> m,String wr,
				Collection<MultiSlider.MultiSliderEntry> entries) {
			inputRec=new SliderRec(m);
			wrapper=wr; 
			// The entries are copied into a new observable list, which the pane's table uses as
			// its items. Later changes to the passed collection therefore do not show in the pane.
			this.entries=FXCollections.<MultiSlider.MultiSliderEntry>observableArrayList(entries); 

		}
		/**
		 * The id comes from the wrapped basic record, so the multi and single forms of a control
		 * share it.
		 */
		public String getId() {return inputRec.getId();}
		public MultiSliderPane createPane (Controller c) {return new MultiSliderPane(c,this);}
	}

	public static class MultiSpinnerRec 
	extends MultiInputRec <MultiSpinnerPane,SpinnerRec,MultiSpinner.MultiSpinnerEntry> {
		public MultiSpinnerRec(Map<String,Object> m,String wr,
				Collection<MultiSpinner.MultiSpinnerEntry> entries) {
			inputRec=new SpinnerRec(m);
			wrapper=wr; 
			this.entries=FXCollections.<MultiSpinner.MultiSpinnerEntry>observableArrayList(entries); 
		}
		public String getId() {return inputRec.getId();}
		public MultiSpinnerPane createPane (Controller c) {return new MultiSpinnerPane(c,this);}
	}

	public static class MultiToggleRec 
	extends MultiInputRec <MultiTogglePane,ToggleRec,MultiToggle.MultiToggleEntry>  {
		public MultiToggleRec(Map<String,Object> m,String wr,
				Collection<MultiToggle.MultiToggleEntry> entries) {
			inputRec=new ToggleRec(m);
			wrapper=wr; 
			this.entries=FXCollections.<MultiToggle.MultiToggleEntry>observableArrayList(entries); 
		}
		public String getId() {return inputRec.getId();}
		public MultiTogglePane createPane (Controller c) {return new MultiTogglePane(c,this);}
	} 

	/** 
	 * Basic inputs do not include MultiInput ones
	 */

	public static class ToggleRec extends InputRec<TogglePane> {
		/**
		 * A missing string key leaves its field null. A missing "value" key throws
		 * NullPointerException when the Integer is unboxed, and a wrongly typed value throws
		 * ClassCastException.
		 */
		public ToggleRec(Map<String,Object> m) {
			id=(String) m.get("id");
			text=(String) m.get("text");
			value=(Integer) m.get("value");
			off=(String) m.get("off");
			on=(String) m.get("on");
			offBkCol=(String) m.get("offBkCol");
			offTextCol=(String) m.get("offTextCol");
			onBkCol=(String) m.get("onBkCol");
			onTextCol=(String) m.get("onTextCol");
		}
		public String getId() {return id;}
		/**
		 * Keeps the most recently created pane in togglePane, replacing any earlier one.
		 */
		public TogglePane createPane (Controller c) {
			togglePane=new TogglePane(c,this); 
			return togglePane;
		}
		public TogglePane togglePane;
		public int value;
		public String id,text,on,off,offBkCol,offTextCol,onBkCol,onTextCol;
	}

	public static class SliderRec extends InputRec <SliderPane> {
		/**
		 * Numeric keys are read through Number, so either an Integer or a Double works. A missing
		 * numeric key throws NullPointerException.
		 */
		public SliderRec(Map<String,Object> m) {
			id=(String) m.get("id");
			text=(String) m.get("text");
			size=((Number) m.get("size")).intValue(); // number of digits
			min=((Number) m.get("min")).doubleValue();
			max=((Number) m.get("max")).doubleValue();
			value=((Number) m.get("value")).doubleValue();
			step=((Number) m.get("step")).doubleValue();
			unit=(String) m.get("unit");
		}
		public String getId() {return id;}
		public SliderPane createPane (Controller c) 
		{sliderPane=new SliderPane(c,this); return sliderPane;}
		public SliderPane sliderPane;
		/** Display width */
		public int size;
		public double min,max,value,step;
		public String id,text,unit;
	}

	public static class SpinnerRec extends InputRec<SpinnerPane> {
		/**
		 * The map's min, max and value feed mmin, mmax and mvalue. The integers emin, emax and
		 * evalue come from keys of their own, and base comes from the "expo" key.
		 */
		public SpinnerRec(Map<String,Object> m) {
			id=(String) m.get("id");
			text=(String) m.get("text");
			size=((Number) m.get("size")).intValue();
			mmin=((Number) m.get("min")).doubleValue();
			mmax=((Number) m.get("max")).doubleValue();
			mvalue=((Number) m.get("value")).doubleValue();
			step=((Number) m.get("step")).doubleValue();
			base=(String) m.get("expo");
			emin=((Number) m.get("emin")).intValue();
			emax=((Number) m.get("emax")).intValue();
			evalue=((Number) m.get("evalue")).intValue();
			unit=(String) m.get("unit");
		}
		/**
		 * Unlike the other basic records, this one does not keep the created pane.
		 */
		public SpinnerPane createPane (Controller c) 
		{return new SpinnerPane(c,this);}
		public String getId() {return id;}
		public int size;
		public double mmin,mmax,mvalue,step; 
		public int emin,emax,evalue;
		/** Number base. e.g. postfix "n" */
		public String id,text,base,unit;
		/**
		 * True when base is "1" or both exponent bounds are zero; base "n" with emin 0 and emax 0
		 * gives true. A null base throws NullPointerException.
		 */
		public boolean isUnit() {
			return base.equals("1") || (emin==0 && emax==0);
		}
	}
}
