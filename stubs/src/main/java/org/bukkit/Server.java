/*
 * Stand-in for a Bukkit server, not the real one. Started in a server folder, it loads every
 * plugins/*.jar, enables them, then reads commands from standard input: a line that begins with "/"
 * is typed in chat by the one player, any other at the console. The console has every permission,
 * the player every permission while op and none without; the console lines "op" and "deop" switch it.
 * A player's command may not run on an asynchronous task's thread, as on a real server.
 * "stop", or the end of input, waits for the scheduled tasks, disables the plug-ins and exits.
 * The WorldEdit stand-in is registered as the plug-in "WorldEdit", unless started with --no-worldedit.
 *
 *     java [-Dpastes.rootServer=URL] -jar bukkit-stand-in-1.0.jar [--no-worldedit]
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.UnknownDependencyException;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import worldedit.WorldEdit;

public class Server {
    /** Every line printed, in order. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    public final Console console = new Console();
    public final OnlinePlayer player = new OnlinePlayer();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public Server(boolean worldEdit) throws InvalidPluginException {
        Bukkit.setServer(this);
        if (worldEdit) {
            pluginManager.register(Map.of("name", "WorldEdit", "main", WorldEdit.class.getName(),
                    "commands", Map.of("/schematic", Map.of())), getClass().getClassLoader());
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(!Arrays.asList(args).contains("--no-worldedit"));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            server.command(line);
        }
        server.stop();
    }

    /** Loads plugins/*.jar and enables every plug-in. */
    public void start() {
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        jars = jars == null ? new File[0] : jars;
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                pluginManager.loadPlugin(jar);
            } catch (InvalidPluginException | InvalidDescriptionException | UnknownDependencyException e) {
                print("Could not load " + jar + ": " + e.getMessage());
            }
        }
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            pluginManager.enablePlugin(plugin);
        }
        print("Done! Type /<command> as the player, <command>, op, deop or stop at the console.");
    }

    /** Waits for the scheduled tasks, then disables every plug-in. */
    public void stop() throws Exception {
        scheduler.waitForTasks();
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
        scheduler.shutdown();
    }

    /** A line typed at the server: in chat by the player when it begins with "/", else at the console. */
    public void command(String line) {
        if (line.startsWith("/")) {
            dispatch(player, line.substring(1));
        } else if (line.equals("op") || line.equals("deop")) {
            player.op = line.equals("op");
            print("Player is " + (player.op ? "now" : "no longer") + " op");
        } else {
            dispatch(console, line);
        }
    }

    /** Hands a command line to the enabled plug-in whose plugin.yml lists the command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        String name = words[0].toLowerCase();
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            if (plugin.isEnabled() && plugin.getCommands().contains(name)) {
                plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
                return true;
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
        return false;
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

    public class Console implements CommandSender {
        @Override
        public void sendMessage(String message) {
            print("[to " + this + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String toString() {
            return "CONSOLE";
        }
    }

    public class OnlinePlayer extends Console implements Player {
        public volatile boolean op;

        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public boolean performCommand(String line) {
            if (scheduler.isAsyncTaskThread()) {
                throw new IllegalStateException("A command may not run on an asynchronous task's thread: " + line);
            }
            return dispatch(this, line);
        }

        @Override
        public String toString() {
            return "Player";
        }
    }
}
