package nova.web;

import static nova.web.WebTestSupport.browse;
import static nova.web.WebTestSupport.buildWebsite;
import static nova.web.WebTestSupport.closeAlert;
import static nova.web.WebTestSupport.fillAndPress;
import static nova.web.WebTestSupport.folder;
import static nova.web.WebTestSupport.open;
import static nova.web.WebTestSupport.read;
import static nova.web.WebTestSupport.showing;
import static nova.web.WebTestSupport.snapshot;
import static nova.web.WebTestSupport.window;
import static nova.web.WebTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import nova.AppTestBase;
import nova.MainApp;

/** Build Website: the Website Preferences dialog, the files of the site and the page in a browser. */
class WebExportTest extends AppTestBase {

    private MainApp app;

    @AfterEach
    void close() throws Exception {
        // Hiding a window removes it from Window.getWindows(), so the loop runs over a copy.
        fxRun(() -> {
            for (Window w : new ArrayList<>(Window.getWindows()))
                w.hide();
        });
        settle();
    }

    /**
     * Build Website on a saved model writes the shared scripts into common/ and the model's data,
     * script, page and style into a folder named after the file; the page, opened in a browser,
     * runs the model with the project's own scripts.
     */
    @Test
    void buildsASiteWhosePageRunsTheModel() throws Exception {
        // Each test opens its own main window, since here there is no @BeforeEach.
        app = openMainWindow();
        File dir = folder("auto");
        open(app, dir, "Halving model.nmd");
        File root = new File(dir, "www");
        // The web root must already exist. The second test shows a missing one is refused.
        root.mkdir();

        CompletableFuture<Void> done = buildWebsite(app);
        Window dialog = window("Website Preferences");
        snapshot(dialog, "web-dialog");
        // Arguments: web root, site title, author, rendering (auto, boot or plain), then the
        // button to press.
        fillAndPress(dialog, root, "Halving on line", "A. Tester", "auto", "OK");
        Window success = window("Success");
        snapshot(success, "web-success");
        String[] alert = closeAlert(success);
        WebTestSupport.await(done);
        assertEquals("Website is Complete", alert[0]);
        // The message names paths under "root directory". The space in the model's file name
        // becomes an underscore in the folder name.
        assertTrue(alert[1].startsWith("root directory/Halving_model/index.html"), alert[1]);

        File common = new File(root, "common");
        for (String shared : new String[] { "AlviVik/jnovascriptx.min.js", "AlviVik/jpluginsx.min.js", "AlviVik/alvivik.min.js",
                "util/underscore-min.js", "css/nova.min.css", "plugins/table.min.js", "images/favicon.png" })
            assertTrue(new File(common, shared).isFile(), shared);
        assertTrue(new File(common, "nolplugins").isDirectory());

        File site = new File(root, "Halving_model");
        for (String own : new String[] { "Halving_model.json", "Halving_model.js", "index.html", "local.css" })
            assertTrue(new File(site, own).isFile(), own);
        String script = read(new File(site, "Halving_model.js"));
        assertTrue(script.contains("Alvivik.recordJS("), script);
        // (?s) lets .* run across lines. The stock S starts at 16, and the flow F is rate times S.
        assertTrue(script.matches("(?s).*S : \\{\\s*specifies: \"Stock\".*initial: 16.*"), script);
        assertTrue(script.matches("(?s).*F : \\{\\s*specifies: \"Flow\".*exp: function\\(\\)\\{return this.rate \\* this.S\\}.*"), script);
        assertTrue(script.contains("exp: function(){return this.knob * 10}"), script);
        String data = read(new File(site, "Halving_model.json"));
        assertTrue(data.contains("Alvivik.recordJSON({") && data.contains("title: \"Halving on line\""), data);
        // Each control is keyed by capsule and name, here "main:knob".
        assertTrue(data.contains("type: \"slider\", id: \"main:knob\""), data);
        String page = read(new File(site, "index.html"));
        assertTrue(page.contains("<script src=\"Halving_model.js\" data-project=\"Halving_model\"></script>"), page);

        // the page as written, plus a click on its Run button once it has loaded
        File run = new File(site, "run.html");
        // run.html sits beside index.html, so its relative script paths resolve the same way.
        write(run, page.replace("</body>",
                "<script>window.addEventListener('load', function(){ document.querySelector('.nova-run').click(); });</script></body>"));
        String dom = browse(run);
        assertTrue(dom.contains("id=\"simtitle\">Halving on line<"), dom);
        assertTrue(dom.contains("id=\"address\">A. Tester<"), dom);
        assertTrue(dom.contains("id=\"knob_input\""), dom);
        // The run reached time 4. The table must hold a row reading 4, 1 and 40.
        assertTrue(dom.contains("Time: 4<"), dom);
        assertTrue(dom.contains("<td>4</td><td>1</td><td>40</td>"), dom);
    }

