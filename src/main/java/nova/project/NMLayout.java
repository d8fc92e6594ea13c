/*
 * Records where and how large a component is drawn, along with column widths and free-form string
 * properties, for JAXB persistence. Position and size start at -1, and JAXB writes them, with
 * moniker and component, as attributes. Columns pass through NMHeadless.DoubleAdapter, and the
 * properties map through PPropertyAdapter, which turns it into a list of property elements, each
 * with a name attribute and a text value.
 */
package nova.project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import nova.model.components.NMHeadless;

@XmlRootElement
public class NMLayout {
	private String moniker;
	private String component;
	/**
	 * All four geometry values start at -1 until a setter or binding replaces them.
	 */
	private DoubleProperty compX = new SimpleDoubleProperty(-1);
	private DoubleProperty compY = new SimpleDoubleProperty(-1);
	private DoubleProperty compWidth = new SimpleDoubleProperty(-1);
	private DoubleProperty compHeight = new SimpleDoubleProperty(-1);
	private ObservableList<DoubleProperty> columns = FXCollections.observableArrayList();
	private HashMap<String,String> properties = new HashMap<>();

	@XmlAttribute(name = "moniker")
	public String getMoniker() {
		return moniker;
	}

	public void setMoniker(String moniker) {
		this.moniker = moniker;
	}

	@XmlAttribute(name = "component")
	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	@XmlAttribute(name = "compX")
	public Double getCompX() {
		return compX.get();
	}

	public void setCompX(Double compX) {
		this.compX.set(compX);
	}

	public DoubleProperty compXProperty() {
		return compX;
	}

	@XmlAttribute(name = "compY")
	public Double getCompY() {
		return compY.get();
	}

	public void setCompY(Double compY) {
		this.compY.set(compY);
	}

	public DoubleProperty compYProperty() {
		return compY;
	}

	@XmlAttribute(name = "compWidth")
	public Double getCompWidth() {
		return compWidth.get();
	}

	public void setCompWidth(Double compWidth) {
		this.compWidth.set(compWidth);
	}

	public DoubleProperty compWidthProperty() {
		return compWidth;
	}

	@XmlAttribute(name = "compHeight")
	public Double getCompHeight() {
		return compHeight.get();
	}

	public void setCompHeight(Double compHeight) {
		this.compHeight.set(compHeight);
	}

	public DoubleProperty compHeightProperty() {
		return compHeight;
	}

	@XmlElement(name = "column")
	@XmlJavaTypeAdapter(NMHeadless.DoubleAdapter.class)
	public ObservableList<DoubleProperty> getColumns() {
		return columns;
	}

	public void setColumns(ObservableList<DoubleProperty> columns) {
		this.columns = columns;
	}

	@XmlElement(name = "properties")
	@XmlJavaTypeAdapter(NMLayout.PPropertyAdapter.class)
	public HashMap<String,String> getProperties() {
		return properties;
	}

	public void setProperties(HashMap<String,String> properties) {
		this.properties = properties;
	}

	// Class to hold the entry values for properties

	public static final class PPropertyList {

		/**
		 * Written as repeated property elements inside the properties element; after reading it
		 * can be null, which unmarshal checks for.
		 */
		@XmlElement(name = "property")
		List<PProperty> entries;

		// Class to hold entry values for an entry
		public static final class PProperty {
			@XmlAttribute
			public String name;

			@XmlValue
			public String value;

			/**
			 * JAXB needs this no-argument constructor to create entries before filling the fields.
			 */
			public PProperty() {
			}

			public PProperty(String name, String value) {
				this.name = name;
				this.value = value;
			}

			@Override
			public final String toString() {
				return String.format("[%s, %s]", name, value);
			}
		}
	}

	// XmlAdapter converting between the properties map and its XML list form
	public static final class PPropertyAdapter extends XmlAdapter<PPropertyList, HashMap<String,String>> {

		@Override
		public final HashMap<String,String> unmarshal(PPropertyList props) throws Exception {
			// Rebuilds the map entry by entry, so a repeated name keeps the last value read and a
			// missing list gives an empty map.
			HashMap<String,String> hashMap = new HashMap<>();
			if (props.entries != null) {
				for (PPropertyList.PProperty property : props.entries) {
					hashMap.put(property.name,property.value);
				}
			}
			return hashMap;
		}

		@Override
		public final PPropertyList marshal(HashMap<String,String> hashMap) throws Exception {
			// Always returns a list, empty for a null or empty map; entries follow HashMap
			// iteration order, so their order in the XML is not fixed.
			PPropertyList props = new PPropertyList();
			props.entries = new ArrayList<>();
			if (hashMap != null) {
				for (String key : hashMap.keySet()) {
					props.entries.add(new PPropertyList.PProperty(key,hashMap.get(key)));
				}
			}
			return props;
		}
	}

}
