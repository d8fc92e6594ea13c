/*
 * A condition component that, each time execute runs, evaluates its expression (calling it when it
 * yields a script object) and treats a Boolean true as an occurrence. On an occurrence it
 * increments the count, runs the optional action in the parent scope and records the clock time. A
 * single event keeps one Double and stops evaluating after its first occurrence until reset, while
 * a plural one appends to a Double array. An occur string of "pre" makes getCompType report a
 * pre-event; otherwise it reports a post-event.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.comp.util.Debugable;
import MIRITO.comp.util.Resetable;
import MIRITO.comp.util.ScriptValue;

import java.util.Arrays;
import java.util.Vector;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class Event extends Expr implements Debugable, Resetable {

   public int howMany = 0;
   public boolean post = true;
   public boolean single = false;
   public boolean occurred = false;
   public boolean justOccurred = false;
   public ObjectProperty<String> valueProp = new SimpleObjectProperty<>();
   public Object when = null;
   private ScriptValue saction = null;
   
   public Event(String name, String occur, boolean plural) throws ScriptException {
      super(name);
      // Only "pre", in any letter case, clears post; null, undefined or other strings keep the
      // default post.
      if (occur != null && !ScriptObjectMirror.isUndefined(occur) && occur.equalsIgnoreCase("pre")) {
         post = false;
      }
      single = !plural;
      if (!single) {
         // Plural events start with an empty array so execute can always append to it.
         when = new Double[0];
      }
   }

   public void setAction(Object action) throws ScriptException {
      Simulator sim = getParent();
      saction = action == null ? null : ScriptValue.create(action, sim == null ? null : sim.scope);
   }
   
   public Object getAction() {
      return saction.getExp();
   }
   
   public void execute() throws ScriptException {
      if (single && occurred) {
         return;
      }
      Object test = eval();
      if (test instanceof ScriptObjectMirror) {
         test = ((ScriptObjectMirror) test).call(getParent().scope);
      }
      // Any result other than Boolean true, including null after a reported script error, counts
      // as not occurring.
      justOccurred = (test instanceof Boolean && ((Boolean) test)) ? true : false;
      if (justOccurred) {
         occurred = true;
         howMany++;
         if (saction != null) {
            saction.eval(getParent().scope);
         }
         if (single) {
            when = getParent().clock.current;
         }
         else {
            // The array is copied into a vector, extended and turned back into an array, so [1.0,
            // 2.0] at time 3.0 becomes [1.0, 2.0, 3.0].
            Vector<Double> v = new Vector<>(); 
            v.addAll(Arrays.asList((Double[]) when));
            v.add(getParent().clock.current);
            when = v.toArray(new Double[0]);
         }
      }
   }
   
   public void debug() {
      if (occurred) {
         if (single) {
            valueProp.set(String.format("1: %f", (Double) when));
         }
         else {
            // Shows "count: last time", for example "2: 3.000000" after occurrences at 1.0 and
            // 3.0.
            valueProp.set(String.format("%d: %f", ((Double[]) when).length, ((Double[]) when)[((Double[]) when).length-1]));
         }
      }
      else {
         valueProp.set("N/A");
      }
   }
   
   public CompType getCompType() {
      if (post) {
         return CompType.Postevt;
      }
      else {
         return CompType.Preevt;
      }
   }


   public void reset() {
      howMany = 0;
      occurred = false;
      justOccurred = false;
      // Restores the same when shape the constructor set, null for single events and an empty
      // array for plural ones.
      when = single ? null : new Double[0];
   }
   
   public void reset(Clock clock) throws ScriptException {
      reset();
   }

   @Override
   public ObjectProperty<?> valueProperty() {
      return valueProp;
   }

}
