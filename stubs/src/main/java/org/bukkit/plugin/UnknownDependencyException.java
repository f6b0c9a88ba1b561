/*
 * Stand-in for the Bukkit API, not the real one: thrown by PluginManager.loadPlugin.
 */
package org.bukkit.plugin;

public class UnknownDependencyException extends RuntimeException {
    public UnknownDependencyException(String message, Throwable cause) {
        super(message, cause);
    }
}
