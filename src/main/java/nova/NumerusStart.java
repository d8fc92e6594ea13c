/*
 * Launches MainApp through the JavaFX launcher, with SplashScreen as the preloader only when
 * AppConfig.showSplash is true.
 */
package nova;

import com.sun.javafx.application.LauncherImpl;

/**
 * Start Numerus App
 */
public class NumerusStart {
    public static void main(String[] args) {
        LauncherImpl.launchApplication(MainApp.class, AppConfig.showSplash ? SplashScreen.class : null, args);
    }

}
