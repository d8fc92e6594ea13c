/*
 * Abstract base for NovaScript-writable objects. Each subclass supplies a class name, a caption
 * and a duplicate that takes the copy map. The base supplies a default script line and static
 * forwards to the NMComponent helpers, along with JAXB adapters that save doubles and colors as
 * strings.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public abstract class NMHeadless implements NovaScriptable {
	public abstract String getClassName();

	public abstract String getCaption();

	public abstract NMHeadless duplicate(NMComponent<?> parent, Collection<NMComponent<?>> currList, Map<NMComponent<?>, NMComponent<?>> dupMap);

	/**
	 * Writes only the specifies line marking the object as a plugin.
	 */
	public void defaultToNS(StringBuffer sb, int indent, Capturing captured){
		NMComponent.line(sb, indent, "specifies: \"Plugin\",");
	}

	public static void line(StringBuffer buf, int level, String base, Object... args) {
		NMComponent.line(buf, level, base, args);
	}

	public static boolean isDesktop(Capturing cap) {
		return NMComponent.isDesktop(cap);
	}

	public static String arrayify(int size, String[] s, boolean quoted) {
		return NMComponent.arrayify(size, s, quoted);
	}

	/**
	 * A value that does not parse as a double makes unmarshal throw.
	 */
	public static class DoubleAdapter extends XmlAdapter<String, DoubleProperty> {
		@Override
		public DoubleProperty unmarshal(String value) throws Exception {
			return new SimpleDoubleProperty(Double.parseDouble(value));
		}

		@Override
		public String marshal(DoubleProperty value) throws Exception {
			return Double.toString(value.get());
		}
	}

	/**
	 * Colors are written as #rrggbb with each channel scaled to 0 to 255 and truncated, so alpha
	 * is lost. For example, red 1.0, green 0.5 and blue 0.0 give #ff7f00.
	 */
	public static class ColorPropertyAdapter extends XmlAdapter<String, ObjectProperty<Color>> {

		@Override
		public String marshal(ObjectProperty<Color> property) throws Exception {
			// A missing color is saved as an empty string, which is read back as an unset
			// color.
			if (property.get() == null){
				return "";
			} else {
				return String.format("#%02x%02x%02x", 
						(int) (property.get().getRed() * 255),
						(int) (property.get().getGreen() * 255),
						(int) (property.get().getBlue() * 255));
			}
		}

		@Override
		public ObjectProperty<Color> unmarshal(String value) throws Exception {
			if (value.isEmpty()){
				return new SimpleObjectProperty<Color>();
			}
			return new SimpleObjectProperty<Color>(Color.web(value));
		}

	}

	/**
	 * Unlike the property adapter, this one expects a color to be present on both paths.
	 */
	public static class ColorAdapter extends XmlAdapter<String, Color> {
		@Override
		public Color unmarshal(String value) throws Exception {
			return Color.web(value);
		}

		@Override
		public String marshal(Color color) throws Exception {
			return Marshal(color);
		}
		
		public static String Marshal(Color color) {
			return String.format("#%02x%02x%02x", 
					(int) (color.getRed() * 255),
					(int) (color.getGreen() * 255),
					(int) (color.getBlue() * 255));
		}
	}

	/**
	 * Pairs a color with a numeric value; both fields are public and are saved as attributes
	 * through the adapters.
	 */
	public static class ColorBinding {
		@XmlAttribute
		@XmlJavaTypeAdapter(ColorPropertyAdapter.class)
		public ObjectProperty<Color> color;
		@XmlAttribute
		@XmlJavaTypeAdapter(DoubleAdapter.class)
		public DoubleProperty value;

		public ColorBinding() {};
		public ColorBinding(Color color, Double value){
			this.color = new SimpleObjectProperty<Color>(color);
			this.value = new SimpleDoubleProperty(value);
		}

		/**
		 * The copy gets new properties holding the current values, so later edits to one do not
		 * reach the other; both fields must be set.
		 */
		public ColorBinding duplicate() {
			return new ColorBinding(color.get(), value.get());
		}
	}
}
