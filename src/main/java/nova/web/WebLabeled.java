package nova.web;

/**
 * An object that can carry a label for display on the web, alongside its own name.
 */
public interface WebLabeled {
    /**
     * Get the web label
     * @return      the web label
     */
    public String getWebLabel();
    /**
     * Set the web label
     * @param label the label to be set
     */
    public void setWebLabel(String label);
    /**
     * Return the name of the object
     * @return      the object name
     */
    public String getName();
}
