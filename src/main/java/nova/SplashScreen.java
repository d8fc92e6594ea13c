/*
 * Shows a borderless, always-on-top splash image while MainApp starts, choosing one of three
 * images from MainApp's mode and feature level. JavaFX calls start on the preloader instance,
 * which records itself in a static field so that quit can later hide the stage from elsewhere
 * without holding a reference.
 */
package nova;

import java.net.URL;

import javafx.application.Preloader;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import nova.auth.FeatureControl;

public class SplashScreen extends Preloader {

    private static final String[] imgs = {"NMBSplash", "NBMBSplash", "NMBPSplash"};
    /**
     * Computed once at class load: player mode wins and selects index 2, otherwise a Basic level
     * selects 1 and every other level selects 0, so MainApp's flags must already be set before
     * this class initializes.
     */
    private static final int idx = MainApp.playerMode ? 2 : (MainApp.level == FeatureControl.Level.Basic ? 1 : 0);
    private Stage preloaderStage;
    /**
     * Non-null only between start and the first quit call.
     */
    public static SplashScreen me = null;


    @Override
    public void start(Stage primaryStage) {
        me = this;
        preloaderStage = primaryStage;
        // Load the images.
        URL spurl = MainApp.class.getResource(String.format("resources/images/%s.png", imgs[idx]));
        Image splashImg = new Image(spurl.toString());

        // Create the splash layout.
        ImageView splash = new ImageView();
        splash.setImage(splashImg);

        // Create the splash scene.
        Group root = new Group();
        Scene splashScene = new Scene(root);
        root.getChildren().add(splash);

        preloaderStage.initStyle(StageStyle.UNDECORATED);
        preloaderStage.setScene(splashScene);
        preloaderStage.setAlwaysOnTop(true);
        preloaderStage.show();
    }

    public static void quit() {
        // Makes a second call, or a call made when no splash was shown, a no-op.
        if (me == null) return;
        me.preloaderStage.hide();
        me = null;
    }
}
