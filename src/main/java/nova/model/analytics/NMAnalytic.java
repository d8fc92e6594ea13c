package nova.model.analytics;

import javafx.beans.property.StringProperty;

/**
 * Interface representing all Analytics (Parameter Sweep, Optimization, Curve Fit)
 * implemented by corresponding classes
 *
 */
public interface NMAnalytic {
    /**
     * Display name of the analytic, exposed as a JavaFX property for binding.
     */
    public StringProperty nameProperty();

    public String getFile();

    public void setFile(String newValue);

    /**
     * Enum defining how series values are computed in Parameter Sweep
     *
     */
    public enum SeriesType {
        /**
         * Series values spaced by a constant difference between steps.
         */
        ARITHMETIC,
        /**
         * Series values spaced by a constant ratio between steps.
         */
        GEOMETRIC
    }
}
