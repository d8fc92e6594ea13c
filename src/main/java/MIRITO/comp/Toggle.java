/*
 * Boolean model input stored as a numeric expression of 1 or 0; each toggle is registered by id in
 * idToToggle and linked to a display record whose toggle pane is kept in step with value changes.
 */
package MIRITO.comp;

import MIRITO.display.jfx.InputRec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.script.ScriptException;

public class Toggle extends Input<Toggle,MultiToggle>
{
   public static Object toggles = null;
   public static HashMap<String,Toggle> idToToggle = new HashMap<>();
   public InputRec.ToggleRec trec;

   public Toggle(String id, Map<String,Object> properties) throws ScriptException
   {
      super(id, properties, idToToggle);
      try
      {
         setExp(properties.get("value"));
      }
      catch (ScriptException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Attaches to each processed toggle the display record built from its properties, which
    * setValue later relies on.
    */
   public static Collection<InputRec.ToggleRec> processToggles(Capsule container)
   {
      ArrayList<InputRec.ToggleRec> tr = new ArrayList<InputRec.ToggleRec>();
      Collection<Toggle> cgs = processInputs(container, toggles, MultiToggle.getMultiToggles(), idToToggle);
      for (Toggle g : cgs)
      {
         g.trec = new InputRec.ToggleRec(g.properties);
         tr.add(g.trec);
      }
      return tr;
   }

   /**
    * Maps a toggle id to the callback that sets that toggle's expression to 1 when switched on and
    * 0 when switched off.
    */
   public static Function<String, Consumer<Boolean>> call = (id) ->
   {
      return (on) ->
      {
         try
         {
            idToToggle.get(id).setExp(on ? 1 : 0);
         }
         catch (ScriptException e)
         {
            e.printStackTrace();
         }
      };
   };
   

   /**
    * Any nonzero number counts as on. Non-numeric text is on only for "true" in any case. trec
    * must be set, so processToggles has to run first.
    */
   public void setValue(String val) throws ScriptException
   {
      try
      {
         Double d = Double.parseDouble(val);
         setExp(d == 0 ? 0.0 : 1.0);
         trec.togglePane.setToggle(d != 0);
      }
      catch (NumberFormatException e)
      {
         Boolean b = Boolean.parseBoolean(val);
         setExp(b ? 1.0 : 0.0); 
         trec.togglePane.setToggle(b);
      }
      // Clears the cached value so the next read uses the new expression.
      cache.reset();
   }
}
