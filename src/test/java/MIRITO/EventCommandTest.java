package MIRITO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** Commands (init, pre, post, final) and events (single pre, plural post) fire at the right ticks. */
class EventCommandTest {
    static final String MODEL = """
        defineSchema("main", { specifies: "Capsule", components: {
            n: { specifies: "Stock", initial: "0" },
            up: { specifies: "Flow", output: "n", exp: "1" },
            log: { specifies: "Store", initial: "''" },
            hits: { specifies: "Store", initial: "0" },
            first: { specifies: "Store", initial: "-1" },
            preLog: { specifies: "Command", when: "pre", exp: "this.log = this.log + 'pre' + TIME() + ' '" },
            postLog: { specifies: "Command", when: "post", exp: "this.log = this.log + 'post' + TIME() + ' '" },
            initialMark: { specifies: "Command", when: "pre", exp: "this.log = this.log + 'init '" },
            finalMark: { specifies: "Command", when: "post", exp: "this.log = this.log + 'final '" },
            many: { specifies: "Event", when: "post", multi: true, exp: "this.n >= 2", action: "this.hits = this.hits + 1" },
            once: { specifies: "Event", when: "pre", multi: false, exp: "this.n >= 1", action: "this.first = TIME()" }
        }, topsort: ['n', 'log', 'hits', 'first'] });
        """;

    @Test
    void commandsAndEventsFireAtTheRightTicks() throws Exception {
        Sim sim = Sim.load(MODEL, 0, 4, 1, Clock.Method.Euler);
        // initialMark and finalMark run once at reset and once at the end, despite their when
        // fields, as this line and the full log show.
        assertEquals("init ", sim.eval("log"), "the initial command runs once at reset");

        sim.runToEnd();

        assertTrue(sim.errors.isEmpty(), sim.errors.toString());
        assertEquals(4, sim.num("n"), 1e-12);
        // Each step logs pre with the time before it and post with the time after it. From 0 to 4
        // by 1 that is four pre/post pairs.
        assertEquals("init pre0 post1 pre1 post2 pre2 post3 pre3 post4 final ", sim.eval("log"));
        // n reaches 1 after the first step, so the pre check at time 1 is the first to pass. Being
        // single, it never fires again.
        assertEquals(1, sim.num("first"), 1e-12, "single pre event: first pre-step with n >= 1, only once");
        // n is 2, 3 and 4 after the last three steps, so the plural post event fires three times.
        assertEquals(3, sim.num("hits"), 1e-12, "plural post event: after steps ending at 2, 3 and 4");
    }

    /** A run started from a run's final callback (as the fitter's next evaluation does) calls its own back. */
    @Test
    void aRunStartedByTheFinalCallbackCallsItsOwnBack() throws Exception {
        Sim sim = Sim.load(MODEL, 0, 4, 1, Clock.Method.Euler);
        sim.runToEnd();
        CountDownLatch second = new CountDownLatch(1);
        // The cast picks the Consumer overload of run.
        sim.clock.run((Consumer<Integer>) first -> {
            try {
                // A Consumer cannot throw checked exceptions, so the nested run's exception is
                // wrapped.
                sim.clock.run((Consumer<Integer>) r -> second.countDown());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Fails after 30 seconds instead of waiting forever if the nested run never calls back.
        assertTrue(second.await(30, TimeUnit.SECONDS), "the second run's final callback was not called");
    }
}
