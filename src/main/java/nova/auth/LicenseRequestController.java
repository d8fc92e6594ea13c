/*
 * Runs the license request dialog and installs license files. FXMLLoader injects the three fields
 * and calls initialize, which looks up a hardware ID and loads a logo. LicenseChecker then calls
 * setMessageAndStage, which either reports a missing hardware ID and returns false, or stores the
 * stage and shows the error text. handleAction dispatches on the clicked button's id: copy the ID
 * to the clipboard, open the registration page, or pick and install a license file and then close
 * the dialog. installLicenseFile validates through LicenseChecker, copies the file to license.lic
 * in the license directory, stores the source path in Preferences and reports the outcome.
 * LicenseChecker reads isLicenseInstalled after the dialog closes.
 */
package nova.auth;

import com.license4j.HardwareID;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.prefs.Preferences;

import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import nova.MainApp;

/**
 * The controller for the license request dialog. Presents the system's Hardware ID,
 * offers to copy it to the clipboard, and opens the vendor's web page for
 * a license file request.
 */
public final class LicenseRequestController {

    @FXML
    Label messageLabel;
    @FXML
    TextField hardwareIDField;
    @FXML
    ImageView logo;

    /**
     * Index 1 is used when MainApp.level is Basic, otherwise index 0. The choice is fixed once,
     * when the class loads.
     */
    private static final String[] splashImageNames = {"NMBSplash", "NBMBSplash"};
    private static final int imageIndex = (MainApp.level == FeatureControl.Level.Basic) ? 1 : 0;

    /**
     * Set by initialize and read by setMessageAndStage to decide whether the dialog may be shown.
     */
    private boolean hardwareIdError = false;
    private boolean licenseInstalled = false;

    /**
     * Null until setMessageAndStage succeeds. The file chooser uses it as owner, and the install
     * action closes it.
     */
    private Stage dialogStage;

    /**
     * Fills in the hardware ID and the logo.
     */
    @FXML
    private void initialize() {

        String hardwareId;
        hardwareId = HardwareID.getHardwareIDFromVolumeSerialNumber();
        if (hardwareId == null) {
            hardwareId = HardwareID.getHardwareIDFromEthernetAddress();
        }
        if (hardwareId == null) {
            hardwareId = HardwareID.getHardwareIDFromHDDSerial();
        }
        if (hardwareId == null) {
            hardwareId = HardwareID.getHardwareIDFromHostName();
        }

        URL imageURL = MainApp.class.getResource(String.format("resources/images/%s.png", splashImageNames[imageIndex]));
        Image logoImage = new javafx.scene.image.Image(imageURL.toString());
        logo.setImage(logoImage);

        if (hardwareId == null) {
            hardwareIdError = true;
        } else {
            hardwareIDField.setText(hardwareId);
        }
    }

    /**
     * Package-private and called by LicenseChecker. With no hardware ID it shows a blocking error
     * alert, returns false and leaves dialogStage unset, and the caller then gives up without
     * showing the dialog.
     */
    boolean setMessageAndStage(String errorMsg, Stage dialogStage) {

        if (hardwareIdError) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText("Cannot Generate Hardware ID");
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.setAlwaysOnTop(true);
            alert.showAndWait();
            return false;
        }

