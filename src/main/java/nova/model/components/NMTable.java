/*
 * Models a table output component as an observable list of rows, each pairing a column header and
 * width with a value source, plus plot interval, plot frequency and a continuous-plot flag. A
 * listener attached in init mirrors row additions and removals as canvas connections once a main
 * app is set and the trigger flag is on. initialize and reInit resolve each row's stored value
 * name into a component through pointFromName, and reTool turns resolved values back into plain
 * names. toNS, toJSON and toWebJSON write the table's settings and row list as script text. Only
 * the web form expands the last row of an array-input table into arrayDim columns.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.util.CanvasConnectorManager;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVTable;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ValueTarget;

/**
 * NMTable corresponds to a table output in Nova.
 * 
 */
@XmlRootElement(name = "NMTable")
public class NMTable extends IOOutput<NVTable> implements ValueTarget {
  
  /**
   * Plot interval, written as plotInterval in toJSON; toWebJSON uses it as displayInterval only
   * while contPlot is true. Like the other plot settings, it is recreated on each init call.
   */
  private IntegerProperty plotInterval;

  private IntegerProperty plotFrequency;
  
  /**
   * Chooses in toWebJSON whether displayInterval comes from plotInterval or from the project's
   * clock top value.
   */
  private BooleanProperty contPlot;

  /**
   * Width of the leading Time column, written first in columnWidths. It starts at 0 and init does
   * not reset it.
   */
  private DoubleProperty timeColumnWidth = new SimpleDoubleProperty(0);
  
  /**
   * Row list behind getInputs. Each init call replaces it with a new list and a new listener, so a
   * list reference taken earlier no longer tracks this table.
   */
  private ObservableList<NMTableRow> inpts;

  /**
   * While false, the row-list listener ignores changes; removeFromInput clears it for the length
   * of its own removals.
   */
  private boolean trigger = true;
  
  
  
  /**
   * The component type is set before init so the parent init already sees it; the defaults are an
   * empty caption, no rows, interval 1, frequency 1, non-continuous, 100 by 100.
   */
  public NMTable() {
    super();
    componentType = ComponentType.TABLE;
    init("", new Vector<NMTableRow>(), 1, 1, false, 100, 100);
    
  }
  
  /**
   * Initializes a new <code>NMTable</code>.
   */
  public void init(String caption, Collection<NMTableRow> rowList, 
      int interval, int frequency, boolean cont, double width, 
      double height) {
    // Array input off, dimension 0 and a null map, so the given row objects are added as they are,
    // not cloned.
    this.init(caption, rowList, interval, frequency, cont, width, height, 
        false, 0, null);  
  }

  /**
   * With a non-null map, which duplicate passes, each row is cloned and its value redirected to
   * the mapped component. rowList must not be null in either case.
   */
  public void init(String caption, Collection<NMTableRow> rowList, 
      int interval, int frequency, boolean cont, double width, 
      double height, boolean arrayInput, int dim, 
      Map<NMComponent<?>, NMComponent<?>> map) {
    super.init(caption, width, height, null, null, arrayInput, dim);
    inpts = FXCollections.observableArrayList();
    plotInterval = new SimpleIntegerProperty(interval);
    plotFrequency = new SimpleIntegerProperty(frequency);
    contPlot = new SimpleBooleanProperty(cont);
    if (map == null) {
      inpts.addAll(rowList);
    } else {
      // Cloning gives the copy its own properties; when mapValue yields null, the clone keeps the
      // source row's value.
      NMTableRow[] rows = rowList.stream().map((row) -> {
        NMTableRow clone = row.clone();
        ValueSource newValue;
        if ((newValue = (ValueSource)mapValue(row.getValue(), map)) != null) {
          clone.setValue(newValue);
        }
        return clone;
      }).toArray(size -> new NMTableRow[size]);
      inpts.addAll(rows);
    }

    // The listener is attached after the initial rows are added, so those rows never reach it.
    inpts.addListener(new ListChangeListener<NMTableRow>() {
      @Override
      public void onChanged(ListChangeListener.Change<? extends NMTableRow> change) {
        // Without a main app there is no canvas to update, and with trigger cleared the change is
        // left unmirrored.
        if (mainApp == null || !trigger) {
          return;
        }
        CanvasConnectorManager conManager = mainApp.getCanvas().getConnectorManager();
        // For each change segment, removed rows are disconnected before added rows are connected,
        // and touchAll runs once per segment.
        while(change.next()) {
          // Handle removed rows
          for (NMTableRow row : change.getRemoved()) {
            conManager.removeConnection(row.getValue(), NMTable.this);
          }
          // Handle added rows
          for (NMTableRow row : change.getAddedSubList()) {
            conManager.addConnection(row.getValue(), NMTable.this);
          }
          mainApp.touchAll();
        }
      }
    });
  }