    /**
     * Nothing is written for an unsaved project (an error before any dialog), for a root folder that
     * does not exist (an error after the dialog) or when the dialog is cancelled.
     */
    @Test
    void refusesAnUnsavedProjectAMissingRootAndCancel() throws Exception {
        app = openMainWindow();
        CompletableFuture<Void> done = buildWebsite(app);
        // An unsaved project is refused before the dialog opens.
        String[] alert = closeAlert(window("Error"));
        WebTestSupport.await(done);
        assertEquals("File Not Saved", alert[0]);

        File dir = folder("refused");
        open(app, dir, "Halving.nmd");
        File missing = new File(dir, "nowhere");
        done = buildWebsite(app);
        fillAndPress(window("Website Preferences"), missing, "T", "A", "auto", "OK");
        alert = closeAlert(window("Error"));
        WebTestSupport.await(done);
        assertEquals("Web Root Directory Does Not Exist", alert[0]);
        // A missing root is reported, not created.
        assertFalse(missing.exists());

        done = buildWebsite(app);
        fillAndPress(window("Website Preferences"), dir, "T", "A", "auto", "Cancel");
        WebTestSupport.await(done);
        assertFalse(showing("Success"));
        // After Cancel the folder holds only the model file.
        assertArrayEquals(new String[] { "Halving.nmd" }, dir.list());
    }

    /**
     * Boot and Plain pages are the user's to edit: a new build writes the next free index_NN.html and
     * leaves the templates there, while the Auto page is written over.
     */
    @Test
    void manualRenderingsKeepEarlierPages() throws Exception {
        app = openMainWindow();
        File dir = folder("manual");
        open(app, dir, "Halving.nmd");
        File site = new File(dir, "Halving");
        // Each pair is a rendering and the page file it must leave. Plain finds index.html already
        // there, so it writes index_01.html. Auto writes over index.html.
        String[][] builds = { { "boot", "index.html" }, { "plain", "index_01.html" }, { "auto", "index.html" } };
        for (String[] build : builds) {
            CompletableFuture<Void> done = buildWebsite(app);
            fillAndPress(window("Website Preferences"), dir, "T", "A", build[0], "OK");
            // Each build's success message names index.html, even the one that writes
            // index_01.html.
            assertTrue(closeAlert(window("Success"))[1].startsWith("root directory/Halving/index.html"));
            WebTestSupport.await(done);
            assertTrue(new File(site, build[1]).isFile(), build[1]);
            // The Boot page is overwritten by hand. The later checks show Auto replaced it, and
            // that Plain did not take that name.
            if (build[0].equals("boot")) write(new File(site, "index.html"), "edited");
        }
        assertTrue(new File(site, "boot_template.html").isFile() && new File(site, "hot_template.html").isFile());
        // Only one numbered page was made, because the Auto build wrote over index.html instead.
        assertFalse(new File(site, "index_02.html").exists());
        // Auto pages load alvivik.min.js and Plain pages load novaolm.min.js, which tells the two
        // files apart.
        assertTrue(read(new File(site, "index.html")).contains("alvivik.min.js"));
        assertTrue(read(new File(site, "index_01.html")).contains("novaolm.min.js"));
    }
}
