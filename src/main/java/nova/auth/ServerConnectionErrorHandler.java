/*
 * Shows a Swing warning when license4j reports a connection error with the floating license server
 * during LicenseChecker's floating validation.
 */
package nova.auth;

import com.license4j.FloatingLicenseServerConnectionErrorHandler;

import javax.swing.JOptionPane;

public final class ServerConnectionErrorHandler implements FloatingLicenseServerConnectionErrorHandler {

    @Override
    public final void run() {
        JOptionPane.showMessageDialog(null, "Floating license server connection error!", "Warning", JOptionPane.WARNING_MESSAGE);
    }

}
