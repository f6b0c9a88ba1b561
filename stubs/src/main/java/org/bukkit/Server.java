/*
 * Stand-in for a Bukkit server, not the real one: it holds the plug-ins and the scheduler,
 * and prints what the plug-ins log and send.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    /** Every line printed, in order. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public Server() {
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }
}
