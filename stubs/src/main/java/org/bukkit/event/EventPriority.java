// Stand-in for the Bukkit API: the order handlers run in, first to last.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, HIGH
}
