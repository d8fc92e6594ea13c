/*
 * netagentviewer: the browser runtime does not run agents, cells or networks, so this display shows the
 * last values of its pins as text.
 */
NovaDisplays["netagentviewer"] = NovaDisplays.values;
