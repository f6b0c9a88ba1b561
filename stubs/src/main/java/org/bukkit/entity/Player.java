/*
 * Stand-in for the Bukkit API, not the real one: a player on the server.
 */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    /** Runs a command line (without its leading slash) as this player. */
    boolean performCommand(String line);
}