  /**
   * Serialized as an XML attribute; the setter below receives it on unmarshalling.
   */
  @XmlAttribute()
  public Double getTimeColumnWidth() {
    return timeColumnWidth.get();
  }

  
  public void setTimeColumnWidth(Double width) {
    timeColumnWidth.set(width);
  }
  
  public DoubleProperty timeColumnWidthProperty() {
    return this.timeColumnWidth;
  }
  
  @XmlAttribute(name = "plotInterval")
  public Integer getPlotInterval() {
    return plotInterval.get();
  }

  public void setPlotInterval(Integer interval) {
    this.plotInterval.set(interval);
  }

  public IntegerProperty plotIntervalProperty() {
    return plotInterval;
  }

  @XmlAttribute(name = "plotFrequency")
  public Integer getPlotFrequency() {
    return this.plotFrequency.get();
  }

  public void setPlotFrequency(Integer frequency) {
    this.plotFrequency.set(frequency);
  }

  public IntegerProperty plotFrequencyProperty() {
    return this.plotFrequency;
  }

  /**
   * The lowercase attribute name contplot matches the key written by toJSON.
   */
  @XmlAttribute(name = "contplot")
  public Boolean isContPlot() {
    return this.contPlot.get();
  }

  public void setContPlot(Boolean cont) {
    this.contPlot.set(cont);
  }

  public BooleanProperty contPlotProperty() {
    return this.contPlot;
  }

  /**
   * Returns the live list, so edits made through it fire the connection listener.
   */
  @XmlElement(name="input", type=NMTableRow.class)
  public ObservableList<NMTableRow> getInputs() {
    return this.inpts;
  }

  /**
   * Clearing and then re-adding sends the listener a removal of every old row followed by an
   * addition of every new one, so connections are rebuilt when a main app is present.
   */
  public void setInputs(Collection<NMTableRow> rows) {
    this.inpts.clear();
    this.inpts.addAll(rows);
  }
  
  /**
   * Initializes the <code>NMTable</code>.
   * 
   * @param app main application reference
   * @param capsule project capsule reference
   */
  @Override
  public void initialize(MainApp app, NMCapsule capsule) {
    // The capsule is set first, then the view and main app, so each row's converter gets its
    // context before names are resolved. A name that does not resolve leaves the row's value
    // unchanged.
    this.initialize(capsule);
    this.setView(new NVTable());
    this.setMainApp(app);
    for (NMTableRow row : this.inpts) {
      row.setMainApp(app, capsule);
      String valueName = row.valueName.get();
      if (valueName != null) {
        ValueSource value = (ValueSource)pointFromName(valueName);
        if (value != null) {
          // Because valueName and value are bound both ways through the converter, setting the
          // value also refreshes the stored name.
          row.setValue(value);
        }
      }
    }
    // Only plot interval, plot frequency and the row list are handed to dirtify; contPlot and the
    // column widths are not.
    this.dirtify(capsule, (ObservableValue) plotInterval, (ObservableValue) plotFrequency);
    this.dirtify(capsule, inpts);
  }

  @Override
  public void setCurrent(CanvasController controller) {

    // The view is placed at this component's current coordinates and given the controller.
    this.view.init(this, this.mainApp, controller, this.getX(), this.getY());
  }

