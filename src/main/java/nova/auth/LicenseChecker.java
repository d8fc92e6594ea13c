/*
 * Decides whether the program may run by checking, in order, a per-system license.lic, a
 * license.l4j, and a floating-license server named in floating.lic. Each check validates with
 * license4j against the embedded public key. handleValidationStatus turns the status into a
 * boolean and shows a modal error alert for anything but a valid license. showError records the
 * latest message in the shared lastError. When every check fails, checkLicense opens the request
 * dialog and passes it that message. checkLicenseFile is also called by
 * LicenseRequestController.installLicenseFile with userSubmitted true. When the default file is
 * missing at startup, checkLicenseFile calls back into installLicenseFile using the path stored in
 * Preferences.
 */
package nova.auth;

import com.license4j.License;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.license4j.util.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.prefs.Preferences;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.SplashScreen;

public final class LicenseChecker {
    /**
     * This is the public key passed to every LicenseValidator.validate call in this class.
     */
    private static final String publicKey = "30819f300d06092a864886f70d010101050003818d003081893032301006072a864" +
        "8ce3d02002EC311215SHA512withECDSA106052b81040006031e000460353a35d53470225954f9eef30e96a6" +
        "586721befb402a07ab4c2210G02818100a4010c01140ab2ca3d3202aa85c8bef8f33064dcde043b201d8b65b3b16ef" +
        "1f11246ed97d8871abcdb7233fe86a3e7c42eff94009da58e07b5d748620c25f2a7281b4347e90944bce2b00586ced8d7" +
        "6781885f9ae8f5a07526e7296506d9a2f103RSA4102413SHA512withRSAf001896bc960cf8f21e26a6e0778fe7c52842737" +
        "b9663dab0284c5cb592a1dcd0203010001";
    /**
     * These fields copy MainApp's static values when this class is initialized, so MainApp must
     * set them before LicenseChecker is first used.
     */
    private static String licenseDirectory = MainApp.licenseFile;
    private static String floatingDirectory = MainApp.installDir;
    private static String licenseFileName = "license.lic";
    private static String floatingFileName = "floating.lic";
    private static String registrationUrl = "http://www.acme.example/wordpress/license-registration/";

    /**
     * Written only by showError and never cleared, so it holds the text of the most recent failure
     * across all checks.
     */
    private static String lastError;

    private static String getLastError()
    { return lastError; }

    /**
     * Logs the footer to stderr, shows a modal alert that stays on top and blocks until the user
     * dismisses it, then stores the footer as lastError.
     */
    private static void showError(String header, String footer, String title) {
        System.err.println(footer);
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(footer);
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.setAlwaysOnTop(true);
        alert.showAndWait();
        lastError = footer;
    }

    /**
     * Returns true only for LICENSE_VALID; every other status shows an alert and returns false.
     * isFloating changes only the LICENSE_INVALID header, and userSubmitted picks between the
     * submitted-file and found-file wording.
     */
    private static boolean handleValidationStatus(ValidationStatus status, boolean isFloating, boolean userSubmitted) {
        boolean  licenseOK = false;
        // handle the result
        switch (status) {
            case LICENSE_VALID:
                licenseOK = true;
                break;
            case LICENSE_INVALID:
                if (userSubmitted) {
                    showError(isFloating ? "Floating License Invalid" :
                            "License Invalid",
                            "The file you submitted is not a valid license file. It may be obsolete due to " +
                                    "upgrades to Acme Workbench. Please request a new license " +
                                    "for this version.",  "License Error");
                } else {
                    showError(isFloating ? "Floating License Invalid" :
                            "License Invalid",
                            "An invalid license file was found. It may be obsolete due to " +
                                    "upgrades to Acme Workbench. Please request a new license " +
                                    "for this version.",  "License Error");
                }
                break;
            case LICENSE_EXPIRED:
                showError("License Expired.",
                        "Please request a new license for this version of Acme Workbench.", "License Error");
                break;
            case LICENSE_MAINTENANCE_EXPIRED:
                showError("Maintenance License expired.",
                        "Please request a new maintenance license for this version of Acme Workbench.", "License Error");
                break;
            case MISMATCH_PRODUCT_ID:
                showError("License Is Not Valid for this Product.",
                        "Please request a proper license for this version of Acme Workbench.", "License Error");
                break;
            case MISMATCH_PRODUCT_EDITION:
                showError("License is Not Valid for this Product Edition.",
                        "Please request a proper license for this version of Acme Workbench.", "License Error");
                break;
            case MISMATCH_PRODUCT_VERSION:
                showError("License is Not Valid for this Product Version.",
                        "Please request a proper license for this version of Acme Workbench.", "License Error");
                break;
            case MISMATCH_HARDWARE_ID:
                showError("License is Not Valid for this Hardware.",
                        "Please request a license for this hardware using the Hardware ID provided.", "License Error");
                break;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                showError("Floating License Server Not Available",
                        "Please contact your System Administrator or Acme.",
                        "License Error");
                break;
            case FLOATING_LICENSE_NOT_FOUND:
                showError("Floating License Not Found",
                        "Please contact your System Administrator.",
                        "License Error");
                break;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                showError("Floating License Not Available",
                        "All licenses are currently in use. Please try again later.",
                        "License Error");
                break;
            // Catches any status not listed above, so every non-valid result still produces an
            // alert.
            default:
                showError("Unknown Error",
                        "Please contact your System Administrator, or Acme.", "License Error");
                break;
        }
        return licenseOK;
    }

