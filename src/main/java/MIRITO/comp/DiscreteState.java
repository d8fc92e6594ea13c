/*
 * A component whose value moves among a finite list of named states, with a transition expression
 * for each state taken from the map object given to the constructor. Values are stored per clock
 * time. reset seeds the initial value at the current time, and iterate, only on the clock's last
 * epoch, runs evaluate and stores the next state at current plus dt. Each transition updates the
 * "state" property, a from-to count matrix, and the time of the last change that ageOfCurrentState
 * measures from.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.comp.util.ScriptValue;
import MIRITO.comp.util.ValueProvider;
import MIRITO.util.NSScriptException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class DiscreteState extends Iterable<Object> implements ValueProvider {
   
   /**
    * Keyed by a state's position in the states array, which is the number ordOf must produce for
    * that state.
    */
   private HashMap<Integer, ScriptValue> stateToNext = new HashMap<>();
   private HashMap<Double, Object> values = new HashMap<>();
   private double timeAtTransition = 0.0;
   // initial property
   private ScriptValue initial;
   protected ObjectProperty<Object> valueProp = new SimpleObjectProperty<>();
   /**
    * Counts indexed [fromOrd][toOrd], stateSize by stateSize in size and zeroed on each reset.
    */
   public Integer[][] transCount;
   public String[] stateAt; //[state1, state2, ...]
   public Object[] stateList;
   public Object dsGroup;
   private boolean fstTime = true;
   public int stateSize;

   public DiscreteState(String name, Object iniVal, Object stateSize, Object states, String ds, Object map) throws ScriptException {
      super(name);
      // A stateSize that is not a Number, including null, falls back to 2.
      try {
         this.stateSize = ((Number)  stateSize).intValue(); 
      }
      catch(Exception ex) {
         this.stateSize = 2;
      }
      initial = ScriptValue.create(iniVal, null);
      // Convert to scriptvalue
      ScriptObjectMirror sm = (ScriptObjectMirror) states;
      ScriptObjectMirror stt = (ScriptObjectMirror) map;
      ArrayList<String> strs = new ArrayList<>();
      // For states ["A","B"], slot 0 gets the expression under map key "A" and slot 1 the one
      // under "B".
      for (int i=0; i < sm.size(); i++) {
         String name_i = (String) sm.getSlot(i);
         strs.add(name_i);
         stateToNext.put(i, ScriptValue.create(stt.get(name_i), null)); 
      }
      transCount = new Integer[this.stateSize][this.stateSize];
      this.stateAt = strs.toArray(new String[0]);
      this.dsGroup = Engine.eval(ds);
      StringBuffer sb = new StringBuffer();
      sb.append('[');
      for(int i=0; i < this.stateAt.length; i++) {
         String str = String.format("\"%s\"", this.stateAt[i]);
         sb.append(str).append(i < this.stateAt.length-1 ? "," : "]");
      }
      this.stateList = new Object[this.stateAt.length];
      int j=0;
      // Each state name is itself evaluated as a script expression; a name that fails to evaluate
      // leaves null in its slot.
      for(String ds1 : this.stateAt) {
         try {
            stateList[j++] = Engine.eval(ds1); 
         }
         catch(Exception ex) {
            stateList[j - 1] = null;
         }
      }
   }

   @Override
   public void reset(Clock clock) throws ScriptException {
      // State names are bound as properties of this component only on the first reset.
      if(this.fstTime) {
         this.fstTime = false;
         int i=0;
         for(String stateNm : this.stateAt) {
            this.put(stateNm, stateList[i++]);
         }
      }
      this.clock = clock;
      values.clear();
      timeAtTransition = 0.0;
      Object iniVal = initial.eval(getParent().scope);
      // An initial value that evaluates to a script function is called in the parent scope to get
      // the actual state.
      if (iniVal instanceof ScriptObjectMirror && ((ScriptObjectMirror) iniVal).isFunction()) {
         iniVal = ((ScriptObjectMirror) iniVal).call(getParent().scope);
      }
      values.put(clock.current, iniVal);
      // ordOf picks the stateList entry, so an initial state object with ord 1 sets "state" to the
      // second listed state.
      this.put("state", this.stateList[ordOf(iniVal)]);
      // Reset transCount
      for(int i = 0; i < transCount.length; i++) {
         for(int j = 0; j < transCount[i].length; j++) {
            transCount[i][j] = 0;
         }
      }
   }

   @Override
   public void iterate() throws ScriptException {
      // Transitions are computed once per step, on the last epoch, and the result is keyed at the
      // next time point.
      if (clock.lastEpoch()) {
         Object nextValue = evaluate();
         values.put(clock.current+clock.dt, nextValue);
         trailify(nextValue);
      }
   }

   public Object evaluate() throws ScriptException {
      Object nextState = null;
      Object currentState = value();
      Object state = null;
      try {
         // Looks up the transition by the current state's ordinal; a failure here is reported and
         // evaluate returns null without touching counts.
         state = stateToNext.get(DiscreteState.ordOf(currentState)).eval(getParent().scope);
      }
      catch(Exception e) {
         return handleException(e);
      }
      try {
         if(state instanceof ScriptObjectMirror && ((ScriptObjectMirror) state).isFunction()) {
            nextState = ((ScriptObjectMirror) state).call(getParent().scope);
         }
         else {
            nextState = state;
         }
      }
      catch (Exception e) {
         handleException(e);
      }
      // The transition time changes only when the next state differs from the current one, so
      // staying put keeps the state's age growing.
      if(!currentState.equals(nextState)) { 
         timeAtTransition = clock.current;
      }
      int ordNextSt = ordOf(nextState);
      put("state", this.stateList[ordNextSt]);
      // ordOf of an Integer returns its own value, so moving from ord 0 to ord 1 increments
      // transCount[0][1].
      Integer[] su = transCount[DiscreteState.ordOf(currentState)];
      int sm = ordOf(ordNextSt);
      su[sm]++;
      return nextState;
   }

   @Override
   public void store(double when, Object v) {
      values.put(when, v);
   }

   @Override
   public void clearStore() {
      values.clear();
   }
   
   @Override
   public String toString() {
      return String.format("[DiscreteState %s]", name);
   }

   @Override
   public ObjectProperty<?> valueProperty() {
      return valueProp;
   }

   public String stateOf() throws ScriptException {
      return (String) ((ScriptObjectMirror) value()).getMember("name");
   }
   
   public String stateOf(double when) throws ScriptException {
      return (String) ((ScriptObjectMirror) value(when)).getMember("name");
   }

   @Override
   public Object value() throws ScriptException {
      Object result = null;
      try {
         // A null clock (value read before any reset) throws here; the catch resets with the
         // parent's clock and reads again.
         result = values.get(clock.current);
      }
      catch (NullPointerException npe) {
         reset(getParent().getClock());
         result = values.get(clock.current);
      }
      return result;
   }

   @Override
   public Object value(double when) throws ScriptException {
      return values.get(when);
   }

   /**
    * At current time 7 with the last transition at 4, the age is 3.
    */
   public Double ageOfCurrentState() {
      return clock.current - timeAtTransition;
   }

   @Override
   public Object valueAt(double when) {
      return values.get(when);
   }

   @Override
   protected Object handleException(Exception e) {
      // Reuses an NSScriptException, tagging it with this component and its capsule, or wraps any
      // other exception; either way it reports the error and yields null.
      if (e instanceof NSScriptException) {
         ((NSScriptException) e).component = getName();
         ((NSScriptException) e).capsule = getParent().getName();
         getErrorReporter().reportError((NSScriptException) e, "Script Error in " + getName());
      }
      else {
         NSScriptException ne = new NSScriptException(e, getName(), getParent().getName());
         getErrorReporter().reportError(ne, "Script Error in " + getName());
      }
      return null;
   }

   @Override
   public Collection<Object> trail() {
      ArrayList<Double> times = new ArrayList<>();
      times.addAll(values.keySet());
      // Sorts the stored times ascending so trail returns the values in time order.
      times.sort(new Comparator<Double>(){

         public int compare(Double a, Double b) {
            double diff = a - b;
            if (diff < 0) {
               return -1;
            }
            else if (diff > 0) {
               return 1;
            }
            return 0;
         }
        
      });
      ArrayList<Object> result = new ArrayList<>();
      for (Double time : times) {
         result.add(values.get(time));
      }
      return result;
   }
   
   /**
    * A Number gives its int value; a script object gives its numeric "ord" member; anything else,
    * including strings and null, gives 0.
    */
   public static int ordOf(Object state) {
      int result = 0;
      Object tmp;
      if(state instanceof Number) {
         result = ((Number) state).intValue();
      }
      else {
         if(state instanceof ScriptObjectMirror){
            ScriptObjectMirror stateF = (ScriptObjectMirror) state;
            if ((tmp = stateF.get("ord")) != null && tmp instanceof Number) {
               result = ((Number) tmp).intValue();
            }
         }
      }
      return result;
   }
   
   public boolean isPost() {
      return false;
   }
}
