/*
 * Holds one model term whose value comes from its script expression, from a lookup table loaded
 * from an external CSV and indexed by the model clock, or from an x/y graph indexed by the
 * expression's result. setGraph or setExternal fills the shared key array and value maps.
 * cacheValue then routes every evaluation through fetch, which resolves x values that fall between
 * or outside the keys according to the current ExtMode. integrate uses the same graph data with
 * the trapezoid rule.
 */
package MIRITO.comp;

import MIRITO.Engine;
import MIRITO.comp.util.Settable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Alert;
import javafx.stage.Stage;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.internal.objects.NativeArray;

public class Term extends Converter implements Settable
{
   private ExtMode mode = ExtMode.INTERPOLATE;
   private boolean external = false, uni = false, isGraph = false; //extern means expression is a link to a csv file for model input
   private HashMap<Double,Double> externMap = null; //only for 1 value type CSVs
   private HashMap<Double,Double> [] externMaps = null; //for multi-value CSVs
   private Double[] keys = null; //used for interpolation
   private Double[][] multikeys = null; //only for multi-value CSV
   private ScriptObjectMirror outpt = null; //to save garbage over multiple calls;
   /**
    * Graph x limits, plus the slope and intercept of the lines through the first two and last two
    * points; setGraph fills them only for EXTRAPOLATE mode.
    */
   private double loX, hiX, loM, hiM, loB, hiB;

   public Term(String name) throws ScriptException
   {
      super(name, true);
   }

   @Override
   public Object cacheValue(Object modelFun, Object...a0) throws ScriptException
   {
      Object res;
      // In a graph, the expression supplies x (calling it in the parent scope if it is a
      // function); in external mode, the parent clock's current time is x.
      if (isGraph)
      {
         if ((res = super.eval()) instanceof ScriptObjectMirror && ((ScriptObjectMirror) res).isFunction())
         {
            res = ((ScriptObjectMirror)res).call(getParent().scope);
         }
         return fetch(externMap, keys, ((Number) res).doubleValue(), mode);
      }
      else if (external)
      {         
         if (uni)
            return fetch(externMap, keys, getParent().clock.current, mode);
         else
         {
            // Each value column has its own map and keys, and its result goes into the matching
            // slot of the one reused array.
            for(int i = 0; i < externMaps.length; i++)
               outpt.setSlot(i, fetch(externMaps[i], multikeys[i], getParent().clock.current, mode));
            return outpt;
         }         
      }
      else
      {
         return super.eval();
      }  
   }

   /**
    * Reassigns graph values to the existing keys in ascending key order; missing values become 0
    * and extra ones are ignored. For example, keys [3,1,2] with nums [10,20] give 1→10, 2→20, 3→0.
    * externMap and keys must already exist, so setGraph has to run first.
    */
   public void initializeGraph(Object obj)
   {
      Double[] nums;
      if (obj instanceof ScriptObjectMirror && ((ScriptObjectMirror) obj).isArray())
         nums = ((ScriptObjectMirror) obj).to(Double[].class);
      else if(obj instanceof Object[])
         nums = Arrays.asList((Object[])obj).stream().map(v -> ((Double)v)).toArray(n -> new Double[n]);
      else
         nums = new Double[0];
         
      ArrayList<Double> keys = new ArrayList<>();
      keys.addAll(Arrays.asList(this.keys));
      keys.sort((a, b) ->
      {
         return Double.compare(a, b);
      });

      // Clearing also drops the interpolated values that fetch cached into this map.
      externMap.clear();

      for (int num = 0; num < keys.size(); num++)
      {
         externMap.put(keys.get(num), num < nums.length ? nums[num] : 0);
      }
   }

   public Object apply(Double x)
   {
      return fetch(externMap, keys, x, mode);
   }
   
   /**
    * Returns the value of the old expression, then installs the new one.
    */
   public Object set(Object val) throws ScriptException
   {
      Object v = eval();
      setExp(val);
      return v;
   }

   public Object get() throws ScriptException
   {
      return value();
   }

