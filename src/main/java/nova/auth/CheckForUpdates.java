/*
 * Checks a server manifest for a newer release and, if the user agrees, installs it. go fetches
 * the manifest and compares its version with MainApp.version using Version; only a strictly newer
 * release reaches queryTheUser. On macOS and Windows the app downloads an updater jar to the temp
 * directory, launches it as a separate java process and exits. On Linux the user picks a directory
 * and the Updater class downloads the release in-process through its static fields.
 */
package nova.auth;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.stage.DirectoryChooser;

import nova.AppConfig;
import nova.MainApp;

import org.apache.commons.io.FileUtils;

public class CheckForUpdates {

    /**
     * The constant names are passed to the updater process as text through toString, so renaming
     * one changes the argument it receives.
     */
    enum Platform2 {macos, windows, linux}

    private static final String tmpdir = System.getProperty("java.io.tmpdir");
    private static final String linuxHeader = "Numerus will download the zipped installer file to \n%s.";
    private static final String linuxInfo = "When download completes, exit Numerus and\n"
            + "extract the update folder from the zipped file.\n"
            + "See Install.txt in the update folder for\n"
            + "complete installation instructions.";


    private static final String url = AppConfig.downloadsUrl;

    /**
     * Mac is tested first and any system that is neither Mac nor Windows is treated as linux.
     */
    private static Platform2 platformId = MainApp.isMac ? Platform2.macos :
            (MainApp.isWindows ? Platform2.windows : Platform2.linux);

    /**
     * bSilent only hides the error and "up to date" dialogs; when a newer version exists the user
     * is always asked.
     */
    public static void go(boolean bSilent) {
        Manifest manifest;
        Alert alert;

        // Fetch the manifest from the server.  Provide error message if
        // manifest fetch fails.
        if ((manifest = Manifest.fetch()) == null) {
            if (bSilent) return;
            alert = new Alert(AlertType.ERROR);
            alert.setTitle("Update Error");
            alert.setHeaderText("Error Retrieving Update Information");
            alert.setContentText("Update information is unavailable at this time. "
                    + "Please check back later.");
            alert.showAndWait();
            return;
        }

        // Get the latest version from the manifest.
        Version latestVersion = new Version(manifest.getVersion());

        // Get the current version of the app.  We check
        // against it to see if an update is available.
        Version currentVersion = new Version(MainApp.version);
        // A negative result means the running build is older, e.g. current 2.3.9 against latest
        // 2.4.0 gives minor 3 - 4 = -1, so the update prompt is shown; equal or newer versions
        // fall through.
        if (currentVersion.compareToVersion(latestVersion) < 0) {
            queryTheUser(manifest);
            return;
        }

        if (bSilent) return;

        alert = new Alert(AlertType.INFORMATION);
        alert.setTitle("Numerus Updates");
        alert.setHeaderText("You Have the Latest Version of Numerus!");
        alert.showAndWait();

    }


    private static void queryTheUser(Manifest m) {

        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle("New Numerus Version Available");
        alert.setHeaderText(String.format("Version %s is available for download.\n\nInstall now?",
                m.getVersion()));
        alert.setContentText(m.getReleaseNotes());
        alert.showAndWait();

        // Only the OK button proceeds; any other result, including closing the dialog, leaves the
        // app unchanged.
        if (alert.getResult() == ButtonType.OK) {
            if (platformId == Platform2.linux) doLinuxUpdate(m.getReleaseDownloadUrl());
            else {
                // In player mode the dialog offers only OK and Cancel, with no save question;
                // otherwise Yes, No and Cancel answer "Save before quitting?".
                ButtonType yesButton = MainApp.playerMode ? ButtonType.OK : new ButtonType("Yes", ButtonData.YES);
                ButtonType noButton = new ButtonType("No", ButtonData.NO);
                ButtonType cancelButton = new ButtonType("Cancel", ButtonData.CANCEL_CLOSE);
                Alert discardAlert = new Alert(AlertType.CONFIRMATION);
                if (MainApp.playerMode) discardAlert.getButtonTypes().setAll(yesButton, cancelButton);
                else discardAlert.getButtonTypes().setAll(yesButton, noButton, cancelButton);
                discardAlert.setTitle("Shutdown Warning");
                discardAlert.setHeaderText("Numerus Will Shutdown For Upgrade");
                if (!MainApp.playerMode) discardAlert.setContentText("Save Before Quitting?");
                discardAlert.showAndWait();
                ButtonType result = discardAlert.getResult();
                if (result == cancelButton) return;
                else {
                    // Only a Yes in non-player mode calls stopRuntimeHelper before updating; No,
                    // and OK in player mode, go straight to the update.
                    if (!MainApp.playerMode && result == yesButton) {
                      MainApp.stopRuntimeHelper();
                    }
                    doUpdate(m.getReleaseDownloadUrl());
                }
            }
        }
    }

