package MIRITO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** DELAY and RANDOM/SEED as a model uses them. */
class PrimopsTest {

    @Test
    void delayGivesTheValueTwoTimeUnitsBackAndTheDefaultBefore() throws Exception {
        String model = """
            defineSchema("main", { specifies: "Capsule", components: {
                pop: { specifies: "Stock", initial: "100", history: 1000 },
                decay: { specifies: "Flow", input: "pop", exp: "0.1 * this.pop" },
                lagged: { specifies: "Term", exp: 'DELAY("pop", 2, -1)' }
            }, topsort: ['pop'] });
            """;
        // dt 0.5: a delay of 2 time units is 4 ticks
        List<double[]> s = Sim.load(model, 0, 4, 0.5, Clock.Method.Euler)
            .series(x -> new double[] { x.num("pop"), x.num("lagged") });

        // 0 to 4 by 0.5 is 8 steps, plus the value after reset.
        assertEquals(9, s.size());
        for (int n = 0; n < s.size(); n++) {
            // The Euler factor is 1 - 0.1 * 0.5 = 0.95.
            assertEquals(100 * Math.pow(0.95, n), s.get(n)[0], 1e-9);
            // 2 time units / 0.5 = 4 ticks back. Before tick 4 there is no history that old, so
            // the default -1 is returned.
            assertEquals(n < 4 ? -1 : s.get(n - 4)[0], s.get(n)[1], 1e-9, "lagged at tick " + n);
        }
    }

    @Test
    void seededRandomRepeatsItsRunAfterReset() throws Exception {
        String model = """
            defineSchema("main", { specifies: "Capsule", components: {
                initialSeed: { specifies: "Command", when: "pre", exp: "SEED(7)" },
                r: { specifies: "Sequence", initial: "0", next: "RANDOM()" }
            }, topsort: ['r'] });
            """;
        Sim sim = Sim.load(model, 0, 10, 1, Clock.Method.Euler);
        List<Double> first = sim.series("r");
        // Reset runs initialSeed again, so the second run starts from the same seed.
        sim.clock.reset(sim.cap);
        List<Double> second = sim.series("r");

        assertEquals(11, first.size());
        assertEquals(first, second, "same seed, same run");
        // Of the 11 values, more than 5 must be distinct, so a constant or barely changing
        // sequence fails.
        assertTrue(new HashSet<>(first).size() > 5, "values vary from tick to tick: " + first);
        first.forEach(v -> assertTrue(v >= 0 && v < 1, "uniform on [0,1): " + v));

        Sim other = Sim.load(model.replace("SEED(7)", "SEED(8)"), 0, 10, 1, Clock.Method.Euler);
        // A different seed must change at least one value of the run.
        assertNotEquals(first, other.series("r"), "another seed, another run");
    }
}