   /**
    * The expression must give either an array [file, time, start, keys, mode?] or an object with
    * those fields. keys is one column index or an array of them, and one index selects the
    * single-map path. If the expression cannot be evaluated yet, the method returns without
    * building any maps.
    */
   public void setExternal(boolean val) throws ScriptException
   {
      external = val;
      if (external)
      {
         Object obj, csvFile = null;
         try
         {
            obj = (ScriptObjectMirror) eval0();
         }
         catch (Exception e)
         { //if the object did not evaluate we probably have not generated an external yet
            return;
         }

         if (obj instanceof ScriptObjectMirror && ((ScriptObjectMirror) obj).isFunction())
            obj = ((ScriptObjectMirror) obj).call(Engine.escope);

         String file;
         Integer time, start;
         Object mode = null;
         ArrayList<Integer> keys = new ArrayList<>();

         if (((ScriptObjectMirror) obj).isArray())
         {
            Object[] arr = ((ScriptObjectMirror) obj).to(Object[].class);
            file = (String) arr[0];
            time = (Integer) arr[1];
            start = (Integer) arr[2];
            obj = arr[3];
            if (arr.length > 4)
               mode = arr[4];
         }
         else
         {
            file = (String) ((ScriptObjectMirror) obj).get("file");
            time = (Integer) ((ScriptObjectMirror) obj).get("time");
            start = (Integer) ((ScriptObjectMirror) obj).get("start");
            mode = ((ScriptObjectMirror) obj).get("mode");
            obj = ((ScriptObjectMirror) obj).get("keys");
         }

         if (obj instanceof NativeArray)
         {
            Object[] ext = ((NativeArray) obj).asObjectArray();
            for(int i = 0; i < ext.length; i++)
               keys.add((Integer)ext[i]);
         }
         else if(obj instanceof ScriptObjectMirror && ((ScriptObjectMirror)obj).isArray())
         {
            Object[] ext = ((ScriptObjectMirror)obj).to(Object[].class);
            for (int i = 0; i < ext.length; i++)
               keys.add((Integer) ext[i]);
         }
         else
            keys.add((Integer)obj);

         // Only "close", "hi" and "lo" are matched, ignoring case; any other string selects
         // INTERPOLATE. A mode that is not a string keeps the current mode, so EXTRAPOLATE is
         // never chosen here.
         if ( mode != null && mode instanceof String)
            this.mode = ((String)mode).equalsIgnoreCase("close") ? ExtMode.CLOSE : 
                        ((String)mode).equalsIgnoreCase("hi") ? ExtMode.HI : 
                        ((String)mode).equalsIgnoreCase("lo") ? ExtMode.LO : ExtMode.INTERPOLATE;

         // The script global __external__ maps file names to parsed tables, and entry `time` of a
         // table holds the x values.
         obj = Engine.eval("__external__");
         csvFile = ((ScriptObjectMirror)obj).get(file);
         Object[] csv = ((ScriptObjectMirror) csvFile).to(Object[].class);

         Object[] temp = ((NativeArray) csv[time]).asObjectArray();

         this.keys = new Double[temp.length];

         uni = keys.size() == 1;

         if (uni)
         {
            Object[] csvNum = ((NativeArray) csv[keys.get(0)]).asObjectArray();

            externMap = new HashMap<>();

            ArrayList<Double> newKeys = new ArrayList<>();
            buildMap(externMap, start, temp, csvNum, newKeys);
            this.keys = newKeys.toArray(new Double[0]);
         }
         else
         {
            this.externMaps = new HashMap[keys.size()];
            this.multikeys = new Double[keys.size()][];
            outpt = (ScriptObjectMirror)Engine.eval("new Array()");
            for(int i = 0; i < keys.size(); i++)
            {
               Object[] csvNum = ((NativeArray) csv[keys.get(i)]).asObjectArray();
               externMaps[i] = new HashMap<>();
               ArrayList<Double> newKeys = new ArrayList<>();
               buildMap(externMaps[i], start, temp, csvNum, newKeys);
               this.multikeys[i] = newKeys.toArray(new Double[0]);
            }
         }
      }
   }