    private static void doUpdate(String releaseUrl) {

        try {
            // The base URL is concatenated directly, so it must end with a slash.
            URL url = new URL(CheckForUpdates.url + "updater.jar");

            File file = new File(tmpdir, "updater.jar");

            // The timeouts are 1000 ms for connecting and 1000 ms for reading; a slow server
            // throws, which lands in the catch and shows the manual-install message.
            FileUtils.copyURLToFile(url, file, 1000, 1000);

            // Tells the updater which application to replace.
            String appName = MainApp.playerMode ? "NumerusMP" : "NumerusMB";

            String command = String.format("java -jar %s %s %s %s",
                    file.getPath(), releaseUrl, appName, CheckForUpdates.platformId.toString());

            // Prints the command only for display; the exec call below builds the real argument
            // list separately.
            System.out.println(command);

            Runtime runtime = Runtime.getRuntime();

            // Pass the arguments separately so a temp path containing spaces stays one argument
            runtime.exec(new String[] {"java", "-jar", file.getPath(), releaseUrl, appName,
                    CheckForUpdates.platformId.toString()});

        } catch (Exception ex) {
            Alert alert = new Alert(AlertType.ERROR);
            alert.setTitle("Install Error");
            alert.setHeaderText("Cannot Install Automatically");
            alert.setContentText("Please visit www.vendor.example/software-downloads/\nto obtain update.");
            alert.showAndWait();
            return;
        }

        // Reached only when the download and process launch both succeeded; exec does not wait for
        // the updater, so the app exits and leaves its files free to replace.
        Platform.exit();
        System.exit(0);

    }
    /**
     * Runs three confirmation steps (intro, directory choice, instructions), and cancelling any of
     * them returns without downloading.
     */
    private static void doLinuxUpdate(String releaseUrl) {

        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle("Update Numerus");
        alert.setHeaderText("Select Download Target Directory");
        Optional<ButtonType> result = alert.showAndWait();
        if (!result.isPresent() || result.get() == ButtonType.CANCEL) return;

        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle("Select Download Target Directory");
        File dir = dc.showDialog(null);
        if (dir == null) return;

        alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle("Update Instructions");
        alert.setHeaderText(String.format(linuxHeader, dir));
        alert.setContentText(linuxInfo);
        result = alert.showAndWait();
        if (!result.isPresent() || result.get() != ButtonType.OK) return;
        try {
            // The target file keeps the URL's last path segment, e.g. a/b/setup.zip gives
            // setup.zip; with no slash lastIndexOf returns -1, so the whole string is used.
            String name = releaseUrl.substring(releaseUrl.lastIndexOf("/") + 1);

            File file = new File(dir, name);

            // Updater is driven through static fields, which must all be set before initialize and
            // go are called.
            Updater.url = releaseUrl;
            Updater.destFile = file.getAbsolutePath();
            // valueOf throws IllegalArgumentException if Updater.PlatformId has no constant named
            // exactly linux, which the catch below turns into the manual-install alert.
            Updater.platformId = Updater.PlatformId.valueOf("linux");

            Updater.initialize();
            Updater.go();

        } catch (Exception ex) {
            alert = new Alert(AlertType.ERROR);
            alert.setTitle("Install Error");
            alert.setHeaderText("Cannot Install Automatically");
            alert.setContentText("Please visit www.vendor.example/software-downloads/\nto obtain update.");
            alert.showAndWait();
            return;
        }

    }

    /**
     * Parses a dotted version string into three integers and orders versions by major, then minor,
     * then patch.
     */
    public static final class Version implements Comparable {

        private int major = 0;
        private int minor = 0;
        private int patch = 0;

        /**
         * Parts that are not integers are skipped, so later numbers move up a slot: "2.x.5" yields
         * 2.5.0, "1.2" yields 1.2.0, and parts beyond the third are ignored.
         */
        public Version(String v) {

            String[] arr = v.split("\\.");

            List<Integer> nums = new ArrayList<Integer>();

            for (String elem : arr) {
                try {
                    Integer num = Integer.parseInt(elem);
                    nums.add(num);
                } catch (Exception ex) {
                    continue;
                }
            }

            if (nums.size() > 0)
                major = nums.get(0);

            if (nums.size() > 1)
                minor = nums.get(1);

            if (nums.size() > 2)
                patch = nums.get(2);
        }

        @Override
        final public String toString() {
            return String.format("%d.%d.%d", major, minor, patch);
        }

        /**
         * Returns a negative, zero or positive value when this version is older than, equal to or
         * newer than v, by subtracting the first differing field.
         */
        final public int compareToVersion(Version v) {
            if (v.major != major)
                return major - v.major;
            if (v.minor != minor)
                return minor - v.minor;

            return patch - v.patch;
        }

        @Override
        final public int compareTo(Object v) {
            // Throws ClassCastException for anything that is not a Version.
            return compareToVersion((Version)v);
        }
    }
}
