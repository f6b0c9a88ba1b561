/*
 * Stand-in for the Bukkit API, not the real one: marks a class that listens to server events.
 */
package org.bukkit.event;

public interface Listener {
}
