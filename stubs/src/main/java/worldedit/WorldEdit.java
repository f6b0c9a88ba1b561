/*
 * Stand-in for the WorldEdit plug-in, not the real one. The stand-in server registers it as the
 * plug-in "WorldEdit"; it answers "/schematic load NAME" by reading
 * plugins/WorldEdit/schematics/NAME.schematic into the player's clipboard. Nothing more of WorldEdit.
 */
package worldedit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldEdit extends JavaPlugin {
    /** Each player's clipboard: the bytes of the schematic loaded last. */
    public final Map<CommandSender, byte[]> clipboards = new ConcurrentHashMap<>();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 2 || !args[0].equals("load")) {
            sender.sendMessage("Usage: //schematic load <name>");
            return true;
        }
        try {
            byte[] schematic = Files.readAllBytes(new File(getDataFolder(), "schematics/" + args[1] + ".schematic").toPath());
            clipboards.put(sender, schematic);
            sender.sendMessage("Loaded " + args[1] + " into your clipboard (" + schematic.length + " bytes).");
        } catch (IOException e) {
            sender.sendMessage("There is no schematic named " + args[1] + ".");
        }
        return true;
    }
}
