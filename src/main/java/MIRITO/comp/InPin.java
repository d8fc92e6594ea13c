/*
 * An input pin whose expression may yield a plain value, a quoted Kwote, or a script array or
 * function that is indexed by the pin's position. The setExpFun overloads store the expression,
 * switch the mode to MATRIX, MATRIX3D or VECTOR and record the row, col, plane or id to look up.
 * eval then unwraps or indexes the result according to that mode. A fixed pin resolves lookups in
 * its grandparent's scope rather than its parent's.
 */
package MIRITO.comp;

import MIRITO.NSScope;
import MIRITO.util.ArrayInput;
import MIRITO.util.Kwote;

import java.util.HashMap;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class InPin extends Converter implements Pin {

   /**
    * SCALAR until a setExpFun overload runs; in that mode array or function results are returned
    * whole.
    */
   public Pin.PinMode mode = PinMode.SCALAR;
   private ScriptObjectMirror fun = null;
   private HashMap<String, Object> coords;
   private boolean fixed = false;
   private int id, row, col, plane = 0;
   
   public InPin(String name) throws ScriptException {
      super(name, true);
      
   }
   
   public void setExpFun(ScriptObjectMirror fun, Integer row, Integer col) throws ScriptException {
      this.fun  = fun;
      setExp(fun.toString());
      mode = PinMode.MATRIX;
      this.row = row;
      this.col = col;
      coords = new HashMap<>();
      coords.put("row", row);
      coords.put("col", col);
   }

   public void setExpFun(String fun, Integer row, Integer col) throws ScriptException {
      setExp(fun);
      mode = PinMode.MATRIX;
      coords = new HashMap<>();
      this.row = row;
      this.col = col;
      coords.put("row", row);
      coords.put("col", col);
   }

   public void setExpFun(ScriptObjectMirror fun, Integer row, Integer col, Integer plane) throws ScriptException {
      this.fun  = fun;
      setExp(fun.toString());
      mode = PinMode.MATRIX3D;
      this.row = row;
      this.col = col;
      this.plane = plane;
      coords = new HashMap<>();
      coords.put("row", row);
      coords.put("col", col);
      coords.put("plane", plane);
   }

   public void setExpFun(String fun, Integer row, Integer col, Integer plane) throws ScriptException {
      setExp(fun);
      mode = PinMode.MATRIX3D;
      coords = new HashMap<>();
      this.row = row;
      this.col = col;
      this.plane = plane;
      coords.put("row", row);
      coords.put("col", col);
      coords.put("plane", plane);
   }

   /**
    * Vector mode looks up entry id of the evaluated table instead of a row and column position.
    */
   public void setExpFun(String fun, int id) throws ScriptException {
      setExp(fun.toString());
      mode = PinMode.VECTOR;
      this.id   = id;
   }

   public void setExpFun(ScriptObjectMirror fun, int id) throws ScriptException {
      this.fun  = fun;
      setExp(fun.toString());
      mode = PinMode.VECTOR;
      this.id   = id;
   }

   @Override
   public Object eval() {
      // This scope is used only for the table lookup below; the expression itself is always
      // evaluated by the superclass in the parent scope.
      NSScope sc = fixed ? getParent().getParent().scope : getParent().scope;
      Object value = super.eval();
      ScriptObjectMirror values;
      // Quoted values are unwrapped and returned without any indexing.
      if (value instanceof Kwote) {
         return ((Kwote) value).getContent();
      }
      else if (!(value instanceof ScriptObjectMirror)) {
         return value;
      }
      else if ((values = (ScriptObjectMirror) value).isFunction() || (values).isArray()) {
         ArrayInput table = new ArrayInput(value);
         switch (mode) {
         case MATRIX:
            return table.get(row, col, sc);
         case MATRIX3D:
            return table.get(row, col, plane, sc);
         case VECTOR:
            return table.get(id, sc);
         default:
            return value;
         }
      } else {
         return values;
      }
   }

   public void setFixed(boolean fixed) {
      this.fixed = fixed;
   }
   
   public boolean isFixed() {
      return fixed;
   }
}