  @Override
  public NMComponent<NVTable> duplicate(Collection<NMComponent<?>> components,
      Map<NMComponent<?>, NMComponent<?>> map) {
    // The parent creates the copy under a random name built from the name base. init then clones
    // the rows and redirects them through map, with the caption adjusted by fixCaption from the
    // old and new names. The view is duplicated last, once the copy's fields are in place.
    NMTable component = (NMTable) super.duplicate(
        NVUtil.randomName(this.getNameBase(), this.capsule), components, map);
    component.init(NVUtil.fixCaption(this.getCaption(), this.getName(), component.getName()),
        this.getInputs(), this.getPlotInterval(),this.getPlotFrequency(),
        this.isContPlot(), this.getWidth(), this.getHeight(), 
        this.isArrayInput(), this.getArrayDim(), map);
    component.view = this.view.duplicate(component);
    return component;
  }
  
  /**
   * Each row gets a new, unbound valueName property holding its current name. Later value changes
   * therefore no longer rewrite the stored name; a resolved value's name then overwrites it.
   */
  @Override
  public void reTool(Map<String, String> nameMap) {
    // Convert all row names to text properties
    for (NMTableRow row : this.inpts) {
      row.valueName = new SimpleStringProperty(row.getValueName());
      ValueSource value = row.getValue();
      if (value != null) {
        row.setValueName(value.getName());
      }
    }
  }
  
  @Override
  public void connect(ValueSource source) {
    // The new row has no header and a column width of 0; only its value and value name are set.
    NMTableRow row = new NMTableRow();
    row.setValue(source);
    row.setValueName(source.getName());
    inpts.add(row);
    // mainApp must be set before connect is called, since the canvas is reached through it.
    mainApp.getCanvas().getConnectorManager().addConnection(source, this);
  }

  @Override
  public void disconnect(ValueSource source) {
    removeFromInput(source);
  }
  
  private void removeFromInput(ValueSource source) {
    // With trigger off, the iterator removals below change the list without the listener removing
    // connections or calling touchAll.
    trigger = false;
    Iterator<NMTableRow> iter = this.getInputs().iterator();
    while(iter.hasNext()) {
      NMTableRow row = iter.next();
      // Removes every row whose value equals the source, not only the first; a row with a null
      // value is skipped.
      if (row.getValue() != null && row.getValue().equals(source)) {
        iter.remove();
      }
    }
    // Restored after the loop, so later list changes are mirrored again.
    trigger = true;
  }
  
  @Override
  public void reInit() {
    // Re-resolves each row from its stored name. Resolved rows get their value back and a
    // connection; rows whose name no longer resolves are removed while trigger is still on.
    super.reInit();
    CanvasConnectorManager conManager = mainApp.getCanvas().getConnectorManager();
    Iterator<NMTableRow> iter = this.inpts.iterator();
    while(iter.hasNext()) {
      NMTableRow row = iter.next();
      ValueSource value = (ValueSource)pointFromName(row.valueName.get());
      if (value != null) {
        row.setValue(value);
        conManager.addConnection(value, this);
      } else {
        iter.remove();
      }
    }
  }
  
  @Override
  public void touch() {
    // Drops every connection of this table and re-adds one per row in list order, so the canvas
    // matches the current row list.
    CanvasConnectorManager conManager = mainApp.getCanvas().getConnectorManager();
    conManager.disconnect(this);
    for (NMTableRow row : inpts) {
      conManager.addConnection(row.getValue(), this);
    }
  }
  
  /**
   * The new row has no header, value or converter context until setMainApp is called on it.
   */
  public NMTableRow newTableRow() {
    return new NMTableRow();
  }

  @Override
  public NumberBinding getSweetXCenter(CanvasConnectorManager.Locus locus) {
    // Both centers come from the view, so initialize must have set it first.
    return this.getView().getSweetXCenter(locus);
  }

  @Override
  public NumberBinding getSweetYCenter() {
    return this.getView().getSweetYCenter();
  }
  
