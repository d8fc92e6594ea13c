/*
 * Wires a list of code models to a text field, an add button and a delete button, and links itself
 * with the property pane's code-model controller. The list data arrives later through initialize,
 * which must run before any add or delete. New names are checked for clashes, and deletions are
 * confirmed and also remove every code chip of that model from the canvas. Clicking an entry
 * clears the canvas selection and shows that entry's properties.
 */
package nova.view;

import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

import nova.MainApp;
import nova.project.NMCodeModel;
import nova.util.NVUtil;
import nova.view.components.util.NameFilter;
import nova.view.properties.CodeModelPropertyController;
import nova.view.properties.PropertyController;
import nova.view.util.DragCell;

public class CodeModelController {
  
  private CodeModelPropertyController controller;
  
  private ObservableList<NMCodeModel> codeModels;
  private ListView<NMCodeModel> cmView;
  private MainApp mainApp;
  
  public CodeModelController (MainApp mainApp, ListView<NMCodeModel> cmView, TextField tf,
                             Button b1, Button b2) {
    this.mainApp = mainApp;
    this.cmView = cmView;
    controller = mainApp.getPropertyPane().getCodeModelPropertyController();
    // Gives the property controller a back reference to this controller.
    controller.setCodeModelController(this);
    cmView.setSkin(new NVUtil.RefreshableSkin<>(cmView));
    cmView.setCellFactory(p -> new DragCell<>(cmView, null, "%CODE%"));
    tf.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(tf, tf.getParent()));
    tf.setOnAction(event -> addCM(tf, mainApp));
    b1.addEventHandler(ActionEvent.ACTION, event -> addCM(tf, mainApp));
    b2.addEventHandler(ActionEvent.ACTION, event -> delCM(cmView.getSelectionModel().getSelectedItem()));
    // A click clears the canvas selection and marks the capsule dirty before installing the
    // selected model, which is passed on as is, null if nothing is selected.
    cmView.setOnMouseClicked(event -> {
      mainApp.getCanvas().emptySelecteds();
      mainApp.getCurrentCapsule().setDirty();
      controller.install(cmView.getSelectionModel().getSelectedItem());
    });
  }
  
  private void addCM(TextField tf, MainApp mainApp) {
    String newCM =tf.getText();
    if (newCM.isEmpty())
      return;
    // A clashing name is dropped: the field is cleared and refocused and nothing is added.
    if (PropertyController.checkNotUnique(newCM, mainApp, false)) {
      tf.setText("");
      tf.requestFocus();
      return;
    }
    NMCodeModel newModel = new NMCodeModel(newCM);
    mainApp.getCurrentCapsule().setDirty();
    codeModels.add(newModel);
    tf.clear();
    // Focus is requested on a later pulse, after the current action event has finished.
    Platform.runLater(() -> tf.requestFocus());
  }
  
  private void delCM(NMCodeModel selectedModel) {
    if    (selectedModel==null)
      return;
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.setTitle("Delete Code Chip(s)");
    alert.setHeaderText("Are you sure?");
    alert.setContentText("This action will delete all Code Chips of this type and cannot be undone.");
    Optional<ButtonType> result = alert.showAndWait();
    // The same alert is reused as an information dialog for the cancel message, and its type is
    // switched only after the answer has been read.
    alert.setAlertType(Alert.AlertType.INFORMATION);
    if (result.isPresent() && result.get().equals(ButtonType.OK)) {
      // Removes the canvas views of all code chips built from this model before the model itself
      // leaves the list.
      mainApp.getCanvas().delete(selectedModel.getCodeChips().stream()
          .map(cc->cc.getView())
          .collect(Collectors.toList()));
      codeModels.remove(selectedModel);
      mainApp.getCurrentCapsule().setDirty();
      ((NVUtil.RefreshableSkin<?>)cmView.getSkin()).refresh();
      cmView.refresh();
    }
    else {
      alert.setHeaderText("Cancelled.");
      alert.setContentText("");
      alert.showAndWait();
    }
  }
  
  public void initialize(ObservableList<NMCodeModel> models) {
    this.codeModels = models;
    cmView.setItems(models);
  }
  
  public void refresh() {
    cmView.refresh();
  }
  
}
