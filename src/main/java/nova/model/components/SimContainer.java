/*
 * Declares what a simulation container exposes: its agent and cell containers, grid size, capsule
 * and an agent-viewer slot.
 */
package nova.model.components;

import nova.project.NMCapsule;

public interface SimContainer {

	AgentContainer getAgentContainer();

	CellContainer getCellContainer();
	
	String getName();
	
	NMCapsule getCapsule();

	Integer getCols();

	Integer getRows();

	NMAgentViewerX getAgentViewerX();

	void setAgentViewerX(NMAgentViewerX view);
}
