/*
 * Stand-in for the Bukkit API, not the real one: the base class of a plug-in, created by the
 * stand-in PluginManager, which hands the plug-in's plugin.yml to the constructor through DESCRIPTION.
 * Its data folder is plugins/<name> under the server's folder; its config is <data folder>/config.yml.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    public static final ThreadLocal<Map<String, Object>> DESCRIPTION = new ThreadLocal<>();

    private final Map<String, Object> description = DESCRIPTION.get();
    private final String name = (String) description.get("name");
    private final File dataFolder = new File("plugins", name);
    private final Logger logger = Logger.getAnonymousLogger();
    private volatile FileConfiguration config;
    private volatile boolean enabled;

    protected JavaPlugin() {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                getServer().print("[" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    /** The commands that this plug-in's plugin.yml lists. */
    public Set<String> getCommands() {
        Object commands = description.get("commands");
        return commands instanceof Map ? ((Map<String, ?>) commands).keySet() : Set.of();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Runs onEnable or onDisable when the state changes; called by the PluginManager. */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    /** Copies the config.yml of the plug-in's jar into the data folder, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException | NullPointerException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    public void reloadConfig() {
        config = FileConfiguration.load(new File(dataFolder, "config.yml"));
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }
}
