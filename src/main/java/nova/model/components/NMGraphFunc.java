/*
 * Describes a function of a term by its graph: axis ranges, a point count, an observable list of
 * points, a function type, a CSV layout, an optional runtime data file and expression code, all
 * held as JavaFX properties with accessors mapped to XML. toNS writes the type and the translated
 * expression, and then either the data file or the x and y arrays built from the points. unbind
 * releases any bindings placed on its properties.
 */
package nova.model.components;

import common.Capturing;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.project.NMCapsule;

/**
 * The term is marked transient and is not saved, so after loading it has to be supplied through
 * setTerm before toNS runs.
 */
@XmlRootElement
public class NMGraphFunc {
	@XmlTransient
	private NMTerm term;

	private ObjectProperty<FuncType> funcType = new SimpleObjectProperty<FuncType>(FuncType.Continuous);
	private ObjectProperty<CSVType> csvType = new SimpleObjectProperty<CSVType>(CSVType.Rows);
	private DoubleProperty loX, hiX, loY, hiY;
	/**
	 * Kept separately from pointCount; nothing here keeps the two in step.
	 */
	private ObservableList<OrderedPair> points = FXCollections.observableArrayList();
	private IntegerProperty pointCount;
	private BooleanProperty loadAtRuntime = new SimpleBooleanProperty(false);
	private StringProperty dataFile = new SimpleStringProperty("");
	private StringProperty code = new SimpleStringProperty("");

	public NMGraphFunc(){
		// Defaults are 0 to 100 on both axes, a point count of 11 and no points.
		init(0.0, 100.0, 0.0, 100.0, 11, null);
	}

	public NMGraphFunc(NMTerm term){
		this();
		this.term = term;
	}

	public NMGraphFunc(Double loX, Double hiX, Double loY, Double hiY, Integer pointCount, List<OrderedPair> ps){
		init(loX, hiX, loY, hiY, pointCount, ps);
	}

	/**
	 * Points are appended to the current list, not put in place of it.
	 */
	public void init(Double loX, Double hiX, Double loY, Double hiY, Integer pointCount, List<OrderedPair> ps){
		this.loX = new SimpleDoubleProperty(loX);
		this.hiX = new SimpleDoubleProperty(hiX);
		this.loY = new SimpleDoubleProperty(loY);
		this.hiY = new SimpleDoubleProperty(hiY);
		this.pointCount = new SimpleIntegerProperty(pointCount);
		if (ps != null){
			points.addAll(ps);
		}
	}

	@XmlAttribute
	public Double getLoX(){
		return loX.get();
	}

	public void setLoX(Double x){
		this.loX.set(x);
	}

	public DoubleProperty loXProperty(){
		return loX;
	}

	@XmlAttribute
	public Double getHiX(){
		return hiX.get();
	}

	public void setHiX(Double x){
		this.hiX.set(x);
	}

	public DoubleProperty hiXProperty(){
		return hiX;
	}

	@XmlAttribute
	public Double getLoY(){
		return loY.get();
	}

	public void setLoY(Double y){
		this.loY.set(y);
	}

	public DoubleProperty loYProperty(){
		return loY;
	}

	@XmlAttribute
	public Double getHiY(){
		return hiY.get();
	}

	public void setHiY(Double y){
		this.hiY.set(y);
	}

	public DoubleProperty hiYProperty(){
		return hiY;
	}

	@XmlAttribute
	public Integer getPointCount(){
		return pointCount.get();
	}

	public void setPointCount(Integer pointCount){
		this.pointCount.set(pointCount);
	}

	public IntegerProperty pointCountProperty(){
		return pointCount;
	}

	@XmlAttribute
	public FuncType getFuncType(){
		return funcType.get();
	}

	public void setFuncType(FuncType funcType){
		this.funcType.set(funcType);
	}

	public ObjectProperty<FuncType> funcTypeProperty(){
		return funcType;
	}
	
	@XmlAttribute
	public CSVType getCSVType(){
		return csvType.get();
	}

	public void setCSVType(CSVType csvType){
		this.csvType.set(csvType);
	}

	public ObjectProperty<CSVType> csvTypeProperty(){
		return csvType;
	}

	@XmlAttribute
	public String getDataFile(){
		return dataFile.get();
	}

	public void setDataFile(String dataFile){
		this.dataFile.set(dataFile);
	}

