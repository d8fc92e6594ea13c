/*
 * Shows the code of most components of the current capsule in one split pane, each with its name
 * and, where its view class has a public static Icon field, that icon. initData builds one editor
 * per listed component. OK writes the edited texts back by walking the same components with the
 * same filter, so the editor order lines up. Both OK and cancel clear the editors and close the
 * window.
 */
package nova.view;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Vector;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.IOComponent;
import nova.model.components.NMChip;
import nova.model.components.NMCodeChip;
import nova.model.components.NMComponent;
import nova.model.components.NMSimulator;
import nova.model.components.NMState;
import nova.view.util.codemirror.CodeEditor;

public class EqViewerController {
  
  @FXML private SplitPane main;
  @FXML private Button OKBut, CancelBut;

  private Stage dialogStage;
  private Collection<NMComponent<?>> components;
  private Vector<CodeEditor> cedits = new Vector<>();
  private MainApp mainApp;

  @FXML
  private void initialize() {
    
  }
  
  public void initData(MainApp mainApp, Stage stage) {
    main.getItems().clear();
    this.mainApp = mainApp;
    stage.setOnCloseRequest(e->onCancel());
    components = mainApp.getCurrentCapsule().getComponents();
    // Interface, code-chip, simulator and chip components get no editor, and this filter must stay
    // identical to the one in onOK.
    for (NMComponent<?> c : components) {
      if    (c instanceof IOComponent || 
            c instanceof NMCodeChip ||
            c instanceof NMSimulator ||
            c instanceof NMChip)
        continue;
      Label lab = new Label(c.getName());
      lab.setMinHeight(30);
      Class<?> cl = c.getView().getClass();
      try {
        Field ic = cl.getField("Icon");
        lab.setGraphic(new ImageView((Image)ic.get(null)));
      } catch (Exception e) { }
      BorderPane pane = new BorderPane();
      pane.setStyle("fx-border-insets: 5,5,5,5;");
      // Store-type states are edited through their initial value, all others through their code.
      CodeEditor edit = new CodeEditor(c instanceof NMState && ((NMState)c).isStoreType()?
                                      ((NMState)c).getInitial():c.getCode(), mainApp);
      cedits.add(edit);
      pane.setTop(lab);
      pane.setCenter(edit);
      pane.setMinHeight(80);
      pane.setPrefHeight(100);
      pane.setMaxHeight(500);
      main.getItems().add(pane);
    }
    int size = main.getItems().size();
    main.setMinHeight(size*150);
    // Spacing is even: with 4 editors each_pos is 0.25, and the three dividers go to 0.25, 0.5 and
    // 0.75.
    double each_pos = 1.0/size;
    double pos = each_pos;
    for (int i=0; i<size-1; i++) {
      main.setDividerPosition(i, pos);
      pos += each_pos;
    }
    setDialogStage(stage);
    // height grows with the number of editors, kept between 500 and 700
    stage.setHeight(Math.min(700, Math.max(size*100, 500)));
  }
  
  @FXML
  private void onOK() {
    int i=0;
    for (NMComponent<?> c : components) {
      if    (c instanceof IOComponent || 
            c instanceof NMCodeChip ||
            c instanceof NMSimulator ||
            c instanceof NMChip)
        continue;
      // i advances once per listed component, so the nth editor goes back to the nth component
      // that passed the filter.
      if    (c instanceof NMState && ((NMState)c).isStoreType())
        ((NMState)c).setInitial(cedits.elementAt(i++).getCode());
      else
        c.setCode(cedits.elementAt(i++).getText());
    }
    mainApp.touchAll();
    // Clearing lets the next initData start a fresh editor list instead of appending to the old
    // one.
    cedits.clear();
    dialogStage.close();
  }

  @FXML
  private void onCancel() {
    cedits.clear();
    dialogStage.close();
  }
  
  public void setDialogStage(Stage dialogStage) {
    this.dialogStage = dialogStage;
  }
  
}
