/*
 * Minimises an objective function over vectors of Doubles with the Nelder–Mead downhill simplex
 * method, running the iterations on a background thread. optimize starts the thread, which calls
 * step repeatedly; step ranks the simplex through sortByValue, which scores every vertex with
 * evaluate, then replaces the worst vertex by a reflected, expanded or contracted point, or
 * shrinks the whole simplex toward the best one. evaluate caches scores, counts objective runs and
 * reports progress to the Listener, while converged reads the ranked values that step stores in
 * currentValues. stop may be called from another thread; the worker checks the flag after each
 * step and inside evaluate.
 */
package nova.runtime.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.util.Pair;

import nova.runtime.NRTMain;

public final class NelderMead {

    /**
     * Objective function to minimise.
     */
    private Function<Double[], Double> objective;

    /**
     * Per-coordinate limits checked by inBounds; when either is null every point is accepted,
     * otherwise both must be at least as long as the vectors tested.
     */
    private Double[] lowerBounds = null;
    private Double[] upperBounds = null;

    /**
     * objective values of the simplex, sorted ascending
     */
    private Double[] currentValues;
    /**
     * Each move computes mid + c·(x − mid): reflection (c = −1) mirrors the worst vertex through
     * the centroid, expansion (c = 2) doubles the reflected point's distance from it, contraction
     * (c = 0.5) halves the worst vertex's distance. Example with worst 4 and centroid 2:
     * reflecting gives 0, expanding that gives −2, contracting gives 3.
     */
    private static BiFunction<Double[], Double[], Double[]> reflectFn = scaledMove(-1.0);
    private static BiFunction<Double[], Double[], Double[]> expandFn = scaledMove(2.0);
    private static BiFunction<Double[], Double[], Double[]> contractFn = scaledMove(0.5);

    /**
     * Threshold compared with the standard deviation of the simplex's objective values in
     * converged.
     */
    private Double tolerance;

    /**
     * Receives progress on the worker thread, not the caller's: vertices being evaluated, run
     * counts, move names with their values, and a final handleAccept after the best vertex has
     * been sent.
     */
    public interface Listener {

        public void notify(int count, String message, Double val);

        public void notify(int count, Double val);

        public void notify(int count);

        public void notify(String message);

        public void notify(Double[] val);

        public void handleAccept();

        public void clear();

    }

    private Listener listener;
    /**
     * Scores keyed by vertex array; Java arrays use identity equals and hashCode, so a hit happens
     * only when the very same array object is evaluated again, as when step re-ranks the vertices
     * it kept.
     */
    private HashMap<Double[], Double> cache = new HashMap<>();
    private Runnable onFinish = () -> {
    };
    private NRTMain host;

    /**
     * Number of objective calls since optimize began; cache hits do not raise it.
     */
    private int runCount = 0;
    private boolean stopped = false;
    /**
     * Lowest value of the latest ranked simplex, set by step; once known, evaluate reports it in
     * place of each new value.
     */
    private Double bestValue;

    public NelderMead(final Function<Double[], Double> objective,
            final Double[] lowerBounds,
            final Double[] upperBounds,
            final Double tolerance,
            final Listener listener,
            final NRTMain host,
            final Runnable onFinish) {
        super();
        this.objective = objective;
        this.lowerBounds = lowerBounds;
        this.upperBounds = upperBounds;
        this.listener = listener;
        this.tolerance = tolerance;
        this.onFinish = onFinish;
        this.host = host;
    }

    /**
     * Leaves both bounds null, so inBounds accepts every point, and keeps the empty onFinish
     * default.
     */
    private NelderMead(final Function<Double[], Double> objective,
            final Listener listener,
            final NRTMain host) {
        super();
        this.objective = objective;
        this.listener = listener;
        this.host = host;
    }