	public StringProperty dataFileProperty(){
		return dataFile;
	}

	@XmlAttribute
	public Boolean isLoadAtRuntime(){
		return loadAtRuntime.getValue();
	}

	public void setLoadAtRuntime(Boolean loadAtRuntime){
		this.loadAtRuntime.set(loadAtRuntime);
	}

	public BooleanProperty loadAtRuntimeProperty(){
		return loadAtRuntime;
	}

	@XmlElement(name="point")
	public ObservableList<OrderedPair> getPoints(){
		return points;
	}

	/**
	 * Replaces the list object itself, so listeners attached to the list that getPoints returned
	 * earlier see no later changes.
	 */
	public void setPoints(ObservableList<OrderedPair> ps){
		this.points = ps;
	}

	@XmlAttribute
	public String getCode(){
		return code.get();
	}

	public void setCode(String code){
		// The stored code has its surrounding whitespace trimmed.
		this.code.set(code.trim());
	}

	public StringProperty codeProperty(){
		return code;
	}

	@XmlTransient
	public NMTerm getTerm(){
		return term;
	}

	public void setTerm(NMTerm t){
		this.term = t;
	}

	public void unbind(){
		this.loXProperty().unbind();
		this.hiXProperty().unbind();
		this.loYProperty().unbind();
		this.hiYProperty().unbind();
		this.pointCountProperty().unbind();
		this.dataFileProperty().unbind();
		this.funcTypeProperty().unbind();
		this.csvTypeProperty().unbind();
		this.loadAtRuntimeProperty().unbind();
		this.codeProperty().unbind();
	}

	/**
	 * The term must be set, since its name labels the translated expression. For points (1,2) and
	 * (3,4), the arrays read x: [1.0,3.0] and y: [2.0,4.0]; with no points both read [].
	 */
	public void toNS(StringBuffer sb, int indent, Capturing captured, NMCapsule capsule){
		StringBuffer PXs = new StringBuffer("[");
		StringBuffer PYs = new StringBuffer("[");
		// Each list is closed by the last point's bracket, and with no points the lists are
		// closed after the loop.
		for(int i = 0; i < points.size(); i++){
			PXs.append(points.get(i).getX()).append(i < points.size()-1 ? "," : "]");
			PYs.append(points.get(i).getY()).append(i < points.size()-1 ? "," : "]");
		}
		if (points.isEmpty()){
			PXs.append("]");
			PYs.append("]");
		}
		NMComponent.line(sb, indent, "type: \"%s\",", this.getFuncType().toString());
		NMComponent.line(sb, indent, "exp: \"%s\",", captured.translate(capsule, this.getCode(), this.term.getName() + " function"));
		// When loading at runtime, the file name is written and the point arrays are left out
		// entirely.
		if (this.isLoadAtRuntime()){
			NMComponent.line(sb, indent, "loadAtRuntime: true,");
			NMComponent.line(sb, indent, "file: \"%s\",", this.getDataFile());
		} else {
			NMComponent.line(sb, indent, "x: %s,", PXs.toString());
			NMComponent.line(sb, indent, "y: %s,", PYs.toString());
		}
	}

	public static class OrderedPair {
		private DoubleProperty x;
		private DoubleProperty y;
		public OrderedPair(){
			this.x = new SimpleDoubleProperty();
			this.y = new SimpleDoubleProperty();
		}
		public OrderedPair(Double xx, Double yy){
			this.x = new SimpleDoubleProperty();
			this.x.set(xx);
			this.y = new SimpleDoubleProperty();
			this.y.set(yy);
		}
		@XmlAttribute
		public Double getX(){
			return x.get();	
		}

		public void setX(Double x){
			this.x.set(x);	
		}

		public DoubleProperty xProperty(){
			return x;
		}
		@XmlAttribute
		public Double getY(){
			return y.get();	
		}

		public void setY(Double y){
			this.y.set(y);	
		}
		public DoubleProperty yProperty(){
			return y;
		}
		@Override
		public String toString(){
			return x + "," + y;
		}
	}

	/**
	 * Written to the script by name as the "type" value.
	 */
	public enum FuncType {
		Continuous,
		Extrapolated,
		Discrete;
	}
	
	public enum CSVType {
		Rows,
		Cols;
	}
}
