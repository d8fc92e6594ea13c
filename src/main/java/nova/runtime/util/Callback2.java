package nova.runtime.util;

/**
 * A callback closure for executing some task no arguments and not returning
 * anything
 */
public interface Callback2 {

    /**
     * Runs the callback's task; it takes no arguments and returns nothing.
     */
    public void invoke();
    
}
