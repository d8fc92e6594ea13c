/*
 * Contract for a named holder of a node network map. It exposes its capsule, a count, in and out
 * pin names and a settable net viewer, and by default reports a fresh empty list of viewables.
 */
package nova.model.components;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import nova.MainApp;
import nova.project.NMCapsule;

public interface NodeContainer {
  public String getName();
  public NMCapsule getCapsule();
  public Integer getCount();
  public NMNodeNetwork.NNMap getMap();
  public NMNetViewer getNetViewer();
  public ObservableList<String> getInPins();
  public ObservableList<String> getOutPins();
  public void setNetViewer(NMNetViewer netViewer);
  public default ObservableList<String> getViewables() {
    return FXCollections.observableArrayList();
  }
  public MainApp getMainApp();
}
