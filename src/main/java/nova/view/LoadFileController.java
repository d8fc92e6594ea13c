/*
 * Manages an editable list of file names. Enter in the text field adds its text to the list, the
 * browse button only copies a chosen file's name into the field for confirming, and the remove
 * button drops the selected entry. The list is supplied later through initialize, which must run
 * before any entry is added or removed.
 */
package nova.view;

import java.io.File;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import nova.MainApp;
import nova.util.NVUtil;
import nova.view.util.DragCell;

public class LoadFileController  {
  
  private ObservableList<String> loadFiles;
  private ListView<String> loadView;
  
  public LoadFileController(MainApp mainApp, ListView<String> loadView, TextField tf,
                            Button b1, Button b2, String ftname, String...ft) {
    this.loadView = loadView;
    loadView.setSkin(new NVUtil.RefreshableSkin<>(loadView));
    loadView.setCellFactory(p -> new DragCell<>(loadView, null));
    tf.setOnAction(event -> { loadFiles.add(tf.getText());
      tf.clear(); Platform.runLater(()-> tf.requestFocus()); });
    b1.addEventHandler(ActionEvent.ACTION, event -> {
      FileChooser fileChooser = new FileChooser();
      FileChooser.ExtensionFilter xFilter = new FileChooser.ExtensionFilter(ftname, ft);
      fileChooser.getExtensionFilters().add(xFilter);
      File file = fileChooser.showOpenDialog(mainApp.getPrimaryStage());
      if (file != null) {
        // Only the bare file name is kept, not its directory.
        tf.setText(file.getName());
        tf.requestFocus();
      }
    });
    b2.addEventHandler(ActionEvent.ACTION, event -> {
      String ftSelected = loadView.getSelectionModel().getSelectedItem();
      if    (ftSelected==null) return;
      // When names are duplicated, only the first match is removed.
      loadFiles.remove(ftSelected);
      ((NVUtil.RefreshableSkin<?>)loadView.getSkin()).refresh();
      loadView.refresh();
    });
  }

  public void initialize(ObservableList<String> loads) {
    this.loadFiles = loads;
    loadView.setItems(loads);
  }

}
