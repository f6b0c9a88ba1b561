package ga.pastes.ps;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.apache.commons.io.FileUtils.readFileToByteArray;
import static org.apache.commons.io.FileUtils.readFileToString;
import static org.apache.commons.io.FileUtils.writeStringToFile;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import worldedit.WorldEdit;

//Runs the built plug-in jar in the server stand-in, in the folder that the tests run in
class PasteSchematicIT
{
	/**
	 * Arbitrary bytes: the tests only check that they arrive unchanged, in a clipboard or in a
	 * saved file.
	 */
	static final byte[] SCHEMATIC = "a schematic of the test's own".getBytes(UTF_8);
	/**
	 * A key is a paste number, a dash and the Base64 of a name: 42 is the only number the HTTP
	 * server answers, and "house" is the name the plug-in reports and saves under.
	 */
	static final String KEY = "42-" + Base64.encodeBase64String("house".getBytes(UTF_8));
	/**
	 * Set once in serve, with the port the system picked.
	 */
	static String web;
	/**
	 * Relative to the working folder, so it sits inside plugins and is deleted with it by start.
	 */
	final File schematics = new File("plugins/WorldEdit/schematics");
	Server server;
	PasteSchematic plugin;
	
	//Serves SCHEMATIC as paste 42, under /files/ by its path and under /named/ with a Content-Disposition header
	@BeforeAll
	static void serve() throws Exception
	{
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/named/"))
			{
				// Added before sendResponseHeaders, since the headers are sent by that call.
				exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=castle.schematic");
			}
			// Any path under /files/ or /named/ gives the same bytes, so a test chooses the file
			// name through the path alone.
			if (path.equals("/paste/uploads/42") || path.startsWith("/files/") || path.startsWith("/named/"))
			{
				exchange.sendResponseHeaders(200, SCHEMATIC.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(SCHEMATIC);
				}
			}
			else
			{
				// A length of -1 sends no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		http.start();
		web = "http://127.0.0.1:" + http.getAddress().getPort();
		// Set before @BeforeEach starts the first server.
		System.setProperty("pastes.rootServer", web + "/paste");
	}
	
	@BeforeEach
	void start() throws Exception
	{
		start(true);
	}
	
	void start(boolean worldEdit) throws Exception
	{
		// Removes the last test's config.yml, updater.yml, error log and schematics, so each test
		// begins as a first start.
		FileUtils.deleteDirectory(new File("plugins"));
		// new File throws if the pluginJar system property is unset.
		FileUtils.copyFile(new File(System.getProperty("pluginJar")), new File("plugins/PasteSchematic.jar"));
		server = new Server(worldEdit);
		server.start();
		plugin = (PasteSchematic) server.getPluginManager().getPlugin("PasteSchematic");
	}
	
	@AfterEach
	void stop() throws Exception
	{
		server.stop();
	}
	
	//Types a line at the server and returns what it printed once the scheduled tasks are done
	String run(String line) throws Exception
	{
		// Cleared first, so the result holds only this command's lines.
		server.output.clear();
		server.command(line);
		// Downloads run as scheduled tasks and print after command returns; waiting makes their
		// messages part of the result.
		server.getScheduler().waitForTasks();
		return String.join("\n", server.output);
	}
	
	WorldEdit worldEdit()
	{
		return (WorldEdit) server.getPluginManager().getPlugin("WorldEdit");
	}
	
	@Test
	void enablesWithWorldEditAndDisablesWithout() throws Exception
	{
		// No run has cleared the output yet, so it still holds the lines printed while enabling.
		assertTrue(plugin.isEnabled() && String.join("\n", server.output).contains("Ready to paste!"));
		assertTrue(new File("plugins/PasteSchematic/config.yml").isFile());
		// Stopped before the replacement starts, because Bukkit.getServer holds only the newest
		// server; @AfterEach then stops the second one.
		server.stop();
		start(false);
		// plugin is now the instance from the server without WorldEdit.
		assertFalse(plugin.isEnabled());
	}
	
	@Test
	void pastesLoadsKeyIntoWorldEdit() throws Exception
	{
		// op gives the player every permission; without it the player has none.
		run("op");
		assertTrue(run("/pastes " + KEY).contains("Loaded house"));
		assertArrayEquals(SCHEMATIC, worldEdit().clipboards.get(server.player));
		// /pastes only fills the clipboard and saves nothing.
		assertFalse(new File(schematics, "house.schematic").exists());
	}
	
	@Test
	void pastesWithoutKeyShowsHowTo() throws Exception
	{
		run("op");
		assertTrue(run("/pastes").contains("HOW-TO"));
	}
	
	@Test
	void pasteFromUrlNamesFromContentDisposition() throws Exception
	{
		run("op");
		// Loaded as castle, from the Content-Disposition header, not as x from the path.
		assertTrue(run("/pastefromurl " + web + "/named/x").contains("Loaded castle"));
		assertArrayEquals(SCHEMATIC, worldEdit().clipboards.get(server.player));
	}
	
	@Test
	void downloadFromUrlNamesFromPath() throws Exception
	{
		run("downloadfromurl " + web + "/files/tower.schematic");
		assertArrayEquals(SCHEMATIC, readFileToByteArray(new File(schematics, "tower.schematic")));
	}
	
	@Test
	void downloadsKey() throws Exception
	{
		run("downloads " + KEY);
		assertArrayEquals(SCHEMATIC, readFileToByteArray(new File(schematics, "house.schematic")));
	}
	
	@Test
	void psreloadTurnsOffBothLists() throws Exception
	{
		File config = new File("plugins/PasteSchematic/config.yml");
		// Turns every "Enabled: false" in the default config into true, which must include both
		// list switches for the warning to appear.
		writeStringToFile(config, readFileToString(config, UTF_8).replace("Enabled: false", "Enabled: true"), UTF_8);
		assertTrue(run("psreload").contains("WARNING, both the URL blacklist and whitelist are enabled"));
		assertFalse(plugin.getConfig().getBoolean("URLS.Whitelist.Enabled") || plugin.getConfig().getBoolean("URLS.Blacklist.Enabled"));
		// psreload wrote both switches back to false in the file as well as in memory.
		assertFalse(readFileToString(config, UTF_8).contains("Enabled: true"));
	}
	
	@Test
	void pshelpListsCommands() throws Exception
	{
		assertTrue(run("pshelp").contains("PasteSchematic Additional Commands:"));
	}
	
	//Writes the update file that checkForUpdates reads (its URL ends in -->APPAPI) and runs the check
	String checkUpdate(String version, String incompatible, String updater) throws Exception
	{
		writeStringToFile(new File("plugins/PasteSchematic/updater.yml"), updater, UTF_8);
		FileUtils.writeLines(new File("update-->APPAPI"), Arrays.asList("Version:", version, "Jar:",
				new File("update.jar").toURI().toString(), "Message:", "Update found!", "Incompatible versions:", incompatible));
		server.output.clear();
		// The plug-in adds -->APPAPI to this file URL, so it reads the file written above.
		LibAutoUpdate.checkForUpdates(plugin, plugin.version, new File("update").toURI().toString(), "PasteSchematic");
		server.getScheduler().waitForTasks();
		return String.join("\n", server.output);
	}
	
	@Test
	void updateLoadsAndEnablesNewerJar() throws Exception
	{
		// A minimal jar whose plugin.yml names the same main class under another name, so the
		// loaded copy can be found as Updated.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream("update.jar")))
		{
			jar.putNextEntry(new ZipEntry("plugin.yml"));
			jar.write("name: Updated\nmain: ga.pastes.ps.PasteSchematic\n".getBytes(UTF_8));
		}
		// 1.4 counts as newer, since 1.3 gives no update below, and 1.0 does not list the running
		// version as incompatible.
		assertTrue(checkUpdate("1.4", "1.0", readFileToString(new File("plugins/PasteSchematic/updater.yml"), UTF_8)).contains("Update found!"));
		assertTrue(((JavaPlugin) server.getPluginManager().getPlugin("Updated")).isEnabled());
	}
	
	@Test
	void updateCheckSkipsWhenNoUpdateIncompatibleDisabledOrInvalid() throws Exception
	{
		String updater = readFileToString(new File("plugins/PasteSchematic/updater.yml"), UTF_8);
		// Same version as the running one: no update.
		assertTrue(checkUpdate("1.3", "1.0", updater).contains("No update found"));
		assertTrue(checkUpdate("1.3", "", updater).contains("No update found"));
		// The running 1.3 is in the incompatible list.
		assertTrue(checkUpdate("1.4", "1.0,1.3", updater).contains("cannot auto-update"));
		// With the updater disabled the check prints nothing about checking.
		assertFalse(checkUpdate("1.4", "1.0", updater.replace("enabled: true", "enabled: false")).contains("Checking for updates"));
		// Removing the DO NOT REMOVE marker makes updater.yml invalid.
		assertTrue(checkUpdate("1.4", "1.0", updater.replace("DO NOT REMOVE", "")).contains("The updator config file is not valid"));
		// None of the skipped updates left a jar: plugins holds only PasteSchematic.jar, as
		// update.jar is written to the working folder.
		assertEquals(1, new File("plugins").listFiles((folder, name) -> name.endsWith(".jar")).length);
	}
	
	@Test
	void logExceptionWritesStackTrace() throws Exception
	{
		plugin.logException(new IllegalStateException("broken on purpose"));
		String log = readFileToString(new File("plugins/PasteSchematic/ERROR_LOG.txt"), UTF_8);
		// The exception is created in this class, so its stack trace names a frame here.
		assertTrue(log.contains("IllegalStateException: broken on purpose") && log.contains("at ga.pastes.ps.PasteSchematicIT"));
	}
	
	@Test
	void refusesWithoutPermissionAndAtConsole() throws Exception
	{
		// The player is not op in this test, so it holds no permission.
		assertTrue(run("/pastes " + KEY).contains("You do not have permission to do this!"));
		// Without a leading slash the line goes to the console, which both player commands refuse.
		assertTrue(run("pastes " + KEY).contains("does not support the console"));
		assertTrue(run("pastefromurl " + web + "/named/x").contains("does not support the console"));
		assertNull(worldEdit().clipboards.get(server.player));
	}
	
	@Test
	void refusesBadKeysAndUrls() throws Exception
	{
		// No dash, a part that is not Base64, a paste number the server answers with 404, then a
		// string that is not a URL.
		assertTrue(run("downloads nodash").contains("Not a valid key!"));
		assertTrue(run("downloads 42-!!!!").contains("Unable to decode key!"));
		assertTrue(run("downloads 7-" + Base64.encodeBase64String("house".getBytes(UTF_8))).contains("Unable to fetch schematic"));
		assertTrue(run("downloadfromurl nothing").contains("Invalid URL"));
		assertFalse(schematics.exists() && schematics.list().length > 0);
	}
	
	@Test
	void blacklistAndWhitelistWithBypass() throws Exception
	{
		String download = "downloadfromurl " + web + "/files/tower.schematic";
		String namedAfterHost = "downloadfromurl " + web + "/files/example.org.schematic";
		plugin.getConfig().set("URLS.Blacklist.Enabled", true);
		plugin.getConfig().set("URLS.Blacklist.URL-Blacklist", List.of("example.org"));
		assertTrue(run(namedAfterHost).contains("Schematic downloaded!"));
		plugin.getConfig().set("URLS.Blacklist.URL-Blacklist", List.of("127.0.0.1"));
		assertTrue(run(download).contains("You are not allowed to download/paste schematics from this URL!"));
		// With Bypass set, the same console download succeeds despite the blacklist.
		plugin.getConfig().set("URLS.Blacklist.Bypass", true);
		assertTrue(run(download).contains("Schematic downloaded!"));
		plugin.getConfig().set("URLS.Blacklist.Enabled", false);
		plugin.getConfig().set("URLS.Whitelist.Enabled", true);
		plugin.getConfig().set("URLS.Whitelist.URL-Whitelist", List.of("example.org"));
		assertTrue(run(download).contains("You are not allowed to download/paste schematics from this URL!"));
		assertTrue(run(namedAfterHost).contains("You are not allowed to download/paste schematics from this URL!"));
		// web is the whole scheme, host and port, which lets the download through.
		plugin.getConfig().set("URLS.Whitelist.URL-Whitelist", List.of(web));
		assertTrue(run(download).contains("Schematic downloaded!"));
	}
	
	@Test
	void sizeAndCountLimitsWithBypass() throws Exception
	{
		String download = "downloadfromurl " + web + "/files/tower.schematic";
		// With a limit of 0, the 29-byte file is too big.
		plugin.getConfig().set("Limits.Max-File-Size", 0);
		assertTrue(run(download).contains("The schematic file is too big to paste!"));
		plugin.getConfig().set("Limits.Max-File-Size-Bypass", true);
		assertTrue(run(download).contains("Schematic downloaded!"));
		// tower.schematic, saved by the download just above, already makes one schematic, so a
		// limit of 1 is full.
		plugin.getConfig().set("Limits.Max-Schematic-Amount", 1);
		assertTrue(run(download).contains("The schematics folder is so full"));
		plugin.getConfig().set("Limits.Max-Schematic-Amount-Bypass", true);
		assertTrue(run(download).contains("Schematic downloaded!"));
	}
	
	@Test
	void renamesExistingNameAndRemovesSpecialCharacters() throws Exception
	{
		run("downloads " + KEY);
		// house.schematic exists from the first download, so the second one becomes house1.
		assertTrue(run("downloads " + KEY).contains("Renaming the new schematic to: house1"));
		assertTrue(new File(schematics, "house1.schematic").isFile());
		// The name "my house!" loses its space and exclamation mark and is saved as myhouse.
		assertTrue(run("downloads 42-" + Base64.encodeBase64String("my house!".getBytes(UTF_8))).contains("special characters"));
		assertTrue(new File(schematics, "myhouse.schematic").isFile());
	}
}
