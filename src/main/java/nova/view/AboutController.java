/*
 * Shows an About window. show loads the layout with this object as its controller, which injects
 * the fields and runs initialize to set the icon and logo images. It then builds a fixed 500 by
 * 400 stage and blocks until that stage closes, and the button handler closes the same stage.
 */
package nova.view;

import java.net.URL;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import nova.MainApp;
import nova.auth.FeatureControl;

public class AboutController {
  public static final String[] iconfiles = { "NumerusMB", "NumerusMBL" };
  public static final String logofile = "NumerusLogo";
  /**
   * Index into iconfiles: 1 at the Basic feature level, 0 at any other.
   */
  private static final int idx = MainApp.level==FeatureControl.Level.Basic?1:0;
  
  @FXML private AnchorPane root;
  @FXML private ImageView icon;
  @FXML private ImageView logo;
  
  private Stage stage;
  
  @FXML
  private void initialize() {
    URL url1 = MainApp.class.getResource(String.format("resources/images/%s.png", iconfiles[idx]));
    URL url2 = MainApp.class.getResource(String.format("resources/images/%s.png", logofile));
    Image img1 = new Image(url1.toString());
    Image img2 = new Image(url2.toString());
    icon.setImage(img1);
    logo.setImage(img2);
  }
  
  public void show() {
    try {
      FXMLLoader fxmlLoader = new FXMLLoader();
      fxmlLoader.setLocation(MainApp.class.getResource("view/about.fxml"));
      fxmlLoader.setController(this);
      fxmlLoader.load();
      Scene scene = new Scene(root);
      stage = new Stage();
      stage.setWidth(500);
      stage.setHeight(400);
      stage.setScene(scene);
      stage.setResizable(false);
      stage.showAndWait();
    } catch (Exception e) { e.printStackTrace(); }
  }
  
  @FXML
  private void handleButton() {
    // stage is only assigned in show, so this handler relies on the window having been opened
    // through show.
    stage.close();
  }

}
