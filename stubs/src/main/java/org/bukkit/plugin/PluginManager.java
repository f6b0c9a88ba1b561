/*
 * Stand-in for the Bukkit API, not the real one: the stand-in server's plug-ins, by name.
 * A plug-in jar is read through its plugin.yml (name, main, optional depend and commands)
 * and its main class is loaded in a class loader of its own.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public synchronized List<JavaPlugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
        Map<String, Object> description;
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidDescriptionException(file + " has no plugin.yml", null);
            }
            description = new Yaml().load(jar.getInputStream(entry));
        } catch (IOException | YAMLException | ClassCastException e) {
            throw new InvalidDescriptionException("Cannot read the plugin.yml of " + file, e);
        }
        if (description == null || !(description.get("name") instanceof String) || !(description.get("main") instanceof String)) {
            throw new InvalidDescriptionException("The plugin.yml of " + file + " needs a name and a main class", null);
        }
        if (description.get("depend") instanceof List) {
            for (Object dependency : (List<?>) description.get("depend")) {
                if (getPlugin(String.valueOf(dependency)) == null) {
                    throw new UnknownDependencyException(description.get("name") + " needs " + dependency, null);
                }
            }
        }
        try {
            return register(description, new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader()));
        } catch (IOException e) {
            throw new InvalidPluginException("Cannot open " + file, e);
        }
    }

    /** Creates the main class of a plug-in described by its plugin.yml and adds it to the server. */
    public JavaPlugin register(Map<String, Object> description, ClassLoader loader) throws InvalidPluginException {
        JavaPlugin.DESCRIPTION.set(description);
        try {
            JavaPlugin plugin = Class.forName((String) description.get("main"), true, loader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            synchronized (this) {
                plugins.put(plugin.getName(), plugin);
            }
            return plugin;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new InvalidPluginException("Cannot create " + description.get("main"), e);
        } finally {
            JavaPlugin.DESCRIPTION.remove();
        }
    }

    /**
     * An exception thrown by onEnable reaches the caller here; Bukkit logs it instead.
     */
    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /**
     * Only clears the state and runs onDisable; Bukkit's disablePlugin also cancels the plug-in's
     * scheduled tasks and unregisters its listeners and services.
     */
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
