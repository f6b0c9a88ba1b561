/*
 * Stand-in for the Bukkit API, not the real one: thrown by PluginManager.loadPlugin.
 */
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
