package nova;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import nova.auth.LicenseRequestController;

/**
 * Run by {@link StartTest} in a JVM of its own, since a refused start ends the FX toolkit: the
 * program's real start ({@link NumerusStart#main}) on a machine without a licence. It answers the
 * licence request dialog as a user who installs the made-up file named by the first argument
 * (the install path, without its file chooser), then closes the dialog as the install button does.
 * Prints what it saw as "seen|key|value" lines.
 */
public class NoLicenceStart {

    /**
     * Titles of every window the start opened, in the order they appeared.
     */
    private static final List<String> titles = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        File madeUp = new File(args[0]);
        // Registered before the start, so the splash and every later window are seen as they are
        // added.
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next())
                for (Window w : change.getAddedSubList())
                    look(w, madeUp);
        });
        // Reaching the next line shows that the start returned after the refusal.
        NumerusStart.main(new String[0]);
        seen("ended", "true");
        seen("windows", String.join(";", titles));
        // Ends the JVM even if threads of the program are still alive, so the calling test gets
        // its output.
        System.exit(0);
    }

    private static void look(Window w, File madeUp) {
        // Every window opened during the start is expected to be a Stage.
        Stage stage = (Stage) w;
        titles.add(String.valueOf(stage.getTitle()));
        Scene scene = stage.getScene();
        // The splash is recognised by a Group root whose first child is an ImageView.
        if (scene.getRoot() instanceof Group && ((Group) scene.getRoot()).getChildren().get(0) instanceof ImageView) {
            ImageView splash = (ImageView) ((Group) scene.getRoot()).getChildren().get(0);
            // isError is true when the splash image failed to load.
            seen("splash", splash.getImage() != null && !splash.getImage().isError() ? "shown" : "no image");
            shot(scene, "start-splash.png");
        } else if ("Acme License".equals(stage.getTitle())) {
            seen("splashShowing", String.valueOf(SplashScreen.me != null));
            seen("message", ((Label) scene.lookup("#messageLabel")).getText());
            seen("hardwareId", ((TextField) scene.lookup("#hardwareIDField")).getText());
            // Deferred so the dialog is shown and laid out before the shot, and installed and
            // closed only after the listener returns.
            Platform.runLater(() -> {
                shot(scene, "start-licence-dialog.png");
                try {
                    // The install routine is not public and is static, hence setAccessible and a
                    // null target. The file is given directly instead of through the file chooser.
                    Method install = LicenseRequestController.class.getDeclaredMethod("installLicenseFile", File.class);
                    install.setAccessible(true);
                    seen("installed", String.valueOf(install.invoke(null, madeUp)));
                } catch (ReflectiveOperationException e) {
                    seen("installed", e.toString());
                }
                // Closing the dialog, as the install button does, lets the start go on to check
                // the licence.
                stage.close();
            });
        } else if (scene.getRoot() instanceof DialogPane) {
            DialogPane pane = (DialogPane) scene.getRoot();
            // The refusal's header and content are what the calling test checks.
            seen("refusal", pane.getHeaderText() + " / " + pane.getContentText());
            Platform.runLater(() -> {
                shot(scene, "start-refusal.png");
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
            });
        }
    }

    private static void seen(String key, String value) {
        // Newlines become spaces, so each value stays on one "seen|key|value" line.
        System.out.println("seen|" + key + "|" + value.replace('\n', ' '));
    }

    private static void shot(Scene scene, String name) {
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(scene.snapshot(null), null), "png", new File("target", name));
        } catch (Exception e) {
            // A failed screenshot is only printed, so the start still runs to its end and reports.
            e.printStackTrace();
        }
    }
}
