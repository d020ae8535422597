// Stand-in for Paper's API.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, MONITOR
}
