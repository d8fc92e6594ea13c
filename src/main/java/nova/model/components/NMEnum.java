package nova.model.components;

import java.util.StringTokenizer;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;

/**
 * Model Java object for Enums
 * 
 */
@XmlRootElement(name = "Enum")
public class NMEnum implements Cloneable, Nameable {

	/**
	 * the application
	 */
	private MainApp mainApp;

	public NMEnum() {
		// Empty name and element list; tokenizing "" gives no elements.
		this("", "");
	}

	/**
	 * Constructor
	 * 
	 * @param name the name of the ENUM
	 * @param elements a string enumerating the elements (space and comma delimited)
	 */
	public NMEnum(String name, String elements) {
		init(name, elements);
	}

	/** initialization */
	private void init(String name, String elements) {
		this.setName(name);
		this.setElementList(elements);
	}

	/**
	 * name
	 */
	private StringProperty name = new SimpleStringProperty();

	@XmlAttribute(name = "name")
	public String getName() {
		return name.get();
	}

	public void setName(String eName) {
		name.set(eName);
	}

	@Override
	public StringProperty nameProperty() {
		return name;
	}

	/**
	 * the elements
	 */
	private ObservableList<String> elements = FXCollections.observableArrayList();

	@XmlElement(name = "elements")
	public ObservableList<String> getElements() {
		return elements;
	}

	public void setElements(ObservableList<String> elements) {
		this.elements = elements;
	}

	/** 
	 * the space and comma delimited enumeration of elements 
	 */
	@XmlTransient
	public String getElementList() {
		StringBuffer es = new StringBuffer();
		for (String elem : this.getElements()) {
			es.append(elem).append(" ");
		}
		// Elements are joined by single spaces, so the result reads back the same through
		// setElementList with delim.
		return es.toString().trim();
	}

	/**
	 * @param eList the space and comma delimited enumeration of elements 
	 */
	public void setElementList(String eList) {
		elements.clear();
		// Runs of delimiters produce no empty tokens: "a, ,b" gives [a, b].
		StringTokenizer st = new StringTokenizer(eList, delim);
		while (st.hasMoreElements()) {
			elements.add(st.nextToken());
		}
	}

	/**
	 * makes a change dirty us
	 */
	public void initialize(MainApp mainApp) {
		this.mainApp = mainApp;
		// Changes to the name or element list mark the project dirty.
		NMComponent.dirtify(mainApp.getProject(), name);
		NMComponent.dirtify(mainApp.getProject(), elements);
	}

	/**
	 * The delimiters for elements and enums
	 */
	public static final String delim = " \t\n\r\f,";

	/**
	 * The number of elements in the enumeration
	 */
	public int size() {
		return elements.size();
	}

	/**
	 * list toString
	 */
	@Override
	public String toString() {
		return this.name.get();
	}

	/**
	 * Appends the MAKE_ENUM statement for this enum
	 */
	public void toNS(StringBuffer sb) {
		// Each element is quoted and comma-separated: [a, b] gives MAKE_ENUM("n","a","b");
		StringBuffer eb = new StringBuffer();
		for (String elem : elements) {
			eb.append(String.format("\"%s\",", elem));
		}
		String elems = eb.toString();
		// drop the trailing comma
		if (!elems.isEmpty()) {
			// With no elements the output is MAKE_ENUM("n",); the trailing comma is still there.
			elems = elems.substring(0, elems.length() - 1);
		}
		sb.append(String.format("MAKE_ENUM(\"%s\",%s);\n",
				this.getName(),
				elems));
	}

	/**
	 * Clone definition
	 */
	@Override
	public NMEnum clone() {
		try {
			NMEnum enumClone = (NMEnum) super.clone();

			// New property and list objects keep the clone's edits and listeners apart from the
			// original.
			enumClone.name = new SimpleStringProperty(this.getName());
			enumClone.elements = FXCollections.observableArrayList();
			enumClone.elements.addAll(elements);

			return enumClone;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Satisfy Nameable
	 */
	@Override
	public MainApp getMainApp() {
		return mainApp;
	}

	@Override
	public void touch() {
	}

	@Override
	public void disableChange(boolean disable) {
	}
}
