package nova.util;

/**
 * Tells which operating system the program runs on, from the os.name system property.
 */
public final class OSUtils {

    /**
     * A missing os.name property gives an empty name, so every check below returns false.
     */
    private static final String osName = System.getProperty("os.name", "").toLowerCase();

    private OSUtils() {}

    public static boolean isMac() {
        return osName.startsWith("mac");
    }

    public static boolean isWindows() {
        return osName.startsWith("windows");
    }

    public static boolean isLinux() {
        return osName.startsWith("linux");
    }
}
