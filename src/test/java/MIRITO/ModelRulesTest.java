package MIRITO;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Rules the jobs rest on: non-negative stocks, uniflows, discrete states over an enum. */
class ModelRulesTest {

    @Test
    void nonNegativeStockStopsAtZeroAndUniflowIgnoresNegativeRates() throws Exception {
        String model = """
            defineSchema("main", { specifies: "Capsule", components: {
                S: { specifies: "Stock", initial: "10", nonNegative: true },
                drainS: { specifies: "Flow", input: "S", exp: "4" },
                F: { specifies: "Stock", initial: "10", nonNegative: false },
                drainF: { specifies: "Flow", input: "F", exp: "4" },
                U: { specifies: "Stock", initial: "10" },
                backU: { specifies: "Flow", output: "U", exp: "-3", uniflow: true },
                B: { specifies: "Stock", initial: "10" },
                backB: { specifies: "Flow", output: "B", exp: "-3", uniflow: false }
            }, topsort: ['S', 'F', 'U', 'B'] });
            """;
        Sim sim = Sim.load(model, 0, 4, 1, Clock.Method.Euler);
        List<double[]> s = sim.series(x -> new double[] { x.num("S"), x.num("F"), x.num("U"), x.num("B") });

        double[][] expected = { {10, 10, 10, 10}, {6, 6, 10, 7}, {2, 2, 10, 4}, {0, -2, 10, 1}, {0, -6, 10, -2} };
        assertEquals(expected.length, s.size());
        for (int n = 0; n < expected.length; n++)
            for (int j = 0; j < 4; j++)
                assertEquals(expected[n][j], s.get(n)[j], 1e-12, "SFUB".charAt(j) + " at tick " + n);
    }

    /** A flow out of a non-negative chain is capped at the chain's value, as one out of a stock is. */
    @Test
    void flowOutOfANonNegativeChainIsCappedAtItsValue() throws Exception {
        String model = """
            defineSchema("main", { specifies: "Capsule", components: {
                X: { specifies: "Chain", initial: "10", nonNegative: true },
                f: { specifies: "Flow", input: "X", output: "Y", exp: "12" },
                Y: { specifies: "Chain", initial: "0" }
            }, topsort: ['X', 'Y'] });
            """;
        assertEquals(List.of(0.0, 10.0, 10.0), Sim.load(model, 0, 2, 1, Clock.Method.Euler).series("Y"));
    }

    @Test
    void extrapolatedGraphFollowsItsEndLinesAndTakesWholeNumberInputs() throws Exception {
        String model = """
            defineSchema("main", { specifies: "Capsule", components: {
                G: { specifies: "Term", exp: "0", isGraph: true,
                     graph: { type: "Extrapolated", exp: "TIME()", x: [1.0, 2.0, 3.0], y: [10.0, 20.0, 40.0] } },
                H: { specifies: "Term", exp: "0", isGraph: true,
                     graph: { type: "Continuous", exp: "1 + 1", x: [1.0, 3.0], y: [10.0, 30.0] } }
            }, topsort: [] });
            """;
        Sim sim = Sim.load(model, 0, 5, 1, Clock.Method.Euler);
        assertEquals(List.of(0.0, 10.0, 20.0, 40.0, 60.0, 80.0), sim.series("G"));
        assertEquals(20.0, sim.num("H"), 1e-12);
    }

    @Test
    void discreteStateStepsThroughItsEnumOncePerTick() throws Exception {
        String model = """
            defineSchema("main", { specifies: "Capsule", components: {
                health: { specifies: "DiscreteState", dsGroup: "Health", stateSize: 3, stateNames: ["Sus", "Inf", "Rec"],
                          initial: "Sus", next: { Sus: 'TIME() >= 2 ? Inf : Sus', Inf: 'Rec', Rec: 'Rec' } },
                sick: { specifies: "Term", exp: "this.health === Inf" }
            }, topsort: ['health'] });
            MAKE_ENUM("Health", "Sus", "Inf", "Rec");
            """;
        List<String> s = Sim.load(model, 0, 5, 1, Clock.Method.Euler)
            .series(x -> x.eval("String(health)") + "/" + x.num("health.ord") + "/" + x.eval("sick"));

        assertEquals(List.of("Sus/0.0/false", "Sus/0.0/false", "Sus/0.0/false", "Inf/1.0/true", "Rec/2.0/false", "Rec/2.0/false"), s);
    }
}
