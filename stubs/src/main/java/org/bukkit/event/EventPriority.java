/* Stand-in for the Paper server API: handler order, lowest first, monitor last. */
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