    /**
     * An existing file is read whole and validated as a non-floating license, and a read failure
     * becomes an IO Error alert. A missing file returns false with no alert when the user
     * submitted it; at startup it falls back to the remembered path instead.
     */
    public static boolean checkLicenseFile(String path, boolean userSubmitted) {
        boolean licenseOK = false;
        File licenseFile = new File(path);
        if (licenseFile.exists()) {
            try {
                String licenseFileContent = FileUtils.readFile(path);
                License license = LicenseValidator.validate(licenseFileContent, publicKey, null, null, null, null, null);
                ValidationStatus status = license.getValidationStatus();
                licenseOK = handleValidationStatus(status, false, userSubmitted);
            } catch (IOException ex) {
                showError("IO Error", ex.getLocalizedMessage(), "License Error");
            }
        } else if (!userSubmitted) {
            // fall back to the license file remembered from an earlier installation
            Preferences prefs = Preferences.userNodeForPackage(MainApp.class);
            String licensePath = prefs.get("license", null);
            if (licensePath != null) {
                // installLicenseFile calls back into checkLicenseFile with userSubmitted true, so
                // this fallback is not re-entered. On success it copies the file into the license
                // directory as license.lic.
                licenseOK = LicenseRequestController.installLicenseFile(new File(licensePath));
            }
        }
        return licenseOK;
    }

    /**
     * On an IOException the stack trace is printed and the properties loaded so far are returned,
     * possibly none.
     */
    private static Properties loadProperties(File file) {
        final Properties prop = new Properties();

            try {
                FileReader reader = new FileReader(file);
                prop.load(reader);
                reader.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        return prop;
    };

    // get the floating license server info
    private static boolean checkFloatingLicense() {
        boolean licenseOK = false;
        String address = null;
        InetAddress serverAddress = null;
        int port = -1;

        File file = new File(floatingDirectory + "/" + floatingFileName);
        if (file.exists()) {
            try {
                Properties prop = loadProperties(file);
                address = prop.getProperty("hostname");
                String portValue = prop.getProperty("port");
                port = Integer.parseInt(portValue);
                serverAddress = InetAddress.getByName(address);
            } catch (IOException ex) {
                System.out.println(ex.getStackTrace());
            }
            catch (NumberFormatException ex) {
                showError("Invalid Floating License File",
                        "Please contact your System Administrator.", "License Error");
            }
        }
        if (address != null && port != -1) {
            // The three handler objects are passed to license4j for valid, invalid and
            // connection-error events of the floating license.
            License license = LicenseValidator.validate(publicKey, "1", null, null, null, null,
                    serverAddress, port,
                    new ValidLicenseHandler(), new InvalidLicenseHandler(), new ServerConnectionErrorHandler());
            ValidationStatus status = license.getValidationStatus();
            // isFloating true selects the floating wording if the status is LICENSE_INVALID.
            licenseOK = handleValidationStatus(status, true, false);
        }
        return licenseOK;
    }

    // check for local license files and the floating license server, if no per-system
    // license is found.
    public static boolean checkLicense() {
        // Each later check runs only if the earlier ones failed. Every failing check that finds a
        // file shows its own alert, so the user may see several before the dialog appears.
        boolean licenseOK = checkLicenseFile(licenseDirectory + "/" + licenseFileName, false);
        if (!licenseOK) {
            licenseOK = checkLicenseFile(licenseDirectory + "/" + "license.l4j", false);
        }
        if (!licenseOK) {
            licenseOK = checkFloatingLicense();
        }

        // When no check showed an alert, for example when none of the files exist, the dialog gets
        // this default message instead.
        if (lastError == null) {
            lastError = "No License File Found";
        }
        if (!licenseOK) {
            try {
                FXMLLoader loader = new FXMLLoader();
                // load() creates the controller and runs its initialize method, which computes the
                // hardware ID. That is why setMessageAndStage can only be called after this load.
                loader.setLocation(ClassLoader.getSystemResource("nova/licensing/RequestLicenseDialog.fxml"));
                AnchorPane page = loader.load();
                LicenseRequestController controller = loader.getController();
                Stage stage = new Stage();
                stage.setTitle("Acme License");
                stage.initModality(Modality.WINDOW_MODAL);
                stage.setScene(new Scene(page));
                // Without a hardware ID no licence can be requested, so the dialog is not shown.
                if (!controller.setMessageAndStage(lastError, stage)) return false;
                stage.setResizable(false);
                SplashScreen.quit();
                stage.showAndWait();
                // The result stays false unless the dialog's install action validated and copied a
                // file before closing.
                licenseOK = controller.isLicenseInstalled();
            } catch (IOException ex) {
                // A failure to load the dialog prints the trace and leaves the result false.
                ex.printStackTrace();
            }
        }
        return licenseOK;
    }
}
