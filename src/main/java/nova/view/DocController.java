/*
 * Edits a documentation string in a non-modal window that switches between an HTML editor, a plain
 * text area and a web view stacked on one another. The text and its mode live in two
 * caller-supplied properties. show copies them in, and only an OK captures the text from the front
 * editor and writes both values back. The mode buttons swap the front view and carry the current
 * text across.
 */
package nova.view;

import java.io.IOException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.project.NMProject.DocState;

public class DocController {
  
  @FXML private StackPane stack;
  @FXML private HTMLEditor htmlEdit;
  @FXML private TextArea textArea;
  @FXML private WebView webView;
  @FXML private Button EditHTMLBut, EditPlainBut, DisplayBut, OKBut, CancelBut;
  @FXML private Label modeLab;

  private BorderPane main;
  private Stage dialogStage;
  private boolean accept = false;
  private String doc;
  private DocState docState;
  private StringProperty docProperty;
  private ObjectProperty<DocState> docStateProperty;

  @FXML
  private void initialize() {
    
  }
  
  public DocController(MainApp mainApp, StringProperty docProperty, ObjectProperty<DocState> docStateProperty){
    this.docProperty = docProperty;
    this.docStateProperty = docStateProperty;
    FXMLLoader loader = new FXMLLoader();
    loader.setLocation(getClass().getResource("Doc.fxml"));
    loader.setController(this);
    try {
      main = loader.load();
      doc = docProperty.get();
      if (doc==null) doc = "";
      docState = docStateProperty.get();
      enable(docState, false);
      dialogStage = new Stage();
      dialogStage.setTitle("Documentation");
      dialogStage.initModality(Modality.NONE);
      Scene scene = new Scene(main);
      dialogStage.setScene(scene);
    } catch (IOException e) { e.printStackTrace(); }
  }
  
  /**
   * A second call while the window is open does nothing, and a null state falls back to the stored
   * one.
   */
  public void show(DocState docState) {
    if (dialogStage.isShowing()) return;
    accept = false;
    doc = docProperty.get()==null?"":docProperty.get();
    this.docState = docState==null?docStateProperty.get():docState;
    enable(this.docState, false);
    dialogStage.showAndWait();
    if (accept) {
      // The text is read from the front editor first, because enable only copies text into an
      // editor and edits stay there until captured.
      getContent();
      docStateProperty.set(this.docState);
      docProperty.set(doc);
    }
  }

  /**
   * With capture true the text is first pulled from the front view, so switching from HTML to
   * Plain carries the edited markup into the text area.
   */
  private void enable(DocState docState, boolean capture) {
    if (capture)
      getContent();
    this.docState = docState;
    modeLab.setText(docState.toString());
    switch (docState) {
      case HTML:
        htmlEdit.setHtmlText(doc);
        // Removing and re-adding the node makes it the last child of the stack, which draws it on
        // top.
        stack.getChildren().remove(htmlEdit);
        stack.getChildren().add(htmlEdit);
        break;
      case Plain:
        textArea.setText(doc);
        stack.getChildren().remove(textArea);
        stack.getChildren().add(textArea);
        break;
      case Display:
        // This rewrites doc itself, so the changed attribute stays in the text that a later OK
        // writes back.
        if (doc.contains("contenteditable=\"true\""))
          doc = doc.replace("contenteditable=\"true\"", "contenteditable=\"false\"");
        webView.getEngine().loadContent(doc);
        stack.getChildren().remove(webView);
        stack.getChildren().add(webView);
        break;
      default:
        break;
    }
  }
  
  private void getContent() {
    // Index 2, the last child, is taken as the view most recently brought to front. When that view
    // is the web view, doc already holds what it shows.
    Node display = stack.getChildren().get(2);
    if    (display==webView) return;
    doc = display==htmlEdit?htmlEdit.getHtmlText():textArea.getText();
  }
  
  @FXML
  private void butAction(Event e) {
    Node src = (Node)e.getSource();
    // Each mode button's id must be a DocState constant name such as HTML, Plain or Display,
    // otherwise valueOf throws.
    DocState ds = DocState.valueOf(src.getId());
    enable(ds, true);
  }
  
  @FXML
  private void dialogAction(Event e) {
    Node src = (Node)e.getSource();
    switch (src.getId()) {
      case "ok":
        accept = true;
        dialogStage.close();
        break;
      case "cancel":
        accept = false;
        dialogStage.close();
        break;
      default:
        return;
    }
  }
}
