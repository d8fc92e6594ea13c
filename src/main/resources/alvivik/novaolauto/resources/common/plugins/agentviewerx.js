/*
 * agentviewerx: the browser runtime does not run agents, cells or networks, so this display shows the
 * last values of its pins as text.
 */
NovaDisplays["agentviewerx"] = NovaDisplays.values;
