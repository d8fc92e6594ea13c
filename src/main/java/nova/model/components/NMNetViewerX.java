/*
 * Combines the agent viewer and the network viewer of one NMNetWorld into a single display
 * component, and writes their settings out as NS script and JSON. Nearly every accessor forwards
 * to one of the two viewers. Caption, row size, column size and interactivity are kept on the
 * agent viewer, because init binds the network viewer's copies of those to it. setSource, or the
 * no-argument duplicate, must run before any forwarding accessor is used. The serializers also
 * need source, since names, grid size and map data come from the world.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class NMNetViewerX extends NMHeadless {

	/**
	 * Owns the caption, cell sizes and interactive flag that the network viewer mirrors. It is
	 * null until init runs, so any agent accessor called before then dereferences null.
	 */
	private NMAgentViewer agentViewer;

	private NMNetViewer   netViewer;

	/**
	 * Set only by setSource. getName, toNS and toCommonJSON all read the world through it, so they
	 * need it non-null.
	 */
	private NMNetWorld    source;

	/**
	 * The bindings are one-way, from the agent viewer to the network viewer. Under JavaFX rules,
	 * setting any of those four properties directly on netViewer afterwards throws, so change them
	 * only through the agent viewer or this class's setters.
	 */
	private void init(NMAgentViewer avz, NMNetViewer nvz) {
		agentViewer = avz;
		netViewer = nvz;
		netViewer.captionProperty().bind(agentViewer.captionProperty());
		netViewer.colSizeProperty().bind(agentViewer.colSizeProperty());
		netViewer.rowSizeProperty().bind(agentViewer.rowSizeProperty());
		netViewer.interactiveProperty().bind(agentViewer.interactiveProperty());
	}

	@Override
	public String getClassName() {
		return "PL_NetViewerX";
	}

	/**
	 * The network viewer's caption is bound to this value, so reading either viewer gives the same
	 * result.
	 */
	@Override
	public String getCaption() {
		return agentViewer.getCaption();
	}

	public void setCaption(String s) {
		agentViewer.setCaption(s);
	}

	public StringProperty captionProperty() {
		return agentViewer.captionProperty();
	}

	public Double getRowSize() {
		return agentViewer.getRowSize();
	}

	public void setRowSize(Double v) {
		agentViewer.setRowSize(v);
	}

	public DoubleProperty rowSizeProperty() {
		return agentViewer.rowSizeProperty();
	}

	public Double getColSize() {
		return agentViewer.getColSize();
	}

	public void setColSize(Double v) {
		agentViewer.setColSize(v);
	}

	public DoubleProperty colSizeProperty() {
		return agentViewer.colSizeProperty();
	}

	public Boolean isInteractive() {
		return agentViewer.isInteractive();
	}

	public void setInteractive(Boolean v) {
		agentViewer.setInteractive(v);
	}

	public BooleanProperty interactiveProperty() {
		return agentViewer.interactiveProperty();
	}

	/**
	 * Sizing switches and ranges are kept apart for agents and nodes. Only caption, cell sizes and
	 * interactivity are shared through the bindings.
	 */
	public Boolean isAgentVarySize() {
		return agentViewer.isVarySize();
	}

	public void setAgentVarySize(Boolean v) {
		agentViewer.setVarySize(v);
	}

	public BooleanProperty varyAgentSizeProperty() {
		return agentViewer.varySizeProperty();
	}

	public Boolean isNodeVarySize() {
		return netViewer.isVarySize();
	}

	public void setNodeVarySize(Boolean v) {
		netViewer.setVarySize(v);
	}

	public BooleanProperty varyNodeSizeProperty() {
		return netViewer.varySizeProperty();
	}

	public Boolean isAgentAutoFill() {
		return agentViewer.isAutoFill();
	}

	public void setAgentAutoFill(Boolean v) {
		agentViewer.setAutoFill(v);
	}

	public BooleanProperty agentAutoFillProperty() {
		return agentViewer.autoFillProperty();
	}

	public Boolean isRandomColor() {
		return agentViewer.isRandomColor();
	}

	public void setRandomColor(Boolean v) {
		agentViewer.setRandomColor(v);
	}

	public BooleanProperty randomColorProperty() {
		return agentViewer.randomColorProperty();
	}

	public Boolean isUseAgent() {
		return agentViewer.isUseAgent();
	}

	public void setUseAgent(Boolean v) {
		agentViewer.setUseAgent(v);
	}

	public BooleanProperty useAgentProperty() {
		return agentViewer.useAgentProperty();
	}

	public String getAgentOutPin() {
		return agentViewer.getOutPin();
	}

	public void setAgentOutPin(String v) {
		agentViewer.setOutPin(v);
	}

	public StringProperty agentOutPinProperty() {
		return agentViewer.outPinProperty();
	}

	public String getAgentColorPin() {
		return agentViewer.getColorPin();
	}

	public void setAgentColorPin(String v) {
		agentViewer.setColorPin(v);
	}

	public StringProperty agentColorPinProperty() {
		return agentViewer.colorPinProperty();
	}

	public String getAgentSizePin() {
		return agentViewer.getSizePin();
	}

	public void setAgentSizePin(String v) {
		agentViewer.setSizePin(v);
	}

	public StringProperty agentSizePinProperty() {
		return agentViewer.sizePinProperty();
	}

	public String getAgentInitString() {
		return agentViewer.getInitString();
	}

	public void setAgentInitString(String v) {
		agentViewer.setInitString(v);
	}

	public StringProperty agentInitStringProperty() {
		return agentViewer.initStringProperty();
	}

	public Integer getAgentNumCols() {
		return agentViewer.getNumCols();
	}

	public void setAgentNumCols(Integer v) {
		agentViewer.setNumCols(v);
	}

	public IntegerProperty agentNumColsProperty() {
		return agentViewer.numColsProperty();
	}

	public Double getAgentLoVal() {
		return agentViewer.getLoColorVal();
	}

	public void setAgentLoVal(Double v) {
		agentViewer.setLoColorVal(v);
	}

	public DoubleProperty agentLoValProperty() {
		return agentViewer.loColorValProperty();
	}

	public Double getAgentHiVal() {
		return agentViewer.getHiColorVal();
	}

	public void setAgentHiVal(Double v) {
		agentViewer.setHiColorVal(v);
	}

	public DoubleProperty agentHiValProperty() {
		return agentViewer.hiColorValProperty();
	}

	public Double getAgentLoSizeVal() {
		return agentViewer.getLoSizeVal();
	}

	public void setAgentLoSizeVal(Double v) {
		agentViewer.setLoSizeVal(v);
	}

	public DoubleProperty loAgentSizeValProperty() {
		return agentViewer.loSizeValProperty();
	}

	public Double getAgentHiSizeVal() {
		return agentViewer.getHiSizeVal();
	}

	public void setAgentHiSizeVal(Double v) {
		agentViewer.setHiSizeVal(v);
	}

	public DoubleProperty hiAgentSizeValProperty() {
		return agentViewer.hiSizeValProperty();
	}

	public Double getNodeLoSizeVal() {
		return netViewer.getLoSizeVal();
	}

	public void setNodeLoSizeVal(Double v) {
		netViewer.setLoSizeVal(v);
	}

	public DoubleProperty loNodeSizeValProperty() {
		return netViewer.loSizeValProperty();
	}

	public Double getNodeHiSizeVal() {
		return netViewer.getHiSizeVal();
	}

	public void setNodeHiSizeVal(Double v) {
		netViewer.setHiSizeVal(v);
	}

	public DoubleProperty hiNodeSizeValProperty() {
		return netViewer.hiSizeValProperty();
	}

	/**
	 * The returned list is the agent viewer's own, and toCommonJSON turns its entries into the
	 * agent colour and value arrays.
	 */
	public ObservableList<ColorBinding> getAgentColors() {
		return agentViewer.getColors();
	}

	public void setAgentColors(ObservableList<ColorBinding> v) {
		agentViewer.setColorBinding(v);
	}

	public AgentContainer getAgentSource() {
		return agentViewer.getSource();
	}

	public void setAgentSource(AgentContainer ag) {
		agentViewer.setSource(ag);
	}

	public Boolean isNodeAutoFill() {
		return netViewer.isAutoFill();
	}

	public void setNodeAutoFill(Boolean v) {
		netViewer.setAutoFill(v);
	}

	public BooleanProperty nodeAutoFillProperty() {
		return netViewer.autoFillProperty();
	}

	public Boolean isUseNode() {
		return netViewer.isUseNode();
	}

	public void setUseNode(Boolean v) {
		netViewer.setUseNode(v);
	}

	public BooleanProperty useNodeProperty() {
		return netViewer.useNodeProperty();
	}

	public String getNodeColorPin() {
		return netViewer.getColorPin();
	}

	public void setNodeColorPin(String v) {
		netViewer.setColorPin(v);
	}

	public StringProperty nodeColorPinProperty() {
		return netViewer.colorPinProperty();
	}

	public String getNodeSizePin() {
		return netViewer.getSizePin();
	}

	public void setNodeSizePin(String v) {
		netViewer.setSizePin(v);
	}

	public StringProperty nodeSizePinProperty() {
		return netViewer.sizePinProperty();
	}

	public String getNodeOutPin() {
		return netViewer.getOutPin();
	}

	public void setNodeOutPin(String v) {
		netViewer.setOutPin(v);
	}

	public StringProperty nodeOutPinProperty() {
		return netViewer.outPinProperty();
	}

	public String getNodeInitString() {
		return netViewer.getInitString();
	}

	public void setNodeInitString(String v) {
		netViewer.setInitString(v);
	}

	public StringProperty nodeInitStringProperty() {
		return netViewer.initStringProperty();
	}

	/**
	 * When the node network has no map, toCommonJSON uses this count to work out the grid height,
	 * so it must be greater than zero.
	 */
	public Integer getNumColumns() {
		return netViewer.getNumColumns();
	}

	public void setNumColumns(Integer v) {
		netViewer.setNumColumns(v);
	}

	public IntegerProperty numColumnsProperty() {
		return netViewer.numColumnsProperty();
	}

	public Integer getNodeNumColors() {
		return netViewer.getNumColors();
	}

	public void setNodeNumColors(Integer v) {
		netViewer.setNumColors(v);
	}

	public IntegerProperty nodeNumColorsProperty() {
		return netViewer.numColorsProperty();
	}

	public Integer getNodeDefCol() {
		return netViewer.getDefColor();
	}

	public void setNodeDefCol(Integer v) {
		netViewer.setDefColor(v);
	}

	public IntegerProperty nodeDefColProperty() {
		return netViewer.defColorProperty();
	}

	public Double getNodeLoColorVal() {
		return netViewer.getLoColorVal();
	}

	public void setNodeLoColorVal(Double v) {
		netViewer.setLoColorVal(v);
	}

	public DoubleProperty nodeLoColorValProperty() {
		return netViewer.loColorValProperty();
	}

	public Double getNodeHiColorVal() {
		return netViewer.getHiColorVal();
	}

	public void setNodeHiColorVal(Double v) {
		netViewer.setHiColorVal(v);
	}

	public DoubleProperty nodeHiColorValProperty() {
		return netViewer.hiColorValProperty();
	}

	public Integer getDisplayInterval() {
		return netViewer.getDisplayInterval();
	}

	public void setDisplayInterval(Integer v) {
		netViewer.setDisplayInterval(v);
	}

	public IntegerProperty displayIntervalProperty() {
		return netViewer.displayIntervalProperty();
	}

	/**
	 * In toNS, population mode decides whether the agent size pin is written. In JSON it is
	 * emitted as population_mode.
	 */
	public Boolean isPopMode() {
		return netViewer.isPopMode();
	}

	public void setPopMode(Boolean v) {
		netViewer.setPopMode(v);
	}

	public BooleanProperty popModeProperty() {
		return netViewer.popModeProperty();
	}

	public ObservableList<ColorBinding> getNodeColors() {
		return netViewer.getColors();
	}

	public void setNodeColors(ObservableList<ColorBinding> cbs) {
		netViewer.setColorBinding(cbs);
	}

	public NodeContainer getNodeSource() {
		return netViewer.getSource();
	}

	public void setNodeSource(NodeContainer net) {
		netViewer.setSource(net);
	}

	public NMNetWorld getSource() {
		return source;
	}

	/**
	 * Takes the agent viewer at index 0 of the world's agent vector and the node network's net
	 * viewer, then binds them. v must be non-null, and the world must already hold both viewers.
	 */
	public void setSource(NMNetWorld v) {
		source = v;
		init(source.getAgentVector().getAgentViewer(0), source.getNodeNetwork()
				.getNetViewer());

	}

	/**
	 * The copy is rebuilt from context, which must be an NMNetWorld, or the cast throws. It takes
	 * its viewers from that world rather than copying this display's settings, and hold and dupMap
	 * are not used.
	 */
	@Override
	public NMNetViewerX duplicate(NMComponent<?> context,
			Collection<NMComponent<?>> hold,
			Map<NMComponent<?>, NMComponent<?>> dupMap) {
		NMNetViewerX s = new NMNetViewerX();
		s.setSource((NMNetWorld) context);
		return s;
	}

	/**
	 * The copy gets duplicated viewers, rebound to each other, so later edits to either display do
	 * not reach the other. Its source stays null, so it needs setSource before getName or either
	 * serializer can run.
	 */
	public NMNetViewerX duplicate() {
		NMAgentViewer avz;
		NMNetViewerX s;
		NMNetViewer nvz;
		avz = agentViewer.duplicate();
		nvz = netViewer.duplicate();
		s = new NMNetViewerX();
		s.init(avz, nvz);
		return s;
	}

	public NMAgentViewer getAgentViewer() {
		return agentViewer;
	}

	public NMNetViewer getNetViewer() {
		return netViewer;
	}

	@Override
	public String getName() {
		// Built from the world's name, so a world named "W" gives "W_display". The same name keys
		// the properties lookup in toNS and the vizid in web JSON.
		return String.format("%s_display", getSource().getName());

	}

	@Override
	public void toNS(StringBuffer buf, int i, Capturing capturing) {
		defaultToNS(buf, i, capturing);
		// Desktop output writes the base as a quoted string, and other output as a bare
		// identifier.
		if (isDesktop(capturing)) {
			line(buf, i, "base: \"PL_NetviewerX\",");

		} else {
			line(buf, i, "base: PL_NetviewerX,");
		}
		line(buf, i, "pins: {");
		// Both source pins name the same world, because agents and nodes come from it.
		line(buf, i + 4, "agentsource: \"%s\",", getSource().getName());
		line(buf, i + 4, "nodesource: \"%s\",", getSource().getName());
		String pin = getAgentColorPin();
		// The pin is written only when it is non-null, non-empty and not the six-space string.
		if (pin != null && !pin.isEmpty() && !"      ".equals(pin)) {
			line(buf, i + 4, "aColorOut: \"%s\",", pin);
		}
		pin = getAgentSizePin();
		// The size pin is added only in population mode, with the same emptiness checks as the
		// colour pin.
		if (isPopMode() && pin != null && !pin.isEmpty() && !"      ".equals(pin)) {
			line(buf, i + 4, "aSizeOut: \"%s\",", pin);
		}
		line(buf, i, "},");

		// On desktop, properties are looked up by project name and then display name. Otherwise a
		// function is emitted that fetches "params.<name>" when it is called.
		if (isDesktop(capturing)) {
			line(buf, i, "properties: __props__[\"%s\"][\"%s\"],", source
					.getCapsule().getProjectName(), getName());
		} else {
			line(buf, i, "properties: function(){return alvivik.getAll(\"params.%s\");},", getName());
		}
	}

	@Override
	public void toJSON(StringBuffer b, Integer... is) {
		toCommonJSON(b, false, is);
	}

	@Override
	public void toWebJSON(StringBuffer b, Integer... is) {
		toCommonJSON(b, true, is);
	}

	/**
	 * is[0] is the indent of the closing brace and is[1] the indent of the fields, so at least two
	 * values must be passed. The web flag only adds the vizid line.
	 */
	public void toCommonJSON(StringBuffer b, boolean web, Integer... is) {
		defaultToJSON(b, is);
		int rows, cols, endIndent, nodeCount, indent;
		boolean mapping;
		endIndent = is[0];
		indent = is[1];
		nodeCount = source.getNodeCount();
		mapping = source.getNodeNetwork().getMap() != null;
		// With a map, the grid is square, with the map's grid density as both rows and columns.
		if (mapping) {
			rows = cols = source.getNodeNetwork().getMap().getGridDensity();
		} else {
			// Rows are rounded up so that a partial last row still counts. For example, 10 nodes
			// in 4 columns give 10/4 = 2, and the remainder 2 adds one more, giving 3 rows.
			cols = getNumColumns();
			rows = nodeCount / cols;
			if (nodeCount % cols > 0) {
				rows += 1;
			}
		}
		if (web) {
			line(b, indent, "vizid: \"%s_\"+project+\"_\"+index,", getName());
		}
		line(b, indent, "caption: \"%s\",", getCaption());
		// Pixel size is the cell count times the cell size, truncated. For example, 3 columns of
		// size 12.5 give 37.
		line(b, indent, "width: %d,", (int) (cols * getColSize()));
		line(b, indent, "height: %d,", (int) (rows * getRowSize()));
		line(b, indent, "mapping: %s,", mapping);
		line(b, indent, "rows: %d,", rows);
		line(b, indent, "cols: %d,", cols);
		// The unit is the row size truncated, and the column size is not used for it.
		line(b, indent, "unit: %d,", getRowSize().intValue());
		if (getSource().getCapsule().isPinable()) {
			line(b, indent, "pinned: true,");
		}
		// This count is read from the node network itself, while rows and columns come from the
		// world's node count or from the map.
		line(b, indent, "nodeCount: %d,", source.getNodeNetwork().getCount());
		if (mapping) {
			line(b, indent, "fullConnect: %s,", source.getNodeNetwork().getMap()
					.isFullConnect());
			line(b, indent, "nodeInit: \"%s\",", source.getNodeNetwork().getMap()
					.getInitString());

			line(b, indent, "imageURL: \"%s\",", source.getNodeNetwork().getMap()
					.getImageURL());
		}
		line(b, indent, "fixedMarker: \"fixedMarker\",");
		line(b, indent, "displayInterval: %d,", getDisplayInterval().intValue());
		// Interaction is reported only when the flag is set and neither out pin is the six-space
		// string. A null pin passes this check because equals is called on the literal.
		boolean interact = isInteractive() && !"      ".equals(getAgentOutPin())
				&& !"      ".equals(getNodeOutPin());
		line(b, indent, "interactive: %s,", interact);
		line(b, indent, "useAgent: %s,", isUseAgent());
		line(b, indent, "useNode: %s,", isUseNode());
		line(b, indent, "population_mode: %s,", isPopMode());
		line(b, indent, "agentSizing: %s,", isAgentVarySize());
		if (isAgentVarySize()) {
			line(b, indent, "largeAgentSize: %d,", getAgentHiSizeVal().intValue());
			line(b, indent, "smallAgentSize: %d,", getAgentLoSizeVal().intValue());
		}
		line(b, indent, "nodeSizing: %s,", isNodeVarySize());
		if (isNodeVarySize()) {
			line(b, indent, "largeNodeSize: %d,", getNodeHiSizeVal().intValue());
			line(b, indent, "smallNodeSize: %d,", getNodeLoSizeVal().intValue());
		}
		String nodeColors[];
		// Each RGB channel, from 0 to 1, is scaled by 255, truncated and written as two hex
		// digits. For example, a red of 0.5 gives 127, which is "7f".
		nodeColors = getNodeColors().stream()
				.map(x -> String.format("#%02x%02x%02x",
						(int) (255 * x.color.get().getRed()),
						(int) (255 * x.color.get().getGreen()),
						(int) (255 * x.color.get().getBlue())))
				.toArray(String[]::new);
		String agentColors[];
		agentColors = getAgentColors()
				.stream()
				.map(x -> String.format("#%02x%02x%02x",
						(int) (255 * x.color.get().getRed()),
						(int) (255 * x.color.get().getGreen()),
						(int) (255 * x.color.get().getBlue())))
				.toArray(String[]::new);
		line(b, indent, "colors: {");
		line(b, indent + 4, "node:  %s,", NMComponent.arrayify(nodeColors.length, nodeColors, true));
		line(b, indent + 4, "agent: %s,", NMComponent.arrayify(agentColors.length, agentColors, true));
		line(b, indent, "},");
		// Agent values are left out when agent colours are random, which matches
		// agentColorAssigned below.
		if (!isRandomColor()) {
			// Locale.ROOT keeps a dot as the decimal separator, so 0.5 is written as "0.500"
			// whatever the default locale.
			String[] agentValues = getAgentColors().stream()
					.map(x -> String.format(Locale.ROOT, "%1.3f", x.value.get()))
					.toArray(String[]::new);
			line(b, indent, "agentValues: %s,",
					NMComponent.arrayify(agentValues.length, agentValues, false));
		}
		String nodeValues[] = getNodeColors().stream()
				.map(x -> String.format(Locale.ROOT, "%1.3f", x.value.get()))
				.toArray(String[]::new);
		line(b, indent, "nodeValues: %s,",
				NMComponent.arrayify(nodeValues.length, nodeValues, false));
		line(b, indent, "numAgentColors: %d,", getAgentNumCols());
		line(b, indent, "numNodeColors: %d,", getNodeNumColors());
		line(b, indent, "agentColorAssigned: %s,", !isRandomColor());
		line(b, indent, "hiAgentColor: %f,", getAgentHiVal());
		line(b, indent, "loAgentColor: %f,", getAgentLoVal());
		line(b, indent, "hiNodeColor: %f,", getNodeHiColorVal());
		line(b, indent, "loNodeColor: %f,", getNodeLoColorVal());
		// Init strings are inserted unquoted, as raw expressions, and only for interactive
		// displays. Both getters must return non-null, or isEmpty throws.
		if (isInteractive()) {
			if (!getAgentInitString().isEmpty()) {
				line(b, indent, "agentInit: %s,", getAgentInitString());
			}
			if (!getNodeInitString().isEmpty()) {
				line(b, indent, "nodeInit: %s,", getNodeInitString());
			}
		}

		// The closing brace uses endIndent, not the field indent.
		line(b, endIndent, "},");
	}
}