  /**
   * In the desktop form each row becomes its own pin, named inpt0, inpt1 and so on, holding a
   * quoted this.name string, and properties come from a table keyed by project and component name.
   * The other form has a single inpt pin whose function returns all row values. Every row needs a
   * non-null value here.
   */
  @Override
  public void toNS(StringBuffer sb, int ntabs, Capturing capturing) {
    line(sb, ntabs, "specifies: \"Plugin\",");
    if (isDesktop(capturing)) {
      line(sb, ntabs, "base: \"PL_Table\",");
      // With no rows the pins block is left out entirely.
      if (inpts.size() > 0) {
        line(sb, ntabs, "pins: {");
        for (int i = 0; i < inpts.size(); i++) {
          line(sb, ntabs + INDENT, "inpt%d: \"this.%s\",", i,
              inpts.get(i).getValue().getName());
        }
        line(sb, ntabs, "},");
      }
      line(sb, ntabs, "properties: __props__[\"%s\"][\"%s\"],", capsule.getProjectName(), this.getName());
    } else {
      line(sb, ntabs, "base: PL_Table,");
      if (inpts.size() > 0) {
        line(sb, ntabs, "pins: {");
        // line0 opens the entry, and the closing bracket, brace, comma and newline are appended
        // after the joined array; two rows a and b give return [this.a, this.b]}.
        line0(sb, ntabs + INDENT, "inpt: function(){return [");
        StringBuffer arraySB = new StringBuffer();
        int count = 0;
        for (int i = 0; i < inpts.size(); i++) {
          arraySB.append(String.format(Locale.US, "this.%s", inpts.get(i).getValue()
              .getName()));
          // count matches i here, so a comma follows every element but the last; with 3 rows,
          // commas follow the first two.
          if (count++ < inpts.size() - 1) {
            arraySB.append(", ");
          }
        }
        sb.append(arraySB).append("]},\n");
        line(sb, ntabs, "},");
      }
      line(sb, ntabs, "properties: function(){return alvivik.getAll(\"params.%s\");},", this.getName());
    }
  }

  
  
  @Override
  public void toJSON(StringBuffer sb, Integer... ntabs) {
    // The parent writes its part first. ntabs must hold at least two levels: ntabs[1] indents the
    // fields, and ntabs[0] indents the closing brace.
    super.toJSON(sb, ntabs);
    
    int ntabs1 = ntabs[0];
    int ntabs2 = ntabs[1];

    
    // Width and height are fixed at 500 and 350, whatever size the component has on the canvas.
    line(sb, ntabs2, "width: %d,", 500);
    line(sb, ntabs2, "height: %d,", 350);
    line(sb, ntabs2, "autogen: true,");

    line(sb, ntabs2, "plotInterval: %d,", this.getPlotInterval());
    line(sb, ntabs2, "plotFrequency: %d,", this.getPlotFrequency());
    line(sb, ntabs2, "contplot: %s,", this.isContPlot());
    if (this.isArrayInput()) {
      line(sb, ntabs2, "arrayInput: true,");
    }
    String caption = this.getCaption();
    // The caption line is left out when the caption is null.
    if (caption != null) {
      line(sb, ntabs2, "caption: \"%s\",", caption);
    }
    
    List<NMTableRow> rows = this.getInputs();

    // The Time column always comes first; headers x and y give columns: ["Time", "x", "y"]. The
    // array-input branch writes the same one header per row as the plain branch.
    line0(sb, ntabs2, "columns: [\"Time\", ");
    StringBuffer arraySB = new StringBuffer();
    int count = 0;
    if (this.isArrayInput() && this.getArrayDim() > 0) {
      for (int i = 0; i < rows.size(); i++) {
        NMTableRow row = rows.get(i);
        arraySB.append(String.format(Locale.US, "\"%s\"", row.getHeader()));
        if (count++ < rows.size() - 1) {
          arraySB.append(", ");
        }
      }
    } else {
      for (NMTableRow row : rows) {
        arraySB.append(String.format(Locale.US, "\"%s\"", row.getHeader()));
        if (count++ < rows.size() - 1) {
          arraySB.append(", ");
        }
      }
    }
    sb.append(arraySB).append("],\n");
    
    // Uses Locale.US, like the per-row widths, so every width has the same decimal separator.
    line0(sb, ntabs2, String.format(Locale.US, "columnWidths: [%f, ", this.getTimeColumnWidth()));
    arraySB = new StringBuffer();
    count = 0;
   
    if (this.isArrayInput() && this.getArrayDim() > 0) {
      for (int i = 0; i < rows.size(); i++) {
        NMTableRow row = rows.get(i);
        // %f always prints six decimals, so a width of 80 becomes 80.000000.
        arraySB.append(String.format(Locale.US, "%f", row.getColumnWidth()));
        if (count++ < rows.size() - 1) {
          arraySB.append(", ");
        }
      }
    } else {
      for (NMTableRow row : rows) {
        arraySB.append(String.format(Locale.US, "%f", row.getColumnWidth()));
        if (count++ < rows.size() - 1) {
          arraySB.append(", ");
        }
      }
    }

    sb.append(arraySB).append("],\n");
    
    line(sb, ntabs1, "},");

  
  }


