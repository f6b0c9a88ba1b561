/*
 * Bukkit plugin that needs WorldEdit and fetches schematic files from a key on the schematic
 * server or from a URL into WorldEdit's schematics folder, and can then load them for the player.
 * onCommand checks permissions and argument counts, then calls doPaste, which runs actuallyDoPaste
 * on an async task. That method works out a file name, downloads into a tmp folder under the data
 * folder, applies the size and count limits from the config, copies the file into place and, in
 * paste modes, loads it on the main thread and deletes the copy. doReloadConfig keeps the URL
 * whitelist and blacklist from both being enabled, writing the change back through saveConfigLine.
 */
package ga.pastes.ps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PasteSchematic extends JavaPlugin implements Listener {
	public String prefix = "[PasteSchematic]";
	/**
	 * Read from a JVM system property with a default. For key pastes, the download URL is this
	 * value plus "/uploads/" plus the key's id.
	 */
	public String rootServer = System.getProperty("pastes.rootServer", "http://203.0.113.10/pasteSchematic");
	/**
	 * Plugin data folder path. config.yml, config.txt, the tmp download folder and ERROR_LOG.txt
	 * all live here.
	 */
	public String rootDir = this.getDataFolder().toString();
	public String sep = System.getProperty("file.separator");
	/**
	 * Sent to the update check and shown in the /pastes how-to.
	 */
	public double version = 1.3;
	
	@Override
	public void onEnable() {
		getLogger().info("Checking if WorldEdit is installed...");
		try {
			// A missing WorldEdit plugin disables this plugin. The config is only created and
			// checked when WorldEdit is present.
			if (getServer().getPluginManager().getPlugin("WorldEdit") != null) {
				getLogger().info("WorldEdit has been detected, hooked!");
				// Writes the bundled config if none exists, so doReloadConfig has a file to read
				// and saveConfigLine has a file to rewrite.
				saveDefaultConfig();
				doReloadConfig(null);
				getLogger().info("PasteSchematic by: jdoe has been enabled!");
				getLogger().info("Ready to paste!");
			} else {
				getLogger().info("WorldEdit is not installed, PasteSchematic requires WorldEdit to be installed so this plugin will be disabled!");
				Bukkit.getServer().getPluginManager().disablePlugin(Bukkit.getServer().getPluginManager().getPlugin("PasteSchematic"));
			}
		} catch (NullPointerException e) {
			getLogger().info("WorldEdit is not installed, PasteSchematic requires WorldEdit to be installed so this plugin will be disabled!");
			Bukkit.getServer().getPluginManager().disablePlugin(Bukkit.getServer().getPluginManager().getPlugin("PasteSchematic"));
		}
		// Runs after the WorldEdit check, whichever branch was taken.
		LibAutoUpdate.checkForUpdates(this, version, "http://updates.example/pasteSchematic/update.txt", "PasteSchematic");
	}

	@Override
	public void onDisable() {
		getLogger().info("PasteSchematic disabled!");
	}
	
	//Save the config
	public void saveConfigLine(String path, Object oldObj)
	{
		// Last segment of the dotted path. "URLS.Whitelist.Enabled" gives "Enabled".
		String nodeName = path.split("\\.")[path.split("\\.").length - 1];
		
	    // Indent by two spaces per nesting level
	    String expectedLine = "";
	 	// One indent step per level below the top, so a path with three segments gets four spaces,
	 	// matching YAML nesting.
	 	for (int i = 1; i != path.split("\\.").length; i++)
	 	{
	     expectedLine = expectedLine + "  ";
	 	}
	 	
	    // For "URLS.Whitelist.Enabled" with old value true, this is "    Enabled: true". The
	    // replacement line built next would be "    Enabled: false".
	    String oldLine = expectedLine + nodeName + ": " + oldObj.toString(); // The line as it reads with the old value
	    //The line to write in its place, with the current value
	 	expectedLine = expectedLine + nodeName + ": " + getConfig().get(path);
 	
	    // The file is rewritten line by line into config.txt, which then replaces config.yml.
	    // Comments and layout in the YAML are kept because only matching lines change.
	    File configFile = new File(rootDir + sep + "config.yml");
	    File newFile = new File(rootDir + sep + "config.txt");
	    newFile.delete(); //Delete config.txt (just in case)
	    
	    PrintWriter out = null;
	    try {
	        out = new PrintWriter(rootDir + sep + "config.txt");
	    } catch (FileNotFoundException e1) {
	        e1.printStackTrace();
	        
	        System.out.println(prefix + " " + ChatColor.RED + "Unable to save the config file! Check that you have permissions to the directory!");
	        return;
	    }
	    BufferedReader br = null;
	    try {
	        // With no config.yml, the default is written and the whole method runs again on the
	        // new file. The writer opened here on config.txt is then closed.
	        br = new BufferedReader(new FileReader(configFile));
	    } catch (FileNotFoundException e) {
	        saveDefaultConfig();
	        saveConfigLine(path,oldObj);
	        out.close();
	        return;
	    }
	    String line = "";
	    try {
	        while ((line = br.readLine()) != null) {
	 			// Matching uses contains, so every line holding the old text is replaced, not only
	 			// the one under path. Two keys named Enabled with the same value at the same depth
	 			// both change.
	 			if (!line.contains(oldLine))
	 			{
		             out.println(line);
	 			}
	 			else
	 			{
	 				//Replace the old line with the one holding the new value
	 				out.println(expectedLine);
	 			}
	        }
	        br.close();
	        out.close();
	    } catch (IOException e) {
	        
	        System.out.println(prefix + " " + ChatColor.RED + "Unable to save the config file! Check that you have permissions to the directory!");
	        return;
	    }
	    // The old config has to go first, because FileUtils.moveFile throws when the destination
	    // already exists.
	    configFile.delete();
	    
	    //We're done with the writing, now lets just move the files around a bit
	 	try {
			FileUtils.moveFile(new File(rootDir + sep + "config.txt"), new File(rootDir + sep + "config.yml"));
		} catch (IOException e) {
			
			System.out.println(prefix + " " + ChatColor.RED + "Unable to save the config file! Check that you have permissions to the directory!");
		}
	}
	
	//Load the config
	public void doReloadConfig(CommandSender sender) {
		// Re-reads config.yml, then enforces that the whitelist and blacklist are not both on.
		reloadConfig();
		//Check for settings that clash and do things that ought to be done
		if (getConfig().getBoolean("URLS.Whitelist.Enabled") && getConfig().getBoolean("URLS.Blacklist.Enabled"))
		{
			// sender is null when called from onEnable, so the warning goes to the log instead of
			// a chat message.
			if (sender != null)
			{
				sender.sendMessage(prefix + ChatColor.RED + " WARNING, both the URL blacklist and whitelist are enabled, this is not allowed. Setting both to disabled!");
			}
			else
			{
				getLogger().info("WARNING, both the URL blacklist and whitelist are enabled, this is not allowed. Setting both to disabled!");
			}
			getConfig().set("URLS.Whitelist.Enabled", false);
			getConfig().set("URLS.Blacklist.Enabled", false);
			// true is passed as the old value because both keys were true to reach this branch.
			// That lets saveConfigLine find the lines that still read true.
			saveConfigLine("URLS.Whitelist.Enabled",true);
			saveConfigLine("URLS.Blacklist.Enabled",true);
		}
	}
	
	//Paste
	public void doPaste(final String key, final CommandSender player, final String commandName)
	{
		// Runs one tick later on an async thread, so the network and file work stays off the
		// server thread.
		Bukkit.getScheduler().runTaskLaterAsynchronously(this, new Runnable() 
		{
			@Override
			public void run()
			{
				actuallyDoPaste(key, player, commandName);
			}
		}, 1L);
	}
	
	/**
	 * synchronized, so only one paste runs at a time on this plugin. Each run cleans and then
	 * fills the same tmp folder, so overlapping runs would remove each other's downloads.
	 */
	public synchronized void actuallyDoPaste(String key, CommandSender player, String commandName)
	{
		boolean isDownloadOnly = false;
		boolean isDownloadFromURL = false;
		boolean loadSchematic = true;
		// These are reference comparisons. They match because onCommand passes these same string
		// literals, and Java interns literals. The empty string from /pastes matches none of them,
		// which means key mode, load, and delete afterwards.
		if (commandName == "downloads")
		{
			isDownloadOnly = true;
			loadSchematic = false;
		}
		else if (commandName == "downloadfromurl")
		{
			isDownloadOnly = true;
			isDownloadFromURL = true;
			loadSchematic = false;
		}
		else if (commandName == "pastefromurl")
		{
			isDownloadFromURL = true;
		}
		
		
		//Get schematic
		String schemName = "";
		String [] keyParts = new String [1];
		if (!isDownloadFromURL)
		{
			// A key such as "42-<Base64 of name>" splits into the id "42", used in the download
			// URL, and the encoded name. Any other number of dashes is rejected.
			if (key.split("-").length == 2) //A valid key has two parts: an id and the Base64 encoded name
			{
				keyParts = key.split("-");
				schemName = new String(Base64.decodeBase64(keyParts[1]));
				if (schemName.isEmpty())
				{
					player.sendMessage(prefix + " " + ChatColor.RED + "Unable to decode key!");
					return;
				}
			}
			else
			{
				player.sendMessage(prefix + " " + ChatColor.RED + "Not a valid key!");
				return;
			}
		}
		else
		{
			//If the blacklist is enabled then the whitelist is not checked
			if (getConfig().getBoolean("URLS.Blacklist.Enabled"))
			{
				List<String> blacklist = getConfig().getStringList("URLS.Blacklist.URL-Blacklist"); // The URLs in the blacklist
				for (String blacklistedURL : blacklist) // For each URL in the blacklist, check if that URL is in it
				{
					if (isListedURL(key, blacklistedURL))
					{
						// Passing a listed URL needs both the bypass permission and Bypass set to
						// true in the config. Either one missing rejects the command.
						if (!player.hasPermission("pastes.blacklist.bypass") || !getConfig().getBoolean("URLS.Blacklist.Bypass")) // Blacklisted and not allowed to bypass, so cancel
						{
							player.sendMessage(prefix + " " + ChatColor.RED + "You are not allowed to download/paste schematics from this URL!");
							return;
						}
						//If it gets here it is blacklisted but they have the bypass permissions so no cancel
					}
				}
			}	
			else if (getConfig().getBoolean("URLS.Whitelist.Enabled"))
			{
				boolean isWhitelisted = false;
				List<String> whitelist = getConfig().getStringList("URLS.Whitelist.URL-Whitelist");
				for (String whitelistedURL : whitelist)
				{
					if (isListedURL(key, whitelistedURL))
					{
						isWhitelisted = true;
					}
				}
				// The same two-part bypass rule as the blacklist. Without it, a URL that matches
				// no whitelist entry is refused.
				if (!isWhitelisted && (!player.hasPermission("pastes.whitelist.bypass") || !getConfig().getBoolean("URLS.Whitelist.Bypass")))
				{
					player.sendMessage(prefix + " " + ChatColor.RED + "You are not allowed to download/paste schematics from this URL!");
					return;
				}
			}
			HttpURLConnection conn = null;
			URL url = null;
			try
			{
				url = new URL(key);
			} 
			catch (MalformedURLException e1)
			{
				player.sendMessage(prefix + " " + ChatColor.GOLD + "Invalid URL, check that you typed it in correctly!");
				return;
			}
			try
			{
				// openConnection does not send anything yet. The request is made when the header
				// is read below, so network failures at that point are not caught here.
				conn = (HttpURLConnection) url.openConnection();
			} catch (IOException | ClassCastException e)
			{
				player.sendMessage(prefix + " " + ChatColor.RED + "Unable to fetch schematic, the server is not connected to the internet or the website is down!");
				return;
			}
			
			// Only the header is used to pick a name. The file itself is downloaded again later by
			// copyURLToFile.
			String raw = conn.getHeaderField("Content-Disposition"); // raw = attachment; filename=abc.jpg
			conn.disconnect();
			if(raw == null || raw.indexOf("=") == -1)
			{
				try
				{
					String urlParts[] = key.split("/");
					String filename = urlParts[urlParts.length - 1];
					String nameParts[] = filename.split("\\.");
					schemName = nameParts[0];
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					// A segment made only of dots splits into an empty array, so reading index 0
					// throws. The name then falls back to "schematic" below.
					schemName = "";
				}
			}
			else
			{
				// "attachment; filename=abc.schematic" gives "abc.schematic", and the split below
				// gives "abc". Quotes around the value are not removed here; the character filter
				// strips them later.
				String fileName = raw.split("=")[1]; //getting value after '='
				try
				{
					String nameParts[] = fileName.split("\\.");
					schemName = nameParts[0];
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					//Automatic schematic name did not detect anything
					schemName = "";
				}
			}
		}
		if (schemName.isEmpty())
		{
			player.sendMessage(prefix + " " + ChatColor.GOLD + "Unable to get the name of the schematic, renaming it to 'schematic'");
			schemName = "schematic";
		}
		//Fix schematic name:
		String schemNameOld = schemName;
		// Keeps only letters, digits and + = . - _. "my house!" becomes "myhouse". Slashes are
		// removed too, so the name is always a single file name inside the target folder.
		schemName = schemName.replaceAll("[^A-Za-z0-9+=.\\-_]", "");
		if (schemNameOld.length() != schemName.length())
		{
			player.sendMessage(prefix + " " + ChatColor.GOLD + "The name of your schematic contained special characters, they were removed to prevent problems (you shouldn't worry too much about this).");
		}
		//Get schematic URL
		String schemURL = "";
		if (!isDownloadFromURL)
		{
			schemURL = rootServer + "/uploads/" + keyParts[0];
		}
		else
		{
			schemURL = key;
		}
		
		// The working directory is taken as the server root. The WorldEdit schematics folder is
		// expected under its plugins folder.
		String serverDir = new File(".").getAbsolutePath();
			
		//Download the schematic into a temp folder first, then copy it to the schematics folder
		try
		{
			//Create and clear the temp folder
			(new File(rootDir + sep + "tmp" + sep)).mkdirs();
			// cleanDirectory throws if the folder is missing, which is why mkdirs runs first. This
			// removes whatever an earlier run left behind, including files from rejected
			// downloads.
			FileUtils.cleanDirectory(new File(rootDir + sep + "tmp" + sep));
			FileUtils.copyURLToFile(
				    new URL(schemURL), 
				    new File(rootDir + sep + "tmp" + sep + schemName + ".schematic"));
		}
		catch (IOException e)
		{
			player.sendMessage(prefix + " " + ChatColor.RED + "Unable to fetch schematic, the server is not connected to the internet or the schematic server is down!");
			return;
		}
		long fileSizeInBytes = new File(rootDir + sep + "tmp" + sep + schemName + ".schematic").length();
		// Integer division rounds down at each step. 3,500,000 bytes gives 3417 KB, then 3 MB, so
		// a file just under a whole MB counts as the lower value.
		long fileSizeInKB = fileSizeInBytes / 1024;
		long fileSizeInMB = fileSizeInKB / 1024;
		
		// As with the URL lists, an oversized file passes only when the sender has the permission
		// and Max-File-Size-Bypass is true. The downloaded file stays in tmp until the next run.
		if (fileSizeInMB >= getConfig().getInt("Limits.Max-File-Size") && !player.hasPermission("pastes.limits.maxsizebypass"))
		{
			player.sendMessage(prefix + " " + ChatColor.RED + "The schematic file is too big to paste!");
			return;
		}
		else if (fileSizeInMB >= getConfig().getInt("Limits.Max-File-Size") && !getConfig().getBoolean("Limits.Max-File-Size-Bypass"))
		{
			player.sendMessage(prefix + " " + ChatColor.RED + "The schematic file is too big to paste!");
			return;
		}
		
		(new File(serverDir + sep + "plugins" + sep + "WorldEdit" + sep + "schematics")).mkdirs(); //Just in case the schematics folder is not there (maybe the user is not using a WorldEdit fork that does this automagically)
		// Counts every entry in the folder, subfolders included. It uses the same rule that both
		// the permission and the config bypass are needed.
		if (new File(serverDir + sep + "plugins" + sep + "WorldEdit" + sep + "schematics/").listFiles().length >= getConfig().getInt("Limits.Max-Schematic-Amount") && !player.hasPermission("pastes.limits.maxschematicbypass"))
		{
			player.sendMessage(prefix + " " + ChatColor.RED + "The schematics folder is so full, the admin has stopped you from downloading any more schematics!");
			return;
		}
		else if (new File(serverDir + sep + "plugins" + sep + "WorldEdit" + sep + "schematics/").listFiles().length >= getConfig().getInt("Limits.Max-Schematic-Amount") && !getConfig().getBoolean("Limits.Max-Schematic-Amount-Bypass"))
		{
			player.sendMessage(prefix + " " + ChatColor.RED + "The schematics folder is so full, the admin has stopped you from downloading any more schematics!");
			return;
		}
		
		File endSchem = new File(serverDir + sep + "plugins" + sep + "WorldEdit" + sep + "schematics" + sep + schemName + ".schematic");
		String oldSchemName = schemName;
		int newSchemID = 0;
		// Appends a growing number until the name is free: "house" becomes "house1", then
		// "house2". The player is told about each name tried.
		while(endSchem.exists())
		{
			newSchemID++;
			schemName = oldSchemName + newSchemID;
			endSchem = new File(serverDir + sep + "plugins" + sep + "WorldEdit" + sep + "schematics" + sep + schemName + ".schematic");
			player.sendMessage(prefix + " " + ChatColor.GOLD + "The schematic file you want to paste already exists WorldEdit's schematics folder. Renaming the new schematic to: " + schemName);
		}
		
		// The tmp file still has the name from before the renaming loop, hence oldSchemName as the
		// source.
		try
		{
			//Copy file from the tmp folder
			FileUtils.copyFile(new File(rootDir + sep + "tmp" + sep + oldSchemName + ".schematic"), endSchem);
		} catch (IOException e) {
			player.sendMessage(prefix + " " + ChatColor.RED + "Unable to copy schematic to WorldEdit's schematics folder! Maybe the schematic already exists?");
			return;
		}
		//Clean up
		deleteFolder(new File(rootDir + sep + "tmp"));
		
		// Only /pastes and /pastefromurl load the schematic. Both refuse non-player senders in
		// onCommand, so the cast to Player below always applies.
		if (loadSchematic)
		{
			// A copy is needed because the anonymous Callable can capture only effectively final
			// locals.
			final String loadName = schemName;
			try
			{
				//Commands run on the server's thread only, so the load is handed to it and waited for
				Bukkit.getScheduler().callSyncMethod(this, new Callable<Boolean>()
				{
					@Override
					public Boolean call()
					{
						// The command text starts with a slash, so the player runs WorldEdit's
						// double-slash schematic load.
						return ((Player) player).performCommand("/schematic load " + loadName);
					}
				}).get();
			}
			catch (InterruptedException | ExecutionException e)
			{
				// Interruption or a failure in the load is written to ERROR_LOG.txt, and the run
				// carries on.
				logException(e);
			}
		}
		
		if (isDownloadOnly)
		{
			player.sendMessage(prefix + " " + ChatColor.GREEN + "Schematic downloaded!");
		}
		else
		{
			// Paste modes keep the schematic only as WorldEdit's loaded clipboard, so the copy is
			// removed. This uses the possibly renamed schemName, the file actually written.
			new File(serverDir + sep + "plugins" + sep + "WorldEdit" + sep + "schematics" + sep + schemName + ".schematic").delete(); //Delete the copied schematic once it has been loaded
		}
	}
	
	/**
	 * Depth-first: files and subfolders are removed before the folder itself, because a non-empty
	 * directory cannot be deleted.
	 */
	public void deleteFolder(File folder) {
	    File[] files = folder.listFiles();
	    if(files!=null) { //null if it is not a directory or cannot be read
	        for(File f: files) {
	            if(f.isDirectory()) {
	                deleteFolder(f);
	            } else {
	                f.delete();
	            }
	        }
	    }
	    folder.delete();
	}
	
	//A URL is listed when it is on the entry's host, or under it, and on the port and path that the entry gives
	public boolean isListedURL(String url, String entry)
	{
		try
		{
			URL checked = new URL(url);
			URL listed = new URL(entry.contains("://") ? entry : "http://" + entry);
			String host = checked.getHost().toLowerCase();
			String listedHost = listed.getHost().toLowerCase();
			return (host.equals(listedHost) || host.endsWith("." + listedHost))
					&& (listed.getPort() == -1 || listed.getPort() == checked.getPort())
					&& checked.getFile().startsWith(listed.getFile());
		}
		catch (MalformedURLException e)
		{
			// A URL that does not parse counts as not listed, so it is not blocked by the
			// blacklist and not allowed by the whitelist.
			return false;
		}
	}
	
	public void logException(Throwable e)
	{
		PrintWriter out = null;
		try {
			// PrintWriter truncates the file, so only the latest exception is kept.
			out = new PrintWriter(rootDir + sep + "ERROR_LOG.txt");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			getLogger().info("Now this is bad, an exception occured when handling an exception! REPORT THIS TO JDOE IMMEDIATLY! Exception ID: (" + "EX002" + ")");
			return;
		}
		out.println(ExceptionUtils.getStackTrace(e));
		out.close();
		getLogger().info("PasteSchematic has met an exception, the log file has been stored under: " + rootDir + sep + "ERROR_LOG.txt");
		getLogger().info("Please report this to the author (jdoe)!");
	}
	
	/**
	 * Each branch checks its permission first. Commands that only download also accept the
	 * console, while /pastes and /pastefromurl need a player because they load the schematic.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (cmd.getName().equalsIgnoreCase("psreload"))
		{
			if (!sender.hasPermission("pastes.psreload"))
			{
				sender.sendMessage(prefix + " " + ChatColor.RED + "You do not have permission to do this!");
				return true;
			}
			doReloadConfig(sender);
			sender.sendMessage(prefix + " " + ChatColor.GREEN + "Config reloaded!");
		}
		else if (cmd.getName().equalsIgnoreCase("pshelp"))
		{
			if (!sender.hasPermission("pastes.pshelp"))
			{
				sender.sendMessage(prefix + " " + ChatColor.RED + "You do not have permission to do this!");
				return true;
			}
			sender.sendMessage("PasteSchematic Additional Commands:");
			sender.sendMessage("    pastefromurl [URL]: Loads a schematic from a given URL");
			sender.sendMessage("    downloadfromurl [URL]: Pastes a schematic from a URL into WorldEdit's schematics folder");
			sender.sendMessage("    downloads [key]: Pastes a schematic from a key) into WorldEdit's schematics folder");
			sender.sendMessage("    psreload: Reloads the config");
			sender.sendMessage("    pshelp: Shows this command list");
		}
		else if (cmd.getName().equalsIgnoreCase("pastefromurl"))
		{
			if (!sender.hasPermission("pastes.pastefromurl"))
			{
				sender.sendMessage(prefix + " " + ChatColor.RED + "You do not have permission to do this!");
				return true;
			}
			if (!(sender instanceof Player))
			{
				sender.sendMessage("This PasteSchematic command does not support the console.");
				sender.sendMessage("The following commands do:");
				sender.sendMessage("    downloadfromurl [URL]: Pastes a schematic from a URL into WorldEdit's schematics folder");
				sender.sendMessage("    downloads [key]: Pastes a schematic from a key) into WorldEdit's schematics folder");
				sender.sendMessage("    psreload: Reloads the config");
				sender.sendMessage("    pshelp: Shows the command list");
				return true;
			}
			else
			{
				if (args.length == 0) {
					sender.sendMessage("Incorrect usage!");
					sender.sendMessage("/pastefromurl [URL]: Load a schematic into WorldEdit from URL.");
					sender.sendMessage("Usage: /pastefromurl [URL]");
				} else if (args.length == 1) {
					doPaste(args[0], sender, "pastefromurl");
				} else {
					sender.sendMessage(prefix + " " + ChatColor.RED + "Too many arguments!");
				}
			}
		}
		else if (cmd.getName().equalsIgnoreCase("downloadfromurl"))
		{
			if (!sender.hasPermission("pastes.downloadfromurl"))
			{
				sender.sendMessage(prefix + " " + ChatColor.RED + "You do not have permission to do this!");
				return true;
			}
			if (args.length == 0) {
				sender.sendMessage("Incorrect usage!");
				sender.sendMessage("/downloadfromurl [URL]: Paste a schematic into WorldEdit's schematics folder from a URL.");
				sender.sendMessage("Usage: /downloadfromurl [URL]");
			} else if (args.length == 1) {
				doPaste(args[0], sender, "downloadfromurl");
			} else {
				sender.sendMessage(prefix + " " + ChatColor.RED + "Too many arguments!");
			}
		}
		else if (cmd.getName().equalsIgnoreCase("downloads"))
		{
			if (!sender.hasPermission("pastes.downloads"))
			{
				sender.sendMessage(prefix + " " + ChatColor.RED + "You do not have permission to do this!");
				return true;
			}
			if (args.length == 0) {
				sender.sendMessage("Incorrect usage!");
				sender.sendMessage("/downloads [key]: Paste a schematic into WorldEdit's schematics folder from a key.");
				sender.sendMessage("Usage: /downloads [key]");
			} else if (args.length == 1) {
				doPaste(args[0], sender, "downloads");
			} else {
				sender.sendMessage(prefix + " " + ChatColor.RED + "Too many arguments!");
			}
		}
		else if (cmd.getName().equalsIgnoreCase("pastes"))
		{
			if (!sender.hasPermission("pastes.pastes"))
			{
				sender.sendMessage(prefix + " " + ChatColor.RED + "You do not have permission to do this!");
				return true;
			}
			if (!(sender instanceof Player))
			{
				sender.sendMessage("This PasteSchematic command does not support the console.");
				sender.sendMessage("The following commands do:");
				sender.sendMessage("    downloadfromurl [URL]: Pastes a schematic from a URL into WorldEdit's schematics folder");
				sender.sendMessage("    downloads [key]: Pastes a schematic from a key) into WorldEdit's schematics folder");
				sender.sendMessage("    psreload: Reloads the config");
				sender.sendMessage("    pshelp: Shows the command list");
				return true;
			}
			else
			{
				Player player = (Player) sender;
				if (args.length == 0) {
					player.sendMessage("");
					player.sendMessage("");
					player.sendMessage("");
					player.sendMessage("+===========[PasteSchematic]===========+");
					player.sendMessage("+ Import schematics without having to        +");
					player.sendMessage("+ copy them manually!                            +");
					player.sendMessage("+------------------------------------+");
					player.sendMessage("+                      HOW-TO:                      +");
					player.sendMessage("+ 1. Upload any schematic at:                   +");
					player.sendMessage("+    http://pastes.example                         +");
					player.sendMessage("+ 2. Copy the key given to you.                 +");
					player.sendMessage("+ 3. In Minecraft, enter:                          +");
					player.sendMessage("+    /pastes [key]                                 +");
					player.sendMessage("+ 4. Use WorldEdit to paste the                 +");
					player.sendMessage("+    schematic anywhere you want!             +");
					player.sendMessage("+----------[Additional Commands]--------+");
					player.sendMessage("+ Additional commands can be viewed          +");
					player.sendMessage("+ using: /pshelp                                    +");
					player.sendMessage("+------------------------------------+");
					player.sendMessage("+ PasteSchematic version: " + version + "                   +");
					player.sendMessage("+ By: jdoe                                           +");
					player.sendMessage("+====================================+");
				} else if (args.length == 1) {
					// An empty command name selects key mode with loading in actuallyDoPaste.
					doPaste(args[0], player, "");
				} else {
					player.sendMessage(prefix + " " + ChatColor.RED + "Too many arguments!");
				}
			}
			return true;
		}
		// Reached for unknown commands and for every branch other than pastes after its work is
		// done. Bukkit treats false as a usage error and shows the command's usage text.
		return false;
	}
}
