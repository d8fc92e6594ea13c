package MIRITO;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Agent vector, cell matrix and node network, each changing per tick. */
class WorldsTest {

    @Test
    void agentsMoveAlongTheirHeadingAndWrapAtTheEdge() throws Exception {
        String model = """
            defineSchema("Walker_Agent", { specifies: "Capsule", components: {
                init_x: { specifies: "Term", constant: true, exp: '18.5 - 15.5 * this.myId' },
                init_y: { specifies: "Term", constant: true, exp: '5' },
                init_heading: { specifies: "Term", constant: true, exp: 'this.myId * Math.PI / 2' },
                _move_: { specifies: "Command", when: "post", exp: 'GO(1.0)' },
                px: { specifies: "OutPin", exp: 'CUR_X()' },
                py: { specifies: "OutPin", exp: 'CUR_Y()' }
            } }),
            defineSchema("main", { specifies: "Capsule", components: {
                W: { specifies: "AgentVector", base: "Walker_Agent", count: 2, rows: 20, cols: 20, motion: "continuous" },
                n: { specifies: "Term", exp: "this.W.AGENT_COUNT()" }
            } });
            """;
        Sim sim = Sim.load(model, 0, 3, 1, Clock.Method.Euler);
        // count 2 gives two agents.
        assertEquals(2, sim.num("n"));
        List<double[]> s = sim.series(x -> new double[] {
            x.num("W.px(0)"), x.num("W.py(0)"), x.num("W.px(1)"), x.num("W.py(1)") });

        assertEquals(4, s.size());
        for (int n = 0; n < s.size(); n++) {
            // Agent 0 starts at x = 18.5 - 0 = 18.5 with heading 0 and moves 1 per step. This
            // gives 18.5, 19.5, then 20.5 % 20 = 0.5, then 1.5.
            assertEquals((18.5 + n) % 20, s.get(n)[0], 1e-9, "agent 0 heads east and wraps, x at " + n);
            assertEquals(5, s.get(n)[1], 1e-9);
            // Agent 1 starts at x = 18.5 - 15.5 = 3. With heading π/2 it moves only in y.
            assertEquals(3, s.get(n)[2], 1e-9);
            // y grows by 1 each step, so north is +y here.
            assertEquals(5 + n, s.get(n)[3], 1e-9, "agent 1 heads north, y at " + n);
        }
    }

    @Test
    void agentsBornAfterAnInitFunctionTakeNewIds() throws Exception {
        String model = """
            defineSchema("Ant_Agent", { specifies: "Capsule", components: {
                born: { specifies: "Command", exp: function() { if (this.myId == 1 && TIME() == 1) CREATE(); } }
            } }),
            defineSchema("main", { specifies: "Capsule", components: {
                W: { specifies: "AgentVector", base: "Ant_Agent", count: 2, rows: 10, cols: 10, motion: "continuous",
                     pins: { agentInit: function() { return function() { return { a: { id: 1, ix: 1, iy: 1 }, b: { id: 2, ix: 2, iy: 2 } }; }; } } },
                ids: { specifies: "Term", exp: "this.W.AGENT_IDS().join(' ')" }
            } });
            """;
        Sim sim = Sim.load(model, 0, 1, 1, Clock.Method.Euler);
        // Ids 1 and 2 come from agentInit rather than count. At TIME 1 agent 1 creates a new
        // agent, which takes id 3 instead of reusing an existing id.
        assertEquals(List.of("1 2", "1 2 3"), sim.series(x -> String.valueOf(x.eval("ids"))));
    }

    @Test
    void cellsTakeTheirRightNeighboursOldValueEachTick() throws Exception {
        String model = """
            defineSchema("Patch_Cell", { specifies: "Capsule", components: {
                x: { specifies: "Sequence", initial: 'this.row * 10 + this.col',
                     next: 'CELL_VALUE(this.row, this.col + 1, "x")' },
                v: { specifies: "OutPin", exp: 'this.x' }
            }, topsort: ['x'] }),
            defineSchema("main", { specifies: "Capsule", components: {
                G: { specifies: "CellMatrix", base: "Patch_Cell", rows: 2, cols: 3 }
            } });
            """;
        Sim sim = Sim.load(model, 0, 3, 1, Clock.Method.Euler);
        List<double[]> s = sim.series(x -> new double[] {
            x.num("G.v(0,0)"), x.num("G.v(0,1)"), x.num("G.v(0,2)"),
            x.num("G.v(1,0)"), x.num("G.v(1,1)"), x.num("G.v(1,2)") });

        assertEquals(4, s.size());
        // Each cell takes its right neighbour's old x, and column 2 takes column 0, so a row
        // rotates left once per tick. Row 0 goes 0,1,2 → 1,2,0 → 2,0,1. Expected value: r * 10 +
        // (c + n) % 3.
        for (int n = 0; n < s.size(); n++)
            for (int r = 0; r < 2; r++)
                for (int c = 0; c < 3; c++)
                    assertEquals(r * 10 + (c + n) % 3, s.get(n)[r * 3 + c], 1e-9,
                        "row " + r + " rotated left " + n + " times, col " + c);
    }

    /** Each node sends 3/4 of x to the next node and 1/4 to the one after (strengths 3 and 1, normalized). */
    @Test
    void nodesShareTheirValueByNormalizedLinkStrength() throws Exception {
        String model = """
            defineSchema("Town_Node", { specifies: "Capsule", components: {
                x: { specifies: "Sequence", initial: 'this.myId * 10',
                     next: 'this.x + INFLOW("x") - OUTFLOW("x")' },
                pop: { specifies: "OutPin", exp: 'this.x' }
            }, topsort: ['x'] }),
            defineSchema("main", { specifies: "Capsule", components: {
                N: { specifies: "NodeNetwork", base: "Town_Node", count: 3,
                     nconnect: function(i, j) { return j == (i + 1) % 3 ? 3 : j == (i + 2) % 3 ? 1 : 0; } }
            } });
            """;
        Sim sim = Sim.load(model, 0, 3, 1, Clock.Method.Euler);
        List<double[]> s = sim.series(x -> new double[] { x.num("N.pop(0)"), x.num("N.pop(1)"), x.num("N.pop(2)") });

        assertEquals(4, s.size());
        double[] e = {0, 10, 20};
        for (int n = 0; n < s.size(); n++) {
            for (int i = 0; i < 3; i++)
                assertEquals(e[i], s.get(n)[i], 1e-9, "node " + i + " after " + n + " ticks");
            // Node i sends its whole x: 3/4 to i+1 and 1/4 to i+2. Node 0 therefore gets 0.75 of
            // node 2 and 0.25 of node 1. The first tick turns {0, 10, 20} into {17.5, 5, 7.5}, and
            // the total of 30 is kept.
            e = new double[] { 0.75 * e[2] + 0.25 * e[1], 0.75 * e[0] + 0.25 * e[2], 0.75 * e[1] + 0.25 * e[0] };
        }
    }
}
