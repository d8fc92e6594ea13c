package nova.runtime;

import static nova.runtime.RuntimeTestSupport.DECAY;
import static nova.runtime.RuntimeTestSupport.await;
import static nova.runtime.RuntimeTestSupport.first;
import static nova.runtime.RuntimeTestSupport.item;
import static nova.runtime.RuntimeTestSupport.later;
import static nova.runtime.RuntimeTestSupport.launch;
import static nova.runtime.RuntimeTestSupport.menu;
import static nova.runtime.RuntimeTestSupport.model;
import static nova.runtime.RuntimeTestSupport.snapshot;
import static nova.runtime.RuntimeTestSupport.titled;
import static nova.runtime.RuntimeTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import java.util.concurrent.CompletableFuture;

import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import nova.AppTestBase;
import nova.MainApp;
import nova.project.NMProject;

/** The runtime window's menus: the model's script and the project's items. */
class MenusTest extends AppTestBase {

    private MainApp app;

    @AfterEach
    void close() throws Exception {
        RuntimeTestSupport.closeAll(app);
    }

    /** View Script shows the script the model was built into: its globals, parameters and schema. */
    @Test
    void viewScriptShowsTheModelsScript() throws Exception {
        app = openMainWindow();
        NRTMain rt = launch(app, model(RuntimeTestSupport.folder("menus"), DECAY, ""));
        menu(rt, "View Script");
        Window viewer = window(titled("NovaScript Program"));
        String script = fx(first(viewer.getScene().getRoot(), TextArea.class)::getText);
        assertTrue(script.contains("var k = 0.2;"), script);
        assertTrue(script.contains("defineSchema(\"main\""), script);
        assertTrue(script.contains("return this.k*this.rate*this.sp*this.S*(1+this.tg)"), script);
        assertTrue(script.contains("dblCount = dblCount + 1"), script);
        snapshot(viewer, "runtime-script");
    }

    /** Save writes the edited project to its file, Reload Project reads it again, About shows the docs, Close closes. */
    @Test
    void projectItemsSaveReloadAboutAndClose() throws Exception {
        app = openMainWindow();
        File file = model(RuntimeTestSupport.folder("menus"), DECAY, "");
        NRTMain rt = launch(app, file);
        fxRun(() -> {
            app.findInCurrent("T").setCode("S/4");
            app.getProject().setDirty();
        });

        menu(rt, "Save");
        assertTrue(Files.readString(file.toPath()).contains(">S/4</Term>"));
        assertFalse(fx(() -> app.getProject().isDirty()));

        NMProject saved = fx(app::getProject);
        menu(rt, "Reload Project");
        assertNotSame(saved, fx(app::getProject));
        assertEquals("S/4", fx(() -> app.findInCurrent("T").getCode()));

        NRTMain again = RuntimeTestSupport.launch(app);
        MenuItem about = item(again, "About");
        CompletableFuture<Void> shown = later(about::fire);
        Window docs = window(titled("Documentation"));
        fxRun(docs::hide);
        await(shown);

        menu(again, "Close");
        assertFalse(fx(again::isShowing));
    }
}
