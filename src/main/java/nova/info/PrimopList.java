package nova.info;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javafx.scene.control.Label;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;

/**
 * Handles a list of primops or primprops, containing the primop, it's argument
 * format, whether it's universal, and if not what it applies to.
 *
 */
@XmlRootElement(name = "primoplist")
public class PrimopList {
	/**
	 * Each <primop> element becomes one PrimopInfo.
	 */
	@XmlElement(name = "primop")
	private ArrayList<PrimopInfo> primops = new ArrayList<>();

	private Collection<PrimopInfo> getMyPrimops() { // returns primop list
		return primops;
	}

	private Collection<String> getMyPrimopNames() {
		// Names are trimmed of surrounding whitespace; a primop with no name attribute throws
		// NullPointerException.
		return primops.stream().map((e) -> e.getName().trim()).collect(Collectors.toList());
	}

	/**
	 * Sorts out where to get the resource that contains the primop XML
	 * information.
	 * 
	 * @param xmlFile
	 *            the base name of the XML file
	 * 
	 * @return the <code>PrimopList</code> from the XML file
	 */
	public static PrimopList init(String xmlFile) {
		// Returns null on any loading failure, after printing the exception; the static getters
		// below then throw NullPointerException.
		try {
			String xmlTemp = "resources/primops/%s.xml";
			String xmlName = String.format(xmlTemp, xmlFile);
			URL url = MainApp.class.getResource(xmlName);

			JAXBContext jaxbContext;
			jaxbContext = JAXBContext.newInstance(PrimopList.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			return (PrimopList) jaxbUnmarshaller.unmarshal(url);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Gets a collection of primop information from the <i>primops.xml</i> file.
	 * 
	 * @return the collection of string information for primops
	 */
	public static Collection<PrimopInfo> getPrimops() {
		// Each call reads and unmarshals the file again; nothing is cached.
		return init("primops").getMyPrimops();
	}

	/**
	 * Gets a collection of convenience strings for primops.
	 * 
	 * @return the collection containing just the names of the primops
	 */
	public static Collection<String> getPrimopNames() {
		return init("primops").getMyPrimopNames();
	}

	/**
	 * Gets a collection of primprop information from the <i>primprops.xml</i>
	 * file.
	 * 
	 * @return the collection of string information for primprops
	 */
	public static Collection<PrimopInfo> getPrimprops() {
		return init("primprops").getMyPrimops();
	}

	/**
	 * Gets a collection of convenience strings for primprops.
	 * 
	 * @return the collection containing just the names of the primprops
	 */
	public static Collection<String> getPrimpropNames() {
		return init("primprops").getMyPrimopNames();
	}

	public static void main(String[] args) {
	}

	// where a primop may be used, with a description of each
	public static enum Category {
		/**
		 * When read from XML, a category attribute matches a constant's name, such as
		 * CLOCKED_CHIP.
		 */
		UNIVERSAL("can be used anywhere"), CLOCKED_CHIP("can only be used with a clocked chip"),
		CELLMATRIX("can only be used by a cell or CellMatrix"), HEXCELLS("can only be used by a hexagonal cell"),
		AGENTVECTOR("can only be used by an agent or AgentVector"), SIMWORLD("can only be used in a SimWorld"),
		WRAPEE("can only be used by a cell, agent or node"), CELL_SIMWORLD("can only be used by a cell in a SimWorld or NodeWorld"),
		AGENT_SIMWORLD("can only be used by an agent in a SimWorld or NodeWorld"), NODE_NETWORK("can only be used by a network node or NodeNetwork"),
		NODE_NETWORLD("can only be used by a network node in a NodeWorld");

		/**
		 * Human-readable text describing where the primop may be used.
		 */
		public String desc;

		Category(String desc) {
			this.desc = desc;
		}
	}

	/**
	 * Holds information about a particular primop, including the name, an
	 * example format of the primop (and its arguments), its category and a
	 * label showing its name.
	 *
	 */
	public static class PrimopInfo {
		private Label nameLabel; // label showing the name

		private String name; // holds the primop name

		private String format; // holds the primop format

		private Category category; // holds the primop category

		public PrimopInfo() {
		}

		/**
		 * Gets the name of the primop.
		 * 
		 * @return the raw name of the primop
		 */
		@XmlAttribute
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Gets the format of the primop. This includes the name, the parameters
		 * and an abbreviated expansion of the purpose of each parameter.
		 * 
		 * @return the format of the primop
		 */
		@XmlAttribute
		public String getFormat() {
			return format;
		}

		public void setFormat(String format) {
			this.format = format;
		}

		/**
		 * Gets the category, if any, of the primop.
		 * 
		 * @return the category, if any, of the primop
		 */
		@XmlAttribute
		public Category getCategory() {
			return category;
		}

		public void setCategory(Category category) {
			this.category = category;
		}

		/**
		 * Gets the label, which shows the primop's name.
		 * 
		 * @return the label
		 */
		@XmlTransient
		public Label getLabel() {
			// The label is created once and reused, so each PrimopInfo has one node; its text is
			// reset to the current name on every call.
			if (nameLabel == null) {
				nameLabel = new Label();
			}
			nameLabel.setText(name);
			return nameLabel;
		}

		/**
		 * Returns a string representation, this is merely the primop's name.
		 * 
		 * @return the name of the primop
		 */
		@Override
		public String toString() {
			// Returns null when the name attribute is absent.
			return name;
		}
	}
}
