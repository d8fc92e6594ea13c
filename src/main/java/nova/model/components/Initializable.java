/*
 * Defines anything that exposes a name and an initial value string.
 */
package nova.model.components;

public interface Initializable {

    public String getInitial();

    public String getName();

}