   /**
    * Pairs x[i] with y[i] from index start onward. It skips entries whose y is missing or not a
    * Number, so newKeys and the map always hold the same keys.
    */
   private void buildMap(HashMap<Double,Double> m, Integer start, Object[] x, Object[] y, ArrayList<Double> newKeys)
   {
      for (int i = start; i < x.length; i++)
      {
         Object o = i < y.length ? y[i] : null;
         if (o != null && o instanceof Number)
         {
            Double k;
            newKeys.add(k = ((Number) x[i]).doubleValue());
            m.put(k, ((Number) o).doubleValue());
         }
      }
   }

   //silently returns a value for unmapped x ranges, but we should probably alert the user
   Double fetch(Map<Double,Double> map, Double[] keys, double x, ExtMode mode)
   {
      // A direct map hit also returns x values that an earlier interpolation cached.
      Double res = map.get(x);
      int i;
      if (res == null && ((i = Collections.<Double>binarySearch(Arrays.asList(keys), x)) < 0)) //no exact match
         {
         // For keys [0,10] and x=4, binarySearch gives -2 and i becomes 1, so lo=0 and hi=10.
         i = -(i + 1); //refactor to give interval
         if (i == 0) //before 1st interval so return lowest value or extrapolate
            return mode == ExtMode.EXTRAPOLATE ? x * loM + loB : map.get(keys[0]);
         else if (i == keys.length) //past last interval, return highest value or extrapolate
            return mode == ExtMode.EXTRAPOLATE ? x * hiM + hiB : map.get(keys[keys.length - 1]);

         Double hi = keys[i], lo = keys[i - 1];
         switch(mode)
         {
         // With values 0 and 100 at keys 0 and 10, x=4 is nearer to lo (6 < 4 is false), so it
         // returns 0; HI returns 100 and LO returns 0.
         case CLOSE:
            res = map.get(hi - x < x - lo ? hi : lo);
            break;
         case HI:
            res = map.get(hi);
            break;
         case LO:
            res = map.get(lo);
            break;
         // Falls through to INTERPOLATE when x lies inside the graph.
         case EXTRAPOLATE:
            // Values outside the keys are extrapolated above with the lines fitted in setGraph,
            // so x normally lies inside the graph here.
            if(x < loX)
               return x * loM + loB;
            if(x > hiX)
               return x * hiM + hiB;
         case INTERPOLATE:
            double yHi = map.get(hi), yLo = map.get(lo);
            // Straight line between the two neighbours: 0 + (100-0)/(10-0)*4 = 40 for the example
            // above.
            res = yLo + (yHi - yLo) / (hi - lo) * (x - lo);
            map.put(x, res); //cache closer accurate result
            break;
         }          
      }
      return res;
   }
   
   /**
    * Trapezoid-rule area under the graph from lo to hi, clamped to the key range; it returns 0
    * when this term is not a graph or hi <= lo. Keys must be ascending. For keys [0,1,2], values
    * [0,2,4] and limits 0.5..1.5: kLo=kHi=1, the two edge trapezoids give 0.75 + 1.25 = 2.0.
    */
   public double integrate(double lo, double hi)
   {
      double result = 0;
      int keyLo, keyHi;
      int midLo = keyLo = 0, midHi = keyHi = keys == null ? 0 : keys.length - 1;
      
      if(!isGraph || externMap == null || hi <= lo)
         return 0;
      
      lo = Math.max(lo, keys[0]);
      hi = Math.min(hi, keys[keyHi]);
      
      double kLo = keys[0], kHi = keys[keyHi];
      
      // Finds the first key at or above lo and the last key at or below hi; the whole intervals
      // between them are summed in the loop below.
      for(int s = 0; s < keys.length; s++)
         if(lo <= keys[s]) 
         {
            kLo = keys[midLo = s];
            break;
         }
      for(int s = keyHi; s >= 0; s--)
         if(hi >= keys[s]) 
         {
            kHi = keys[midHi = s];
            break;
         }         
      
      double xLo = fetch(externMap, keys, lo, mode), xHi = fetch(externMap, keys, hi, mode);
      
      // When no key lies between the limits, a single trapezoid covers the whole span.
      if (kLo > hi) //both limits inside one key interval
         return (hi - lo) * (xLo + xHi) / 2;
      
      result += (kLo - lo) * (externMap.get(kLo) + xLo) / 2;
      
      for(int mi = midLo; mi < midHi; mi++)
         result += (keys[mi+1] - keys[mi]) * (externMap.get(keys[mi+1]) + externMap.get(keys[mi])) / 2;
      
      result += (hi - kHi) * (xHi + externMap.get(kHi)) / 2;
      
      return result;
   }

