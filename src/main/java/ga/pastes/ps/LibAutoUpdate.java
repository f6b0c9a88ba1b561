/*
 * Reads updater.yml in the plugin's data folder to decide whether an update check runs and which
 * host suffix to send, first writing the bundled default copy if the file is absent. It then reads
 * a line-based reply from the update URL and compares the advertised version with the running one.
 * If the reply is newer and not marked incompatible, it schedules an asynchronous task that
 * downloads the new jar into the plugins folder and loads and enables it through the Bukkit plugin
 * manager.
 */
package ga.pastes.ps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomUtils;
import org.bukkit.Bukkit;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.UnknownDependencyException;

public class LibAutoUpdate {
    /**
     * Part of the marker line the config must contain, so a config written for another library
     * version is rejected.
     */
    static double libVersion = 1.0;
    public static String sep = System.getProperty("file.separator");

    public static void checkForUpdates(final Plugin plugin, double version, String updateFilePath, final String oldPluginName) {
        String updateArgs = "";
        boolean validConfig = false;
        File configFile = new File(plugin.getDataFolder().getAbsolutePath()+sep+"updater.yml");
        if(configFile.exists()) {
            if(configFile.isDirectory()) {
                plugin.getLogger().info("Looks like you have a folder in "+plugin.getName()+"'s folder named " +
                        "'updator.yml', please delete it, or the updator will not work!");
                return;
            } else {
                try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // With libVersion 1.0 and oldPluginName "Foo", a line must contain the
                        // marker text followed by "|1.0\Foo" (a single backslash); only such a
                        // line sets validConfig.
                        if (line.contains("#>>>DO NOT REMOVE THIS LINE<<<--|" + libVersion + "\\" + oldPluginName)) {
                            validConfig = true;
                        } else {
                            // Each line is split on ":", and the text after the first colon is
                            // compared with spaces removed. "enabled: false" ends the whole check
                            // at once, even if the marker line has not been read yet.
                            if(line.split(":")[0].equals("enabled")) {
                                if(line.split(":")[1].replace(" ","").equals("false")) {
                                    return;
                                }
                            } else if(line.split(":")[0].equals("host")) {
                                // Only "us" or "eu" sets a host suffix; any other value leaves it
                                // empty.
                                if(line.split(":")[1].replace(" ","").equals("us")) {
                                    updateArgs = "us";
                                } else if(line.split(":")[1].replace(" ","").equals("eu")) {
                                    updateArgs = "eu";
                                }
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(!validConfig) {
                plugin.getLogger().info("The updator config file is not valid, the updator will not run!");
                return;
            }
        } else {
            // The freshly extracted default is not validated on this run, so the check goes ahead
            // with no host suffix.
            try {
                extractFile("updater.yml", configFile.getAbsolutePath());
            } catch (IOException e) {
                plugin.getLogger().info("Unable to extract updator config! The updator will not run!");
                return;
            }
        }
        // With base "B" and host "eu" the URL becomes "B|eu-->APPAPI"; with no host it becomes
        // "B-->APPAPI".
        if(updateArgs != "") {
            updateArgs = "|"+updateArgs;
        }
        updateFilePath = updateFilePath+updateArgs+"-->APPAPI";
        plugin.getLogger().info("Checking for updates...");
        final boolean hasUpdate;
        String updateMessage;
        Scanner s = null;
        try {
            final URL url = new URL(updateFilePath);
            s = new Scanner(url.openStream());
        } catch (IOException e) {
            plugin.getLogger().info("Could not connect to the update server!");
            return;
        }
        // The reply holds four pairs of lines, each a description line followed by its value:
        // version, jar URL, update message, and comma-separated incompatible versions.
        s.nextLine();//description
		double newVersion = Double.parseDouble(s.nextLine());
        s.nextLine();//jar description
		final String newJarFile = s.nextLine();
        s.nextLine();//update notification description
		updateMessage = s.nextLine();
        s.nextLine();//incompatibleUpdates description
		String incompatibleUnSplit = s.nextLine();
        boolean isCompatible = true;
        String[] incompatibleSplit = null;
        // "1.0, 1.2" splits into "1.0" and " 1.2", which parseDouble accepts because it trims
        // whitespace. An empty line yields one empty entry, which the loop skips.
        if(incompatibleUnSplit.contains(",")) {
            incompatibleSplit = incompatibleUnSplit.split(",");
        } else {
            incompatibleSplit = new String[1];
            incompatibleSplit[0] = incompatibleUnSplit;
        }
        for(String incompatibleVersion : incompatibleSplit) {
            if(!incompatibleVersion.trim().isEmpty() && Double.parseDouble(incompatibleVersion) == version) {
                isCompatible = false;
                plugin.getLogger().info("An update was found but this version of the plugin cannot auto-update to the it!" +
                        " Please go download the new version manually!");
            }
        }
		// An update is applied only if it is both newer and compatible. An equal version logs that
		// nothing was found. An older reply logs nothing here, and an incompatible one was already
		// logged in the loop.
		if(newVersion > version && isCompatible) {
            plugin.getLogger().info(updateMessage);
			hasUpdate = true;
		} else if(newVersion == version) {
            plugin.getLogger().info("No update found, you are good to go!");
			hasUpdate = false;
		} else {
			hasUpdate = false;
		}
        s.close();
		if(hasUpdate) {
            // The download and load run off the main server thread, one tick after scheduling.
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, new Runnable() {
                @Override
                public void run() {
                    doUpdate(plugin, newJarFile, oldPluginName);
                }
            }, 1);
		}

    }

    /**
     * Copies a classpath resource to the path in 8 KB chunks, and does nothing if the target file
     * already exists.
     */
    private static void extractFile(String name, String path) throws IOException {
        ClassLoader cl = LibAutoUpdate.class.getClassLoader();
        File configFile = new File(path);
        if(configFile.exists()) {
            return;
        }
        FileOutputStream out = new FileOutputStream(configFile);
        InputStream in = cl.getResourceAsStream(name);
        int len = -1;
        byte[] buffer = new byte[8192];
        while ((len = in.read(buffer)) != -1){
            out.write(buffer, 0, len);
        }
        out.close();
        in.close();
    }

    public static void doUpdate(Plugin plugin, String newJarFile, String oldPluginName) {
        // Resolves the plugins folder relative to the server's working directory.
        String serverDir = new File(".").getAbsolutePath();
        // RandomUtils.nextInt excludes its upper bound, so the jar gets a five-digit name from
        // 10000 to 99998.
        String updatorJar = RandomUtils.nextInt(10000, 99999)+".jar";
        try {
            FileUtils.copyURLToFile(
                    new URL(newJarFile),
                    new File(serverDir+sep+"plugins"+sep+updatorJar));
        } catch (IOException e) {
            plugin.getLogger().info("Unable to copy the update plugin to the plugins folder!");
            return;
        }
        try {
            // The plugin must be loaded before it can be enabled. A failed load is logged, but the
            // downloaded jar stays in the plugins folder.
            Bukkit.getServer().getPluginManager().enablePlugin(
                    Bukkit.getServer().getPluginManager().loadPlugin(
                            new File(serverDir + sep + "plugins" + sep + updatorJar)));
        } catch (UnknownDependencyException | InvalidPluginException | InvalidDescriptionException e) {
            plugin.getLogger().info("Unable to load the updator plugin! Maybe it got corrupted? Check your internet!");
        }
    }
}
