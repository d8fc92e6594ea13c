/*
 * Contract for simulator components: they expose a display, an optional set of displays, a view,
 * and fill caller-supplied collections with their graphs, sliders, spinners and toggles.
 */
package nova.model.components;

import java.util.Collection;

import javafx.util.Pair;

import nova.view.components.NVComponent;

public interface NMSimulator extends Dependent {
    public NMHeadless getDisplay();
    /**
     * Returns null, not an empty collection, unless overridden.
     */
    public default Collection<NMHeadless> getDisplays() { return null; }

    public NVComponent<?> getView();

    public void getMultiGraphs(Collection<Pair<NMGraph,Object>> dList);
    public void getMultiSliders(Collection<Pair<NMSlider,Object>> dList);
    public void getMultiSpinners(Collection<Pair<NMSpinner,Object>> dList);
    public void getMultiToggles(Collection<Pair<NMToggle,Object>> dList);
}
