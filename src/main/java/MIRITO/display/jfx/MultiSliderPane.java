/*
 * Drives one slider that sets a value for whichever row of a table is selected, each row sharing
 * the same control id. The constructor loads multislider.fxml, configures the slider from the
 * wrapped SliderRec and fills the table with the entries, all starting at the initial value.
 * Clicking a row makes it current and moves the slider to that row's value. After addListener,
 * slider changes are rounded to the step, sent to the callback for the pane id and current row,
 * and written back into the selected row.
 */
package MIRITO.display.jfx;

import MIRITO.comp.MultiSlider;
import MIRITO.comp.util.Controller;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

/**
 * Controller for slider with multiple synaptic recipients
 */
public class MultiSliderPane implements MultiPane <Double> {
    @FXML private BorderPane main;
    @FXML private Slider slider;
    @FXML private Label title,valueDisplay,unitDisplay;
    @FXML private TableView<MultiSlider.MultiSliderEntry> table;

    private Controller control;
    private double step,value;
    private int size;
    /**
     * current holds the id of the last clicked row; while it is null, slider changes reach no
     * callback.
     */
    private String myId,wrapper,current=null;
    private ObservableList<MultiSlider.MultiSliderEntry> entries;
    /**
     * Formats doubles after rounding them to step, with at most eight fraction digits and no
     * grouping. With step 0.05, 0.123 becomes round(2.46)=2, times 0.05, shown as 0.1. Longs and
     * parsing pass straight through.
     */
    private NumberFormat nf=new NumberFormat() {
           NumberFormat nff=NumberFormat.getInstance();
           {nff.setMaximumFractionDigits(8); nff.setGroupingUsed(false);}
           public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
             double v=InputControlPanel.roundToStep(number,step);
             return nff.format(v, toAppendTo, pos);
           }
           public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
             return nff.format(number, toAppendTo, pos);
           }
           public Number parse(String s, ParsePosition pos){return nff.parse(s,pos);}
      };


  public MultiSliderPane(Controller control,
      InputRec.MultiSliderRec r) {
      InputRec.SliderRec rc=r.inputRec;
      try {FXMLLoader f=new FXMLLoader();
            f.setLocation(getClass().getResource("multislider.fxml"));
            // Setting this object as controller before load lets the loader inject the @FXML
            // fields.
            f.setController(this);
           main=(BorderPane)f.load();
      }
      catch(Exception e) {e.printStackTrace();}
      this.control=control;
      wrapper=r.wrapper;
      title.setText(rc.text); title.getStyleClass().add("mainlabel");
      myId=rc.id;
      size=rc.size;
      step=rc.step;
      entries=r.entries;
      value=rc.value;
      slider.setStyle("-fx-font-size: 10;");
      slider.setMin(rc.min);
      slider.setMax(rc.max);
      slider.setValue(rc.value);
      // major tick unit: the step scaled up by powers of ten, doubled where the range allows
      double t,st=rc.max-rc.min;
      // With range 0 to 100 and step 0.5, t grows to 5 and then 50, where 100/50 is no longer
      // above 10. Since 2×50 reaches the range, the major tick is 50. The 0.01 floor keeps t
      // positive, so the loop ends even with a zero step.
      t=Math.max(0.01, rc.step);
      while ((st/t)>10) t=10*t;
      slider.setMajorTickUnit((t*2)>=st? t:t*2);
      // When the range equals the tick unit, minor ticks are turned off.
      if (st==t) slider.setMinorTickCount(0);
      slider.setBlockIncrement(rc.step);
      slider.setValue(rc.value);
      valueDisplay.setText(nf.format(value));
      if (rc.unit!=null && !rc.unit.isEmpty()) unitDisplay.setText(String.format("%s",rc.unit));
      slider.valueProperty().addListener((obs, oldval, newVal) ->
          valueDisplay.setText(nf.format(InputControlPanel.roundToStep(newVal.doubleValue(),step))));
      TableColumn<MultiSlider.MultiSliderEntry,String> ic=new TableColumn<>("Id");
      ic.setSortable(false);
      ic.setStyle("-fx-font-size: 11;");
      ic.setCellValueFactory(new PropertyValueFactory<MultiSlider.MultiSliderEntry,String>("id"));
      TableColumn<MultiSlider.MultiSliderEntry,String> vc=new TableColumn<>("Value");
      vc.setEditable(true);
      vc.setSortable(false);
      vc.setStyle("-fx-font-size: 11; -fx-alignment: center-right;");
      vc.setCellValueFactory(new PropertyValueFactory<MultiSlider.MultiSliderEntry,String>("val"));
      vc.setCellFactory(TextFieldTableCell.forTableColumn());
      // The typed text is stored in the row. Moving the slider then lets the addListener listeners
      // round, report and rewrite it when a row is current. Text that is not a number throws
      // NumberFormatException.
      vc.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<MultiSlider.MultiSliderEntry,String>>() {
        public void handle(TableColumn.CellEditEvent<MultiSlider.MultiSliderEntry,String> tce) {
            tce.getTableView().getItems().get(
                tce.getTablePosition().getRow()).setVal(tce.getNewValue());
            slider.setValue(Double.parseDouble(tce.getNewValue()));
         }
      });
      table.setEditable(true);
      table.getColumns().setAll(ic,vc);
      table.setItems(entries);
      // A click that selects nothing is ignored. Otherwise the row becomes current and the slider
      // jumps to its stored value; if that value differs, the new value is reported for the row.
      table.setOnMouseClicked((MouseEvent e) -> {
         MultiSlider.MultiSliderEntry s=table.getSelectionModel().getSelectedItem();
         if (s==null) return;
         current=s.id.get();
         slider.setValue(Double.parseDouble(s.getVal()));
      });
      // Rows start at the initial value written with Double.toString, unrounded, such as "0.5".
      for (MultiSlider.MultiSliderEntry s: entries) {
         s.setVal(Double.toString(value));
      }
   }

  /**
   * Two listeners split the work. The first reports when a drag ends, and the second reports
   * changes made while no drag is in progress, such as keys or setValue. Both skip when no row is
   * current, and both write into the row of the first selected cell.
   */
  @Override public void addListener(Function<String,Function<String,Consumer<Double>>> ll) {
    slider.valueChangingProperty().addListener((obs, oldval, newVal) -> {
        if (current==null) return;
        if (!newVal) {
            Double w=InputControlPanel.roundToStep(slider.getValue(),step);
            control.setResettable();
            ll.apply(myId).apply(current).accept(w);
            entries.get(table.getSelectionModel().getSelectedCells().
                get(0).getRow()).setVal(nf.format(w));
        }
    });
    slider.valueProperty().addListener((obs, oldval, newVal) -> {
    if (current==null) return;
        if (!slider.isValueChanging()) {
            Double w=InputControlPanel.roundToStep(newVal.doubleValue(),step);
            control.setResettable();
            ll.apply(myId).apply(current).accept(w);
            entries.get(table.getSelectionModel().getSelectedCells().
                get(0).getRow()).setVal(nf.format(w));
        }
    });
  }

  /**
   * Restores the slider and every row to the initial value. The slider move is reported only for
   * the current row, if there is one, and only if the value changed.
   */
  @FXML private void handleReset() {
    slider.setValue(value); 
    for (MultiSlider.MultiSliderEntry m: entries) m.setVal(Double.toString(value));
  }

 // implements MultiPane
 public String getWrapper() {return wrapper;}
 public String getMyId() {return myId;}
 public ObservableList<? extends MultiEntry> getMEntries() {return entries;}
 public Node getPane() {return main;}
 public String getTitle() {return title.getText();}

}
