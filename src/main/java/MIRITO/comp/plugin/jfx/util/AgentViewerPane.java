package MIRITO.comp.plugin.jfx.util;

import MIRITO.comp.Plugin;
import MIRITO.comp.plugin.jfx.AgentCellNetPane;

import java.util.Collection;
import java.util.Map;

public interface AgentViewerPane {
	
	void initFX();
	
	void setScale(double xsc, double ysc);
	
	Map<String,Double> getInitCellBucket();
	
	Map<Integer,AgentCellNetPane.AgentRec> getInitAgentBucket();
	
	AgentCellNetPane.AgentRec createAgentRec(int id, double x, double y, boolean wrapped,
			double colorIdx,
			double r,
			Double theta,
			boolean hex);
	
	/**
	 * The colorSpec argument is ignored: this overload always passes a colorIdx of 0.0 to the
	 * other createAgentRec, so callers that pass a colorSpec never set a color.
	 */
	default AgentCellNetPane.AgentRec createAgentRec(int id, double x, double y, boolean wrapped,
			String colorSpec,
			double r,
			Double theta,
			boolean hex) {
		return createAgentRec(id,x,y,wrapped, 0.0, r, theta, hex);		
	}
	
	/**
	 * Takes both the agents added and the ids removed in a single call, so an implementation can
	 * apply both changes before it renders.
	 */
	void addBirthsDeaths(Collection<AgentCellNetPane.AgentRec> births, Collection<Integer> deaths);
	
	/**
	 * Looks up the record for one agent id.
	 */
	AgentCellNetPane.AgentRec getAgentRec(int id);
	
	void updateAData(Collection<AgentCellNetPane.AgentRec> data);
	
	void updateCData(Collection<Plugin.CellPair> data);
	
	void render(Integer n);	
	
	void reset();	

	void resetData();
}
