/*
 * Holds the run panel's window size, split position and input column count as JavaFX properties,
 * so the view can bind to them, and saves each as an XML attribute through JAXB getters and
 * setters. A new instance starts at a width of 1000, a height of 600, a split location of 0 and 3
 * input columns.
 */
package nova.project;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *	Class	NMRTParams
 *
 *	Stores parameters on the RT panel
 */
@XmlRootElement
public class NMRTParams
{
	/**
	 * Used as the defaults whenever the XML carries no matching attribute.
	 */
	private DoubleProperty width = new SimpleDoubleProperty(1000);
	private DoubleProperty height = new SimpleDoubleProperty(600);
	private DoubleProperty splitLocation = new SimpleDoubleProperty(0);
	private IntegerProperty inputColumnSize = new SimpleIntegerProperty(3);

	@XmlAttribute(name="width")
	public Double getWidth() { return width.get(); }
	/**
	 * The boxed parameter is unboxed by set, so passing null throws a NullPointerException; the
	 * other setters here behave the same way.
	 */
	public void setWidth(Double W) { width.set(W); }
	public DoubleProperty widthProperty() { return width; }

	@XmlAttribute(name="height")
	public Double getHeight() { return height.get(); }
	public void setHeight(Double H) { height.set(H); }
	public DoubleProperty heightProperty() { return height; }

	@XmlAttribute(name="splitLocation")
	public Double getSplitLocation() { return splitLocation.get(); }
	public void setSplitLocation(Double sd) { splitLocation.set(sd); }
	public DoubleProperty splitLocationProperty() { return splitLocation; }

	@XmlAttribute(name="inputColumnSize")
	public Integer getInputColumnSize() { return inputColumnSize.get(); }
	public void setInputColumnSize(Integer size) { inputColumnSize.set(size); }
	public IntegerProperty inputColumnSizeProperty() { return inputColumnSize; }

	/**
	 * Releases bindings only on width, height and split location, so the view can let go of this
	 * object before the project is dropped.
	 */
	public void unbind()
	{
		width.unbind();
		height.unbind();
		splitLocation.unbind();
	}

	/**
	 * JAXB needs this public no-argument constructor to create instances while unmarshalling.
	 */
	public NMRTParams()
	{
		
	}
}
