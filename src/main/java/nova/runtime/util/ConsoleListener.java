/*
 * Prints NelderMead progress to standard output, formatting numbers with the US locale so decimals
 * use a point; vertex updates, clear and accept notices print nothing.
 */
package nova.runtime.util;

import java.util.Locale;

final class ConsoleListener implements NelderMead.Listener {

    @Override
    public final void notify(int runs, String message, Double val) {
        // Example: runs 3, "Reflecting", 1.5 prints "Runs: 3  Reflecting  1.500000".
        System.out.println(String.format(Locale.US, "Runs: %d  %s  %f", runs, message, val));
    }

    @Override
    public final void notify(int runs, Double val) {
        System.out.println(String.format(Locale.US, "Runs: %d  %f", runs, val));
    }

    @Override
    public final void notify(Double[] val) {
    }

    @Override
    public final void notify(String message) {
        System.out.println(message);
    }

    @Override
    public final void notify(int runs) {
        System.out.println(String.format(Locale.US, "Runs: %d", runs));
    }

    @Override
    public final void clear() {
    }

    @Override
    public final void handleAccept() {
    }

}
