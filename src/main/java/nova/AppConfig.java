/*
 * Holds the application's build-wide settings as interface constants, which Java makes implicitly
 * public, static and final. Other classes read them directly, for example to pick the splash
 * preloader or the updater's download base. Every value is fixed at class load.
 */
package nova;

import nova.auth.FeatureControl;

// Application configuration settings

public interface AppConfig {

    FeatureControl.Level defaultLevel = FeatureControl.Level.Professional; // Basic/Student/Academic/Professional
    boolean debugMode = false;
    boolean offlineMode = false;
    String appId = "app.numerus.model-builder";
    boolean autoUpdate = true; // enable the auto update feature
    String buildDate = "October 1, 2024";

    String filePathKey = "filepath";
    String recentsKey = "recents";

    String apiBaseUrl = "https://api.vendor.example/api/v1/";
    String manifestUrl = "http://cdn.vendor.example/manifest_test/";
    /**
     * The system property nova.downloadsUrl overrides the default, read once when the interface
     * initializes; the updater appends file names to it, so the value needs a trailing slash.
     */
    String downloadsUrl = System.getProperty("nova.downloadsUrl", "https://cdn.vendor.example/downloads/");

    boolean showSplash = true; //enable/disable splash screen

    // Application Build Mode Flags
    boolean legacyMode = false;
    boolean trialMode = false;
    boolean demoMode = false;
    boolean internalBuild = false;
    boolean previewFeatures = false;
}