  @Override
  public void toWebJSON(StringBuffer sb, Integer... ntabs) {
    // Unlike toJSON, this method opens its own block keyed by the component name and does not call
    // the parent. vizid is a script expression joining the name with the project and index
    // variables.
    int ntabs1 = ntabs[0];
    int ntabs2 = ntabs[1];

    line(sb, ntabs1, "%s: {", this.name.get());
    
    line(sb, ntabs2, "vizid: \"%s_\"+project+\"_\"+index,", this.name.get());
    line(sb, ntabs2, "width: %d,", 1200);
    line(sb, ntabs2, "height: %d,", 350);
    line(sb, ntabs2, "autogen: true,");
    // In continuous mode the display interval is the plot interval; otherwise it is the integer
    // part of the project clock's top value.
    line(sb, ntabs2, "displayInterval: %d,", this.isContPlot() ? 
                    this.getPlotInterval() : mainApp.getProject().getClockParams().getTop().intValue());
    // pinned is false when the component is not included on the web, and isPinned otherwise.
    line(sb, ntabs2, "pinned: %s,", !isWebInclude() ? "false" : isPinned());
    
   
    line(sb, ntabs2, "caption: \"%s\",", this.getCaption());
    
    if (this.isArrayInput()) {
      line(sb, ntabs2, "arrayInput: true,");
      line(sb, ntabs2, "arrayDim: %d,", this.getArrayDim());
    }
    
    List<NMTableRow> rows = this.getInputs();

    line0(sb, ntabs2, "columns: [\"Time\", ");
    StringBuffer arraySB = new StringBuffer();
    int count = 0;
    if (this.isArrayInput() && this.getArrayDim() > 0 && !rows.isEmpty()) {
      // Every row except the last becomes one column, and the last row expands into arrayDim
      // columns named header-0, header-1 and so on. With 3 rows and arrayDim 2 this gives 4
      // columns; an empty row list takes the plain branch below.
      for (int i = 0; i < rows.size() - 1; i++) {
        NMTableRow row = rows.get(i);
        arraySB.append(String.format(Locale.US, "\"%s\"", row.getHeader()));
        // The array branch writes rows.size() - 1 + arrayDim entries, and a comma follows each one
        // whose count is below that total minus one; with 3 rows and arrayDim 2, commas follow
        // counts 0, 1 and 2.
        if (count++ < rows.size() - 1 + this.getArrayDim() - 1) {
          arraySB.append(", ");
        }
      }
      NMTableRow row = rows.get(rows.size() - 1);
      for (int i = 0; i < this.getArrayDim(); i++) {
        // Column labels for the expanded row use a hyphen, for example h-0, while valueFuncs, keys
        // and init use an underscore, for example h_0.
        arraySB.append(String.format(Locale.US, "\"%s-%d\"", row.getHeader(), i));
        if (count++ < rows.size() - 1 + this.getArrayDim() - 1) {
          arraySB.append(", ");
        }
      }
    } else {
      for (NMTableRow row : rows) {
        arraySB.append(String.format(Locale.US, "\"%s\"", row.getHeader()));
        if (count++ < rows.size() - 1) {
          arraySB.append(", ");
        }
      }
    }
    sb.append(arraySB).append("],\n");
    
    // Each value function reads the data object under the key for its column, in the same order as
    // columns.
    line0(sb, ntabs2, "valueFuncs: [");
    arraySB = new StringBuffer();
    count = 0;
    if (this.isArrayInput() && this.getArrayDim() > 0 && !rows.isEmpty()) {
      for (int i = 0; i < rows.size() - 1; i++) {
        NMTableRow row = rows.get(i);
        arraySB.append(String.format(Locale.US, "function(data){return data[\"%s\"];}", row.getHeader()));
        if (count++ < rows.size() - 1 + this.getArrayDim() - 1) {
          arraySB.append(", ");
        }
      }
      NMTableRow row = rows.get(rows.size() - 1);
      for (int i = 0; i < this.getArrayDim(); i++) {
        arraySB.append(String.format(Locale.US, "function(data){return data[\"%s_%d\"];}", row.getHeader(), i));
        if (count++ < rows.size() - 1 + this.getArrayDim() - 1) {
          arraySB.append(", ");
        }
      }
    } else {
      for (NMTableRow row : rows) {
        arraySB.append(String.format(Locale.US, "function(data){return data[\"%s\"];}", row.getHeader()));
        if (count++ < rows.size() - 1) {
          arraySB.append(", ");
        }
      }
    }
    sb.append(arraySB).append("],\n");
    
    // Keys list the data field names in column order: headers for single rows, and header_index
    // for the expanded last row.
    line0(sb, ntabs2, "keys: [");
    arraySB = new StringBuffer();
    count = 0;
    if (this.isArrayInput() && this.getArrayDim() > 0 && !rows.isEmpty()) {
      for (int i = 0; i < rows.size() - 1; i++) {
        NMTableRow row = rows.get(i);
        arraySB.append(String.format(Locale.US, "\"%s\"", row.getHeader()));
        if (count++ < rows.size() - 1 + this.getArrayDim()) {
          arraySB.append(", ");
        }
      }
      NMTableRow row = rows.get(rows.size() - 1);
      for (int i = 0; i < this.getArrayDim(); i++) {
        arraySB.append(String.format(Locale.US, "\"%s_%d\"", row.getHeader(), i));
        if (count++ < rows.size() - 1 + this.getArrayDim()) {
          arraySB.append(", ");
        }
      }
    } else {
      for (NMTableRow row : rows) {
        arraySB.append(String.format(Locale.US, "\"%s\"", row.getHeader()));
        if (count++ < rows.size() - 1) {
          arraySB.append(", ");
        }
      }
    }
    
    sb.append(arraySB).append("],\n");
    
    // In the array branch the entries are named from headers, with the last row expanded to
    // header_index. In the plain branch they are named from each row's value name instead.
    line0(sb, ntabs2, "init: function(){return [");
    arraySB = new StringBuffer();
    count = 0;
    if (this.isArrayInput() && this.getArrayDim() > 0 && !rows.isEmpty()) {
      for (int i = 0; i < rows.size() - 1; i++) {
        NMTableRow row = rows.get(i);
        arraySB.append(String.format(Locale.US, "this.%s", row.getHeader()));
        if (count++ < rows.size() - 1 + this.getArrayDim()) {
          arraySB.append(", ");
        }
      }
      NMTableRow row = rows.get(rows.size() - 1);
      for (int i = 0; i < this.getArrayDim(); i++) {
        arraySB.append(String.format(Locale.US, "this.%s_%d", row.getHeader(), i));
        if (count++ < rows.size() - 1 + this.getArrayDim()) {
          arraySB.append(", ");
        }
      }
    } else {
      for (NMTableRow row : rows) {
        arraySB.append(String.format(Locale.US, "this.%s", row.getValueName()));
        if (count++ < rows.size() - 1) {
          arraySB.append(", ");
        }
      }
    }
    
    sb.append(arraySB).append("]},\n");
    
    // The block opened at the start of this method is closed at the outer indentation level.
    line(sb, ntabs1, "},");
       
  }
  
