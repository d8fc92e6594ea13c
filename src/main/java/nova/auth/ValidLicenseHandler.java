package nova.auth;

import com.license4j.FloatingLicenseValidHandler;

// handler for valid floating license, does nothing
public final class ValidLicenseHandler implements FloatingLicenseValidHandler {

    /**
     * Left empty on purpose; a valid license needs no action.
     */
    @Override
    public final void run() {

    }
}
