package MIRITO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Terms and chips: a pin set by the parent overrides the chip's default; out-pins reach the parent. */
class ChipTest {
    static final String MODEL = """
        defineSchema("Decay", {
            specifies: "Capsule",
            components: {
                k: { specifies: "InPin", exp: "0.1" },
                S: { specifies: "Stock", initial: "10" },
                out: { specifies: "Flow", input: "S", exp: "this.k * this.S" },
                level: { specifies: "OutPin", exp: "this.S" }
            },
            topsort: ['S']
        }),
        defineSchema("main", {
            specifies: "Capsule",
            components: {
                base: { specifies: "Term", exp: "0.25" },
                rate: { specifies: "Term", exp: "this.base * 2" },
                fast: { specifies: "Chip", base: "Decay", inputs: { k: "this.Super.rate" } },
                slow: { specifies: "Chip", base: "Decay" },
                both: { specifies: "Term", exp: "this.fast.level + this.slow.level" }
            }
        });
        """;

    @Test
    void pinnedAndDefaultChipsDecayAtTheirOwnRates() throws Exception {
        Sim sim = Sim.load(MODEL, 0, 3, 1, Clock.Method.Euler);
        // rate = base * 2 = 0.25 * 2 = 0.5. The fast chip's pinned k takes this value in place of
        // its default 0.1.
        assertEquals(0.5, sim.num("rate"), 1e-12);

        List<double[]> s = sim.series(x -> new double[] {
            x.num("fast.level"), x.num("slow.level"), x.num("both") });

        // The value after reset plus one value for each of the three steps from 0 to 3.
        assertEquals(4, s.size());
        for (int n = 0; n < s.size(); n++) {
            // With Euler and dt 1, S(n+1) = S(n) - k S(n) = (1 - k) S(n). So the pinned k of 0.5
            // gives 10 * 0.5^n, and the default 0.1 gives 10 * 0.9^n.
            double fast = 10 * Math.pow(0.5, n), slow = 10 * Math.pow(0.9, n);
            assertEquals(fast, s.get(n)[0], 1e-9, "pinned k = rate = 0.5, step " + n);
            assertEquals(slow, s.get(n)[1], 1e-9, "default k = 0.1, step " + n);
            assertEquals(fast + slow, s.get(n)[2], 1e-9, "parent term over both out-pins, step " + n);
        }
    }

    @Test
    void aLineChartInAChipWithoutMultipinIsSkippedAndTheModelLoads() throws Exception {
        String chart = "chart: { specifies: \"Plugin\", base: \"PL_Linechart\", pins: { inpt0: \"this.S\" }, properties: { caption: \"S\" } },\n";
        // The chart goes inside the Decay schema, just before level, so it lives in a chip rather
        // than in main.
        Sim sim = Sim.load(MODEL.replace("level: {", chart + "level: {"), 0, 3, 1, Clock.Method.Euler);
        sim.clock.singleStep();
        assertTrue(sim.errors.isEmpty(), sim.errors.toString());
    }

    @Test
    void aScriptErrorInAClockedChipEndsTheOuterStepInsteadOfHanging() throws Exception {
        String model = """
            defineSchema("Inner", { specifies: "Capsule", components: {
                S: { specifies: "Stock", initial: "1" },
                grow: { specifies: "Flow", output: "S", exp: "TIME() >= 1 ? nosuch.x : 1" }
            }, topsort: ['S'] }),
            defineSchema("main", { specifies: "Capsule", components: {
                inner: { specifies: "ClockedChip", base: "Inner", clock: [0, 3, 1, "Euler"] }
            } });
            """;
        Sim sim = Sim.load(model, 0, 2, 1, Clock.Method.Euler);
        // The inner flow fails once TIME() >= 1. The preemptive timeout turns a hung step into a
        // test failure instead of blocking the suite.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(RuntimeException.class, sim.clock::singleStep));
        // The reported error names the identifier the script could not resolve.
        assertTrue(sim.errors.toString().contains("nosuch"), sim.errors.toString());
    }
}
