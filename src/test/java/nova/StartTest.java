package nova;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The start on a machine without a licence, run in a JVM of its own by {@link NoLicenceStart}.
 */
class StartTest {

    @Test
    void withoutALicenceTheRequestDialogRefusesAMadeUpFileAndTheProgramEnds() throws Exception {
        // Emptied first so the child JVM starts from fresh preferences, not those of an earlier
        // run or of the user.
        File prefs = new File("target/start-prefs");
        deleteTree(prefs);
        File madeUp = new File("target/made-up.lic");
        Files.writeString(madeUp.toPath(), "licensee=Nobody\nedition=Professional\nkey=0123456789abcdef\n");
        // Where MainApp's classes are loaded from; afterwards no license.lic may have been written
        // there.
        File installed = new File(MainApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());

        File out = new File("target/start-out.txt");
        // The start ends the program, so it runs in a JVM of its own, with its own preferences
        // root and the made-up file as its argument.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.util.prefs.userRoot=" + prefs.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"),
                NoLicenceStart.class.getName(), madeUp.getAbsolutePath())
                .redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Waits at most 60 s. The child is destroyed either way, so a hung start is not left
        // running after the assertion fails.
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended, "the start did not end");
        // The child reports lines such as "seen|windows|a|b". The limit of 3 keeps any '|' in the
        // value, giving key "windows" and value "a|b".
        Map<String, String> seen = new HashMap<>();
        for (String line : Files.readAllLines(out.toPath()))
            if (line.startsWith("seen|"))
                seen.put(line.split("\\|", 3)[1], line.split("\\|", 3)[2]);

        assertEquals("shown", seen.get("splash"));
        assertEquals("false", seen.get("splashShowing"), "the splash went before the licence dialog");
        assertEquals("No License File Found", seen.get("message"));
        assertFalse(seen.get("hardwareId").isBlank(), "no hardware id");
        assertEquals("License Invalid / The file you submitted is not a valid license file. It may be obsolete "
                + "due to upgrades to Acme Workbench. Please request a new license for this version.", seen.get("refusal"));
        assertEquals("false", seen.get("installed"));
        assertEquals("true", seen.get("ended"));
        assertFalse(seen.get("windows").contains("Numerus"), "a main window opened: " + seen.get("windows"));
        assertEquals(0, p.exitValue());
        assertFalse(new File(installed, "license.lic").exists(), "a licence file was installed");
    }

    /**
     * Depth first, so folders are empty when deleted. listFiles gives null for a plain file or a
     * missing path, so a missing root is fine. Failed deletes are ignored.
     */
    private static void deleteTree(File f) {
        File[] inside = f.listFiles();
        if (inside != null)
            for (File g : inside) deleteTree(g);
        f.delete();
    }
}
