/*
 * Loads keyed descriptions from an XML resource through JAXB into a list of Info entries. Each
 * entry holds a key, a display width and height, and its description text. Entries order by key,
 * so a caller can sort the array and binary-search it with a key-only Info probe. init prints the
 * stack trace and returns null if loading fails.
 */
package nova.info;

import java.net.URL;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import nova.MainApp;

@XmlRootElement(name = "infolist")
public class InfoList {
	@XmlElement(name = "info")
	private Vector<Info> info = new Vector<>();

	public Vector<Info> getInfo() {
		return this.info;
	}

	public static InfoList init(String xmlFile) {
		try {
			String xmlTemp = "resources/info/%s.xml";
			String xmlName = String.format(xmlTemp, xmlFile);
			// Class.getResource resolves this relative to MainApp's package, so "info" finds
			// resources/info/info.xml there.
			URL url = MainApp.class.getResource(xmlName);

			JAXBContext jaxbContext;
			jaxbContext = JAXBContext.newInstance(InfoList.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			return (InfoList) jaxbUnmarshaller.unmarshal(url);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static class Info implements Comparable<Info> {
		private String key;

		/**
		 * Width and height stay 0.0 when the XML omits those attributes.
		 */
		private Double width = 0.0;

		private Double height = 0.0;

		private String description = null;

		public Info() {
		}

		/**
		 * Builds a search probe; compareTo reads only the key.
		 */
		public Info(String key) {
			this.key = key;
		}

		@XmlAttribute
		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		@XmlAttribute
		public Double getWidth() {
			return width;
		}

		public void setWidth(Double width) {
			this.width = width;
		}

		@XmlAttribute
		public Double getHeight() {
			return height;
		}

		public void setHeight(Double height) {
			this.height = height;
		}

		@XmlValue
		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			// Removes leading and trailing whitespace from the element body text.
			this.description = description.trim();
		}

		@Override
		public boolean equals(Object other) {
			if (other instanceof Info) {
				if (((Info) other).key.equals(this.key))
					return true;
			}
			return false;
		}

		@Override
		public int compareTo(Info other) {
			// Binary search needs the array sorted by this same key ordering.
			return getKey().compareTo(other.getKey());
		}
	}
}
