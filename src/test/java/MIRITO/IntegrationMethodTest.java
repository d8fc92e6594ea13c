package MIRITO;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Each integration method against the closed form: a decaying stock, and a vector stock with flows. */
class IntegrationMethodTest {
    static final String DECAY = """
        defineSchema("main", {
            specifies: "Capsule",
            components: {
                S: { specifies: "Stock", initial: "100", nonNegative: false },
                out: { specifies: "Flow", input: "S", exp: "this.k * this.S" },
                k: { specifies: "Term", exp: "0.2" }
            },
            topsort: ['S']
        });
        """;

    static final String VECTOR = """
        defineSchema("main", {
            specifies: "Capsule",
            components: {
                V: { specifies: "Vector", count: 3, initial: "[100, 50, 10]" },
                out: { specifies: "Flow", input: "V", exp: "function(i, v) { return 0.2 * v[i]; }" },
                feed: { specifies: "Flow", output: "V", exp: "[1, 2, 3]" }
            },
            topsort: ['V']
        });
        """;

    /** One step's factor for y' = -k y with h = k dt. */
    static double factor(Clock.Method method, double h) {
        return switch (method) {
            // One Euler step of y' = -k y gives y - k dt y. Discrete is expected to behave the
            // same here.
            case Euler, Discrete -> 1 - h;
            // The Taylor series of e^-h up to h^2, which is what a second-order method gives for a
            // linear equation.
            case RK2 -> 1 - h + h * h / 2;
            // The Taylor series up to h^4, which is what classic RK4 gives for y' = λy.
            case RK4 -> 1 - h + h * h / 2 - h * h * h / 6 + h * h * h * h / 24;
        };
    }

    @ParameterizedTest
    @EnumSource(Clock.Method.class)
    void decayFollowsTheMethodsGrowthFactor(Clock.Method method) throws Exception {
        // h = 0.2 * 0.5 = 0.1, so Euler's factor is 0.9 and RK2's factor is 0.905.
        double dt = 0.5, h = 0.2 * dt, factor = factor(method, h);
        List<Double> s = Sim.load(DECAY, 0, 2, dt, method).series("S");

        assertEquals(5, s.size(), "4 steps from 0 to 2 by 0.5");
        for (int n = 0; n < s.size(); n++) {
            assertEquals(100 * Math.pow(factor, n), s.get(n), 1e-9, method + " step " + n);
            // After four steps, RK4's per-step error of order h^5 keeps it within 1e-4 of exp(-h
            // n).
            if (method == Clock.Method.RK4)
                assertEquals(100 * Math.exp(-h * n), s.get(n), 1e-4, "RK4 near the exact solution");
        }
    }

    /** V' = -0.2 V + c, element by element: V(n) = E + g^n (V0 - E) with E = c / 0.2. */
    @ParameterizedTest
    @EnumSource(Clock.Method.class)
    void vectorStockWithFlowsMovesToItsEquilibrium(Clock.Method method) throws Exception {
        // V' = -0.2 (V - E), so each element's distance from E shrinks by the same factor as the
        // plain decay.
        double g = factor(method, 0.2 * 0.5);
        // E = c / 0.2, giving 1/0.2 = 5, 2/0.2 = 10 and 3/0.2 = 15.
        double[] v0 = {100, 50, 10}, eq = {5, 10, 15};
        List<Double[]> s = Sim.load(VECTOR, 0, 2, 0.5, method).series(x -> (Double[]) x.eval("V"));

        assertEquals(5, s.size());
        for (int n = 0; n < s.size(); n++)
            for (int i = 0; i < 3; i++)
                assertEquals(eq[i] + Math.pow(g, n) * (v0[i] - eq[i]), s.get(n)[i], 1e-9,
                    method + " element " + i + " step " + n);
    }
}
