package nova.dependency;

import java.util.Objects;

import javafx.scene.Node;

/**
 * This class provides a Point representation.
 * It helps us keep track of Widget coordinates.
 */
final public class Point {
    /**
     * Boxed coordinates; null is allowed, and two nulls compare equal.
     */
    public Double xCoord;
    public Double yCoord;

    // Point from a Widget location constructor
    public Point(Node widget) {
        this(widget.getLayoutX(), widget.getLayoutY());
    }

    // Point from x,y coordinate constructor
    public Point(Double x, Double y) {
        xCoord = x;
        yCoord = y;
    }

    // Equality override so that we can compare the x,y coordinates of two points
    @Override
    final public boolean equals(Object o) {
        // Only coordinates are compared, so points from different widgets at the same spot are
        // equal.
        if (!(o instanceof Point)) return false;
        if (Objects.equals(this.xCoord, ((Point) o).xCoord) && Objects.equals(this.yCoord, ((Point) o).yCoord)) {
            return true;
        }
        return false;
    }

    @Override
    final public String toString() {
        // Two decimals, e.g. (3.14159, 10.0) prints as "(3.14, 10.00)".
        return String.format("(%2.2f, %2.2f)", xCoord, yCoord);
    }
}