   public static enum ExtMode
   {
      CLOSE, HI, LO, INTERPOLATE, EXTRAPOLATE
   }
   
   /**
    * Names must match the type string passed to setGraph exactly, because Enum.valueOf is used.
    */
   public static enum GraphType
   {
      Continuous, Extrapolated, Discrete
   }
   
   private GraphType graphType;
   
   /**
    * Reads the first line as x values and the second as y values, comma-separated for .csv and
    * tab-separated otherwise, and keeps as many pairs as the shorter line has. Any failure,
    * including a bad number or unknown type, shows a blocking error alert instead of throwing.
    */
   public void setGraph(String fileName, String type)
   {
      try
      {
         File file = new File(System.getenv("user.dir"),fileName);
         BufferedReader br = new BufferedReader(new FileReader(file));
         String[] delimiter = new String[] {file.getName().endsWith(".csv") ? "," : "\t"};
         String x = br.readLine(), y = br.readLine();
         br.close();
         String[] xt = x.split(delimiter[0]), yt = y.split(delimiter[0]);
      
         Double[] xs = new Double[Math.min(xt.length, yt.length)], ys = new Double[xs.length];
      
         for(int i = 0; i < xs.length; i++)
         {
            xs[i] = Double.parseDouble(xt[i]);
            ys[i] = Double.parseDouble(yt[i]);
         }
      
         setGraph(xs,ys, type);
      }
      catch(Exception ex)
      {
         Alert fail = new Alert(Alert.AlertType.ERROR);
         fail.setTitle("Load Error");
         fail.setHeaderText("Graph function for " + getName() + " failed to load");
         fail.setContentText(getName() + " is set to 0.");
         Stage alert = (Stage)fail.getDialogPane().getScene().getWindow();
         alert.setAlwaysOnTop(true);
         fail.showAndWait();
      }
   }
   
      public void setGraph(Double[] xs, Double[] ys, String type)
      {
         isGraph = true;
         int len = Math.min(xs.length, ys.length);
         externMap = new HashMap<>();
         keys = new Double[len];
         for(int i = 0; i < len; i++)
         {
            keys[i] = xs[i];
            externMap.put(xs[i], ys[i]);
         }
            
         graphType = Enum.valueOf(GraphType.class, type);
         // Continuous interpolates, Discrete holds the lower key's value, and Extrapolated also
         // extends the end segments past the data.
         mode = graphType == GraphType.Continuous ? ExtMode.INTERPOLATE : graphType == GraphType.Discrete ? ExtMode.LO : ExtMode.EXTRAPOLATE;
         
         if(mode == ExtMode.EXTRAPOLATE)
         {
            // Needs at least two points. For xs [0,2,4] and ys [1,5,7]: loM=2, loB=1, hiM=1,
            // hiB=3, so fetch(-1) gives -1 and fetch(6) gives 9.
            loX = xs[0]; hiX = xs[len - 1];
            loM = (ys[1] - ys[0]) / (xs[1]-xs[0]);
            hiM = (ys[len - 1] - ys[len - 2])/ (xs[len - 1]-xs[len - 2]);
            loB = ys[0] - loM * xs[0];
            hiB = ys[len - 1] - hiM * xs[len - 1];
         }
   }
}