  /**
   * Defines a row in a <code>NMTable</code> input.
   * 
   */
  public static class NMTableRow implements Cloneable {

    /**
     * Column label; it is also the key used in the web output and the only field compared by
     * equals.
     */
    private StringProperty header;

    /**
     * Name form of the value, kept in step with value through the converter binding until reTool
     * replaces it.
     */
    private StringProperty valueName;

    private ObjectProperty<ValueSource> value;
    
    private DoubleProperty columnWidth;
    
    /**
     * Converts between a source name and a ValueSource; it gets its main app and capsule through
     * setMainApp.
     */
    private NMComponent.ValueSourceConverter converter;
    
    public NMTableRow() {
      super();
      header = new SimpleStringProperty();
      valueName = new SimpleStringProperty();
      value = new SimpleObjectProperty<ValueSource>();
      columnWidth = new SimpleDoubleProperty(0);
      converter = new NMComponent.ValueSourceConverter();
      // The raw cast lets a string property bind to an object property; a change on either side is
      // converted and written to the other.
      Bindings.bindBidirectional((Property) valueName, value, converter);
    }

    /**
     * The XML value attribute stores only the source's name, while the object itself is marked
     * transient below.
     */
    @XmlAttribute(name = "value")
    public void setValueName(String name) {
      this.valueName.set(name);
    }