        this.dialogStage = dialogStage;
        messageLabel.setText(errorMsg);
        return true;
    }

    public final boolean isLicenseInstalled() {return licenseInstalled;}

    @FXML
    private void handleAction(Event event) {
        // The clicked control's fx:id selects the action, and the event source must be a Button.
        // Ids not listed below do nothing.
        String buttonName = ((Button) event.getSource()).getId();
        switch (buttonName) {
            case "clipboard":
                StringSelection selection = new StringSelection(hardwareIDField.getText());
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                // The same StringSelection serves as both the contents and the clipboard owner.
                clipboard.setContents(selection, selection);
                break;
            case "request":
                try {
                    String url = "http://www.acme.example/wordpress/license-registration/";
                    // Opens the registration page in the system browser. A failure is only
                    // printed, and the dialog stays open.
                    Desktop.getDesktop().browse(URI.create(url));
                }
                catch (IOException exc) {
                    exc.printStackTrace();
                }
                break;
            case "install":
                FileChooser fileChooser = new FileChooser();
                FileChooser filterChooser = new FileChooser();
                FileChooser.ExtensionFilter extFilter =
                        new FileChooser.ExtensionFilter(
                                "l4j files (*.l4j), lic files (*.lic)", "*.l4j", "*.lic");
                fileChooser.getExtensionFilters().add(extFilter);
                fileChooser.setInitialDirectory(new File(System.getProperty("user.dir")));

                // Cancelling the chooser returns null and leaves licenseInstalled unchanged, but
                // the dialog still closes below.
                File selectedFile = fileChooser.showOpenDialog(dialogStage);
                if (selectedFile != null) {
                    licenseInstalled = installLicenseFile(selectedFile);
                }
                dialogStage.close();
                break;
        }
    }

    /**
     * Lets the user pick a .l4j or .lic file and installs it, like the install button but without
     * closing the dialog.
     */
    private void chooseLicenseFile() {
        FileChooser fileChooser = new FileChooser();
        FileChooser filterChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter =
                new FileChooser.ExtensionFilter(
                        "l4j files (*.l4j), lic files (*.lic)", "*.l4j", "*.lic");
        filterChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialDirectory(new File(System.getProperty("user.dir")));

        File selectedFile = fileChooser.showOpenDialog(dialogStage);
        if (selectedFile != null) {
            licenseInstalled = installLicenseFile(selectedFile);
        }

    }

    /**
     * Validates first with userSubmitted true, so a bad file shows the submitted-file wording and
     * never reaches the Preferences fallback. A valid file is copied character by character over
     * license.lic, creating parent directories if needed. Any IO failure shows an error alert and
     * returns false, and the success alert appears only when every step succeeded.
     */
    static boolean installLicenseFile(File file) {
        boolean fileOK = LicenseChecker.checkLicenseFile(file.getAbsolutePath(), true);
        if (fileOK) {
            try {
                String dirName = MainApp.licenseFile;
                boolean dirExists = true;
                File installDirectory = new File(dirName);
                // If the path exists as a plain file, mkdirs returns false and the install is
                // reported as failed.
                if (!installDirectory.exists() || !installDirectory.isDirectory()) {
                    dirExists = installDirectory.mkdirs();
                }
                if (!dirExists) {
                    showInstallResult(false);
                    fileOK = false;
                } else {
                    // license.lic is the first name LicenseChecker.checkLicense looks for in this
                    // same directory.
                    File outFile = new File(dirName + File.separator + "license.lic");
                    FileReader fileReader = new FileReader(file);
                    FileWriter fileWriter= new FileWriter(outFile);
                    int intch;
                    while ((intch = fileReader.read()) != -1) {
                        fileWriter.write(intch);
                    }
                    fileReader.close();
                    fileWriter.close();
                    // The path is saved only once the file has been copied.
                    Preferences prefs = Preferences.userNodeForPackage(MainApp.class);
                    // Stores the path of the chosen source file, not the copy, so that
                    // checkLicenseFile can reinstall from it when license.lic is missing.
                    prefs.put("license", file.getAbsolutePath());
                }
            } catch (FileNotFoundException exc) {
                exc.printStackTrace();
                showInstallResult(false);
                fileOK = false;
            } catch (IOException exc) {
                exc.printStackTrace();
                showInstallResult(false);
                fileOK = false;
            }
        }
        if (fileOK) {
            showInstallResult(true);
        }
        return fileOK;
    }

    /**
     * Creates only the final directory level with mkdir. If that fails it shows the failure alert
     * and returns without copying; read and write errors are thrown to the caller.
     */
    private static void copyLicenseFile(File input, String outputDirectory)
            throws FileNotFoundException, IOException {
        boolean dirExists = true;
        File installDirectory = new File(outputDirectory);
        if (!installDirectory.exists() || !installDirectory.isDirectory()) {
            dirExists = installDirectory.mkdir();
        }
        if (!dirExists) {
            showInstallResult(false);
            return;
        }
        File outFile = new File(outputDirectory + File.separator + "license.lic");
        FileReader fileReader = new FileReader(input);
        FileWriter fileWriter= new FileWriter(outFile);
        int intch;
        while ((intch = fileReader.read()) != -1) {
            fileWriter.write(intch);
        }
        fileReader.close();
        fileWriter.close();
    }

    /**
     * Shows a confirmation or error alert that stays on top. On Windows a failure adds advice to
     * copy the file by hand, and the alert's stage is closed once it is dismissed.
     */
    private static void showInstallResult(boolean success) {
        Alert alert = new Alert(success ? Alert.AlertType.CONFIRMATION : Alert.AlertType.ERROR);
        alert.setTitle(success ? "Success" : "Error");
        alert.setHeaderText(success ? "License Installed" : "Installation Failed");
        if (!success && MainApp.isWindows) {
            alert.setContentText("There may be a problem with permissions.\n" +
                    "Try copying the license file to a file named \"license.lic\"" +
                    "\nin the program's home directory, which should be\n" +
                    "C:\\Program Files (x86)\\AcmeWB");

        }
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.setAlwaysOnTop(true);
        alert.showAndWait();
        stage.close();
    }
}
