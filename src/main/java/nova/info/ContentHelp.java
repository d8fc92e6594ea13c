package nova.info;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import nova.MainApp;

/**
 * This class handles the content help (table of contents) site.
 *
 */
@XmlRootElement(name = "contenthelp")
public class ContentHelp {
	/**
	 * Filled from each <page> element under <contenthelp>.
	 */
	@XmlElement(name = "page")
	public ArrayList<Page> pageList;

	public ArrayList<Page> getPageList() {
		return pageList;
	}

	public void setCompList(ArrayList<Page> pageList) {
		this.pageList = pageList;
	}

	/**
	 * Reads in all page information from the <i>contenthelp</i> file. The
	 * results are returned in an <code>ContentHelp</code> object.
	 * 
	 * @param xmlFile
	 *            the name of the content help file to read
	 * 
	 * @return the <code>ContentHelp</code> object containing all site info
	 */
	public static ContentHelp init(String xmlFile) {
		// Any exception while loading is printed and null returned, so callers must check for
		// null.
		try {
			String xmlTemp = "resources/info/%s.xml";
			// Resolved relative to MainApp's package; for example, "contenthelp" becomes
			// resources/info/contenthelp.xml.
			String xmlName = String.format(xmlTemp, xmlFile);
			URL url = MainApp.class.getResource(xmlName);

			JAXBContext jaxbContext;
			jaxbContext = JAXBContext.newInstance(ContentHelp.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			return (ContentHelp) jaxbUnmarshaller.unmarshal(url);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Prints every page with its components, each component indented under its page.
	 */
	public static void main(String[] args) {
		ContentHelp help = init("contenthelp");

		for (Page page : help.getPageList()) {
			System.out.println(page.getName() + " " + page.getUrl());
			for (Page.Component comp : page.getCompList()) {
				System.out.println("  " + comp.getName() + " " + comp.getIndex());
			}
		}
	}

	@XmlRootElement(name = "page")
	public static class Page implements Comparable<Page> {
		private String name;

		private String url; // url to the page

		private ArrayList<Component> compList; // the components on a page

		@XmlAttribute(name = "name")
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@XmlAttribute(name = "url")
		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		@XmlElement(name = "component")
		public ArrayList<Component> getCompList() {
			return compList;
		}

		public void setCompList(ArrayList<Component> compList) {
			this.compList = compList;
		}

		@Override
		public int compareTo(Page other) {
			return getName().compareTo(other.getName());
		}

		public static class Component implements Comparable<Component> {
			private String name;

			private String index; // index on a Page

			@XmlAttribute(name = "name")
			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			@XmlAttribute(name = "index")
			public String getIndex() {
				return index;
			}

			public void setIndex(String index) {
				this.index = index;
			}

			@Override
			public int compareTo(Component other) {
				// Orders by name so a page's component list can be sorted; a null name throws
				// NullPointerException.
				return getName().compareTo(other.getName());
			}
		}
	}
}
