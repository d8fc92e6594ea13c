/*
 * Wraps an observable list of capsules in an XML root element so JAXB can read and write a whole
 * set of capsules as repeated capsule elements; add and addAll append to whichever list setCList
 * last installed.
 */
package nova.project;

import java.util.Collection;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CapsuleList {
	private ObservableList<NMCapsule> cList;

	public CapsuleList() {
		cList = FXCollections.observableArrayList();
	}

	@XmlElement(name = "capsule")
	public ObservableList<NMCapsule> getCList() {
		return cList;
	}

	public void setCList(ObservableList<NMCapsule> cList) {
		this.cList = cList;
	}

	public void add(NMCapsule capsule) {
		cList.add(capsule);
	}

	public void addAll(Collection<NMCapsule> capsules) {
		cList.addAll(capsules);
	}
}
