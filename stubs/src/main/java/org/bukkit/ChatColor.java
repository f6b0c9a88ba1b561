/*
 * Stand-in for the Bukkit API, not the real one: the chat colours the plug-in uses, as colour codes.
 */
package org.bukkit;

public enum ChatColor {
    RED('c'), GOLD('6'), GREEN('a');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