    /**
     * Resets counters, the stop flag and the cache before the worker starts, so each call begins a
     * fresh run; host must be non-null. vertices should hold dimension + 1 vectors, as
     * generateSimplex returns, since step reads the second-worst value.
     */
    public final void optimize(final List<Double[]> vertices, final Integer iters) {
        host.getClock().resetRunCtr();
        runCount = 0;
        stopped = false;
        cache.clear();
        new Thread(() -> {
            List<Double[]> simplex = vertices;
            listener.notify("Initializing");
            for (int c = 0; c < iters; ++c) {
                // A failing step, including the Throwable that evaluate raises after stop, leaves
                // simplex unchanged for the next pass.
                try {
                    simplex = step(simplex);
                } catch (Throwable t) {
                    // just ignore function error
                }
                // A stopped run returns at once, skipping onFinish and the final report;
                // convergence is tested only once a step has stored currentValues.
                if (isStopped()) {
                    return;
                } else if (currentValues != null && converged()) {
                    break;
                }
            }
            // Reached after convergence or when iters runs out; bestVertex re-ranks the final
            // simplex, mostly from the cache, and sends its first vertex.
            onFinish.run();
            listener.notify(bestVertex(simplex));
            listener.handleAccept();
        }).start();
    }

    /**
     * Both this and isStopped synchronize on the same object, so the worker thread sees the flag
     * set from the caller's thread.
     */
    public final synchronized void stop() {
        stopped = true;
        host.stopClock();
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * Reports the vertex first; a cache hit counts no objective run.
     */
    private Double evaluate(Double[] X) throws Throwable {
        listener.notify(X);
        Double val;
        if ((val = cache.get(X)) != null) {
            listener.notify(runCount, bestValue == null ? val : bestValue);
            return val;
        } else {
            listener.notify(++runCount);
            val = objective.apply(X);
            // The objective may return after stop was requested; throwing here abandons the
            // current step so its result is not used.
            if (isStopped())
                throw new Throwable();
            listener.notify(runCount, bestValue == null ? val : bestValue);
            cache.put(X, val);
            return val; // run script
        }
    }

    /**
     * Also refreshes currentValues, so after a run they describe the final simplex.
     */
    private Double[] bestVertex(List<Double[]> simplex) {
        List<Pair<Double[], Double>> pareto = sortByValue(simplex);

        currentValues = pareto.stream().map(pair -> pair.getValue())
                .toArray(Double[]::new);

        return pareto.stream().map(pair -> pair.getKey()).toArray(Double[][]::new)[0];
    }

    /**
     * Returns the next simplex with the same vertex count. After ranking, it drops the worst
     * vertex, takes the centroid of the rest and tries in order: reflection, kept when its value
     * lies strictly between the best and the second worst; expansion, tried when reflection beats
     * the best and kept only if lower still; contraction, kept if below the worst value; otherwise
     * shrink. Points outside the bounds are never evaluated and fall through to the next option.
     */
    private List<Double[]> step(final List<Double[]> vertices) throws Throwable {

        List<Pair<Double[], Double>> pareto = sortByValue(vertices);

        currentValues = pareto.stream().map(pair -> pair.getValue()).toArray(Double[]::new);

        Double[][] simplex = pareto.stream().map(pair -> pair.getKey()).toArray(Double[][]::new);

        Double[] xHigh = simplex[simplex.length - 1];
        bestValue = currentValues[0];
        listener.notify(simplex[0]);
        Double fxHigh = currentValues[currentValues.length - 1];
        // Value of the second-worst vertex, the upper limit for accepting a plain reflection.
        Double fxNewHigh = currentValues[currentValues.length - 2];
        ArrayList<Double[]> newSimplex = new ArrayList<>();
        newSimplex.addAll(Arrays.asList(simplex));
        // Removes the worst vertex by identity, leaving the vertices whose centroid is the pivot.
        newSimplex.remove(xHigh);
        Double[] xMid = NelderMead.centroid(newSimplex);
        Double[] xReflected = reflectFn.apply(xHigh, xMid);

        if (inBounds(xReflected)) {
            Double fxReflected = evaluate(xReflected); // run script
            if (bestValue < fxReflected && fxReflected < fxNewHigh) {
                listener.notify(runCount, "Reflecting", fxReflected);
                newSimplex.add(xReflected);
                return newSimplex;
            }
            // A reflection equal to the best value, or at least the second worst, skips both
            // branches and falls to contraction.
            if (fxReflected < bestValue) {
                Double[] xExpanded = expandFn.apply(xReflected, xMid);

                Double fxExpanded;
                if (inBounds(xExpanded) && // run script
                        fxReflected > (fxExpanded = evaluate(xExpanded))) {

                    listener.notify(runCount, "Reflecting/Expanding", fxExpanded);
                    newSimplex.add(xExpanded);
                } else {
                    listener.notify(runCount, "Reflecting", fxReflected);
                    newSimplex.add(xReflected);
                }
                return newSimplex;
            }
        }
        // Contraction starts from xHigh, not the reflected point, so it moves the worst vertex
        // halfway toward the centroid.
        Double[] xContracted = contractFn.apply(xHigh, xMid);
        Double fxContracted;
        if (inBounds(xContracted) && // run script
                (fxContracted = evaluate(xContracted)) < fxHigh) {
            listener.notify(runCount, "Contracting", fxContracted);
            newSimplex.add(xContracted);
            return newSimplex;
        }
        // reduction
        List<Double[]> shrunk = shrink(Arrays.asList(simplex));
        listener.notify(runCount, "Shrinking", bestValue);
        return shrunk;
    }

    private boolean inBounds(final Double[] vector) {
        if (lowerBounds == null || upperBounds == null)
            return true;
        for (int i = 0; i < vector.length; ++i) {
            if (vector[i] > upperBounds[i] || vector[i] < lowerBounds[i])
                return false;
        }
        return true;
    }

    /**
     * Evaluates every vertex and returns them sorted by ascending value. Checked Throwables from
     * evaluate are wrapped in RuntimeException, as the lambda requires, and reach step's caller in
     * that wrapper.
     */
    private List<Pair<Double[], Double>> sortByValue(final List<Double[]> vertices) {
        Pair<Double[], Double>[] vertexPairs = vertices.stream().map(v -> {
            Double val;
            try {
                val = evaluate(v);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            return new Pair<>(v, val);
        }).toArray(Pair[]::new);
        // Returns the sign of the difference; a NaN difference yields 0.
        Arrays.sort(vertexPairs, (v1, v2) -> {
            double diff = v1.getValue() - v2.getValue();
            if (diff < 0)
                return -1;
            else if (diff > 0)
                return 1;
            else
                return 0;
        });
        return Arrays.asList(vertexPairs);
    }

    /**
     * Averages the given vertices coordinate by coordinate, dividing each by the dimension; with
     * the dimension vertices left after removing the worst, this is their mean. Example: (0,0) and
     * (2,4) give (1,2).
     */
    private static Double[] centroid(List<Double[]> simplex) {
        int dimension = simplex.get(0).length;
        Double[] xMid = new Double[dimension];
        for (int i = 0; i < dimension; ++i)
            xMid[i] = 0D;
        for (int i = 0; i < simplex.size(); ++i) {
            Double[] singleArr = simplex.get(i);
            for (int j = 0; j < dimension; ++j)
                xMid[j] += singleArr[j] / dimension;
        }
        return xMid;
    }

    /**
     * Keeps the first, best vertex and moves each other one halfway toward it. Example: best (0,0)
     * and (4,2) give (2,1).
     */
    private static List<Double[]> shrink(final List<Double[]> simplex) {
        Double[][] newSimplex = new Double[simplex.size()][];
        Double[] xBest = simplex.get(0);
        newSimplex[0] = xBest;
        for (int verticeCounter = 1; verticeCounter < simplex.size(); ++verticeCounter) {
            Double[] xElem = simplex.get(verticeCounter);
            newSimplex[verticeCounter] = new Double[xBest.length];
            for (int dim = 0; dim < xBest.length; ++dim) {
                newSimplex[verticeCounter][dim] = xBest[dim] + 0.5 * (xElem[dim] - xBest[dim]);
            }
        }
        return Arrays.asList(newSimplex);
    }

    private static BiFunction<Double[], Double[], Double[]> scaledMove(final Double coefficient) {
        return (x_h, x_mid) -> {
            Double[] xNew = new Double[x_h.length];
            for (int dim = 0; dim < x_h.length; ++dim) {
                xNew[dim] = x_mid[dim] + coefficient * (x_h[dim] - x_mid[dim]);
            }
            return xNew;
        };
    }

    /**
     * Population standard deviation of the current values, as mean of squares minus square of
     * mean. Example: values 1, 2, 3 give mean 2, mean square 14/3, variance 2/3 and a deviation of
     * about 0.82, so a tolerance of 1 counts as converged.
     */
    private boolean converged() {
        int nSample = currentValues.length;
        double sum = 0.0;
        double sumSq = 0.0;

        // die Quadrate aufaddieren
        for (final double value : currentValues) {
            sum += value;
            sumSq += value * value;
        }
        final double sr = sum / (double) nSample;
        final double srSquared = sumSq / (double) nSample;

        final double var = srSquared - (sr * sr);

        return ((Math.sqrt(var) <= tolerance));
    }

    private static <E extends RuntimeException, T> T rethrow(RuntimeException e) throws E {
        throw e;
    }

    /**
     * Builds the initial simplex from per-dimension value pairs.
     */
    public static ArrayList<Double[]> generateSimplex(ArrayList<Double[]> initial) {
        // Each entry of initial is a pair for one dimension. Returns dimension + 1 vertices: the
        // first takes every entry's index 0, the second every index 1, and vertex k from 2 on
        // takes index 1 only in dimension k − 2. Example with pairs (a0,a1), (b0,b1), (c0,c1):
        // (a0,b0,c0), (a1,b1,c1), (a1,b0,c0), (a0,b1,c0).
        ArrayList<Double[]> simplex = new ArrayList<Double[]>();
        int dim = initial.size();
        int n = dim + 1;

        Double[] initial_elem = new Double[dim];
        int counter = 0;
        for (Double[] elems : initial) {
            initial_elem[counter++] = elems[0];
        }
        simplex.add(initial_elem);

        initial_elem = new Double[dim];
        counter = 0;
        for (Double[] elems : initial) {
            initial_elem[counter++] = elems[1];
        }
        simplex.add(initial_elem);

        // With one dimension the two vertices already form the simplex.
        if (n == 2) {
            return simplex;
        }

        Integer b = 0;

        // Further vertices pick values by the bits of b, one bit per vertex, least significant bit first: b =
        // 1 gives index 1 for dimension 0, index 0 for the rest; b = 2 gives index 1 for dimension
        // 1.
        for (int elem_counter = 2; elem_counter < n; elem_counter += 1) {
            b = 1 << (elem_counter - 2);
            String standard = Integer.toBinaryString(b);
            standard = (new StringBuffer(standard)).reverse().toString(); // reverse string
            String[] arr = standard.split("");

            counter = 0;
            Double[] new_elem = new Double[dim];
            for (Double[] elems : initial) {
                // Dimensions beyond the length of the reversed binary string take index 0.
                new_elem[counter] = elems[counter >= arr.length ? 0 : Integer.parseInt(arr[counter])];
                ++counter;
            }
            simplex.add(new_elem);
        }

        return simplex;
    }

    /**
     * Prints the simplex built from eight pairs (5+i, 10+i): nine vertices of eight coordinates
     * each, one vertex per line.
     */
    private static void demo() {
        ArrayList<Double[]> input = new ArrayList<Double[]>();

        for (int i = 0; i < 8; i++) {
            Double[] inner = new Double[2];
            inner[0] = 5.0d + i;
            inner[1] = 10.0d + i;
            input.add(inner);
        }

        ArrayList<Double[]> res = NelderMead.generateSimplex(input);
        for (int i = 0; i < res.size(); i += 1) {
            Double[] inner = res.get(i);
            for (int j = 0; j < inner.length; j += 1) {
                System.out.print(inner[j] + " ");
            }
            System.out.println();
        }
    }

}
