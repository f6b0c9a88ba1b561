/*
 * Stand-in for the Bukkit API, not the real one: a plug-in loaded by the server.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    File getDataFolder();

    Logger getLogger();

    String getName();
}
