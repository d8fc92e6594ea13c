/*
 * Declares what a component at a given row and column must offer to add, remove, clear and report
 * the agents it holds.
 */
package MIRITO.comp.util;

import MIRITO.comp.Agent;

import javax.script.ScriptException;

/**
 *
 * An AgentCarrier is a component that contains agents.
 *
 */

public interface AgentCarrier {

    public int getRow();
    public int getCol();
    public void addAgent(Agent agent);
    public void deleteAgent(Agent agent);
    public void clearAgents();
    /**
     * Returns an untyped Object and may throw ScriptException while building it.
     */
    public Object getMyAgents() throws ScriptException;
    public Object getMyAgentScopes() throws ScriptException;

}
