package MIRITO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.script.ScriptException;

import org.junit.jupiter.api.Test;

/** A term with a syntax error stops the load with a ScriptException; the engine stays usable. */
class LoaderErrorTest {

    @Test
    void badTermExpressionIsAScriptErrorAndTheNextModelLoads() throws Exception {
        String bad = """
            defineSchema("main", { specifies: "Capsule", components: {
                S: { specifies: "Stock", initial: "10" },
                bad: { specifies: "Term", exp: "this.S +* 2" }
            }, topsort: ['S'] });
            """;
        // The load must fail and quote the broken expression in its message.
        ScriptException e = assertThrows(ScriptException.class, () -> Sim.load(bad, 0, 1, 1, Clock.Method.Euler));
        assertTrue(e.getMessage().contains("this.S +* 2"), e.getMessage());

        // This loads right after a failed load, so it shows the engine was left usable.
        Sim good = Sim.load(bad.replace("+* 2", "* 2"), 0, 1, 1, Clock.Method.Euler);
        // bad = S * 2 = 10 * 2 = 20.
        assertEquals(20, good.num("bad"), 1e-12);
    }
}
