/*
 * Stand-in for the Bukkit API, not the real one: thrown by PluginManager.loadPlugin.
 */
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
