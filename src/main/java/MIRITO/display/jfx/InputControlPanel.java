/*
 * Builds a grid of input panes, one per record, and wires each pane to a callback that pushes its
 * value into the program. The constructor only stores the controller, the column count and six
 * callback factories; init stores the record collections and then runs the layout through
 * JNSFXPanelFX.Synch. The layout sends sliders, spinners, toggles and then the three multi kinds
 * through addPanes, which share one row and column counter so panes flow left to right and wrap.
 * The getters return the lists that this layout fills.
 */
package MIRITO.display.jfx;

import MIRITO.comp.util.Controller;
import MIRITO.display.JNSFXPanelFX;
import MIRITO.util.TriConsumer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.layout.GridPane;

public class InputControlPanel extends GridPane {
  public final static NumberFormat nf = NumberFormat.getInstance();

  private GridPane grid;
  private Controller control; 
  private int inputWidth;
  private Collection<InputRec.SliderRec> crecs;
  private Collection<InputRec.SpinnerRec> drecs;
  private Collection<InputRec.ToggleRec> trecs;
  private Collection<InputRec.MultiSliderRec> mcrecs;
  private Collection<InputRec.MultiSpinnerRec> mdrecs;
  private Collection<InputRec.MultiToggleRec> mtrecs;
  /**
   * Per-kind lists of multi panes, filled by addPanes; ipanes holds every created pane of every
   * kind in layout order.
   */
  private ArrayList<MultiSliderPane> mpanes=new ArrayList<MultiSliderPane>();
  private ArrayList<MultiSpinnerPane> mspanes=new ArrayList<MultiSpinnerPane>();
  private ArrayList<MultiTogglePane> mtpanes=new ArrayList<MultiTogglePane>();
  private ArrayList<InputPane<?>> ipanes=new ArrayList<InputPane<?>>();
  /**
   * Callback factories keyed by pane id; the multi ones take a second key for the selected table
   * entry. Each is handed to the matching pane's addListener.
   */
  private Function<String,Consumer<Double>> call0;
  private Function<String,Function<String,Consumer<Double>>> call3, call4;
  private Function<String,Consumer<Boolean>> call1;
  private Function<String,Function<String,Consumer<Boolean>>> call5;
  private Function<String,TriConsumer<Double,Integer,Double>> call2;
  
     public InputControlPanel(Controller c,
                            int inw,
          Function<String,Consumer<Double>> cl0,   // slider sets controller double parameter
         Function<String,Consumer<Boolean>> cl1,  // toggle sets controller boolean parameter
          Function<String,TriConsumer<Double,Integer,Double>> cl2,  // spinner sets controller double parameter
         Function<String,Function<String,Consumer<Double>>> cl3, // multislider sets synaptic term in collection
         Function<String,Function<String,Consumer<Double>>> cl4, // multispinner sets synaptic term in collection
         Function<String,Function<String,Consumer<Boolean>>> cl5) {
        control=c;
        inputWidth=inw;
        call0=cl0;
        call1=cl1;
        call2=cl2;
        call3=cl3;
        call4=cl4;
        call5=cl5;
    }
   public void init (Collection<InputRec.SliderRec> cr,
     Collection<InputRec.ToggleRec> tr, Collection<InputRec.MultiSliderRec> mcr,
     Collection<InputRec.SpinnerRec> dr, Collection<InputRec.MultiSpinnerRec> mdr, 
     Collection<InputRec.MultiToggleRec> mtr) 
   {
     crecs=cr;  
     trecs=tr;
     mcrecs=mcr;
     drecs=dr;
     mdrecs=mdr;
     mtrecs=mtr;
     initFX();
   }

  public void initFX() {
  // The whole layout runs inside the Runnable given to Synch and starts only when schedule is
  // called.
  JNSFXPanelFX.Synch s=new JNSFXPanelFX.Synch (new Runnable() {public void run() {   
        grid=InputControlPanel.this;
        grid.setVgap(10);
        grid.setHgap(30);
        grid.getStyleClass().add("mainpanel");
        // Mutable counters shared by all addPanes calls, so each kind continues at the cell where
        // the previous kind stopped.
        IntegerProperty row=new SimpleIntegerProperty(0);
        IntegerProperty column=new SimpleIntegerProperty(0);
        addPanes(crecs,call0,row,column,null);
        addPanes(drecs,call2,row,column,null);
        addPanes(trecs,call1,row,column,null);
        // Only the multi collections are checked for null; a null one leaves its kind out.
        if (mcrecs!=null) addPanes(mcrecs,call3,row,column,mpanes);
        if (mdrecs!=null) addPanes(mdrecs,call4,row,column,mspanes);
        if (mtrecs!=null) addPanes(mtrecs,call5,row,column,mtpanes);
 }});
    s.schedule();
  }

  /**
   * Creates each record's pane with the controller, attaches the callback, records the pane and
   * places it at the current cell. With inputWidth 3, the first four panes land at columns 0, 1
   * and 2 of row 0 and column 0 of row 1.
   */
  private <U,T extends InputPane<U>,V extends InputRec<T>> void addPanes(
     Collection<V> recs,   Function<String,U> ll, 
        IntegerProperty row,
        IntegerProperty column,
        Collection<T> panes) {
   for (InputRec ir:recs) {
       InputPane ip=ir.createPane(control);
       ip.addListener(ll); 
       ipanes.add(ip);
       grid.add(ip.getPane(),column.get(),row.get());
       if (panes!=null) ((Collection) panes).add(ip);
       column.set(column.get()+1);
       if (column.get() >=inputWidth) {row.set(row.get()+1); column.set(0);}
     }
  }

  public int getInputWidth() {return inputWidth;}
  public Collection <MultiSliderPane> getMPanes() {return mpanes;}
  public Collection <MultiSpinnerPane> getMSPanes() {return mspanes;}
  public Collection <MultiTogglePane> getMTPanes() {return mtpanes;}
  public Collection <InputPane<?>> getIPanes() {return ipanes;}

/**
 * Rounds to the nearest multiple of step: w 0.37 with step 0.1 gives round(3.7)=4, times 0.1,
 * about 0.4, with possible floating-point error.
 */
public static double roundToStep(double w, double step) {
  return Math.round(w/step)*step;
 }



} // InputControlPanel