    public String getValueName() {
      // Prefers the resolved source's current name and falls back to the stored name while the
      // value is null.
      return this.value.get() == null ? valueName.get() : this.value.get().getName();      
    }

    /**
     * Returns the source's own name property rather than the valueName field, so it needs a
     * non-null value.
     */
    public StringProperty valueNameProperty() {
      return this.value.get().nameProperty();
    }
    
    @XmlAttribute
    public Double getColumnWidth() {
      return this.columnWidth.get();
    }
    
    public void setColumnWidth(Double width) {
      this.columnWidth.set(width);
    }
    
    public DoubleProperty columnWidthProperty() {
      return columnWidth;
    }
    
    @XmlAttribute
    public void setHeader(String header) {
      this.header.set(header);
    }

    public String getHeader() {
      return this.header.get();
    }

    public StringProperty headerProperty() {
      return this.header;
    }

    @XmlTransient
    public void setValue(ValueSource value) {
      this.value.set(value);
    }

    public ValueSource getValue() {
      return this.value.get();
    }

    public ObjectProperty<ValueSource> valueProperty() {
      return this.value;
    }

    
    public void setMainApp(MainApp mainApp, NMCapsule capsule) {
      converter.setMainApp(mainApp);
      converter.setCapsule(capsule);
    }

    /**
     * Rows with equal headers count as equal whatever their values, so Iterator-free list lookups
     * such as remove(Object) match by header.
     */
    @Override
    public boolean equals(Object o) {
      if (o instanceof NMTableRow) {
        NMTableRow row = (NMTableRow)o;
        if (row.getHeader().equals(this.getHeader())) {
          return true;
        }
      }
      return false;
    }
    
    @Override
    public String toString() {
      // Shows the header and the value's own string form, with null shown as null.
      return String.format(Locale.US, "[%s, %s]", this.header.get(), 
          this.value.get());
    }
    
    @Override
    public NMTableRow clone() {
      try {
        // super.clone copies the fields shallowly; the lines below then replace the properties so
        // the clone does not share them with this row.
        NMTableRow clone = (NMTableRow)super.clone();
        // The header, value name, value and column width get fresh properties; the converter is
        // shared with the source row and links the new value name and value.
        clone.header = new SimpleStringProperty(this.header.get());
        clone.valueName = new SimpleStringProperty(this.valueName.get());
        clone.value = new SimpleObjectProperty<ValueSource>(this.value.get());
        clone.columnWidth = new SimpleDoubleProperty(this.columnWidth.get());
        // The fresh valueName and value properties must be bound again, or a value change on the
        // clone would not reach its stored name.
        Bindings.bindBidirectional((Property) clone.valueName, clone.value, clone.converter);
        return clone;
      } catch (CloneNotSupportedException e) {
        e.printStackTrace();
      }
      // This point is reached only if cloning is refused, which does not happen because the class
      // implements Cloneable.
      return null;
    }
  }
}
