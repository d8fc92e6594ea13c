package nova.auth;

import com.license4j.FloatingLicenseInvalidHandler;

import javax.swing.JOptionPane;

// handler for invalid floating license, shows a warning
public final class InvalidLicenseHandler implements FloatingLicenseInvalidHandler {

    /**
     * Gives a second warning on top of the error dialog from handleValidationStatus.
     */
    @Override
    public final void run() {
        JOptionPane.showMessageDialog(null, "Floating license is invalid!", "Warning", JOptionPane.WARNING_MESSAGE);
    }

}
