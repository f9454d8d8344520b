// Stand-in for the Bukkit API (no registry here serves it): only the members the plug-in and the
// stand-in server call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

    private Server server;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    /** Called by the server before onEnable, with what the plug-in's plugin.yml declares. */
    public final void init(Server server, String name, Map<String, PluginCommand> commands) {
        this.server     = server;
        this.dataFolder = new File("plugins", name);
        this.logger     = Logger.getLogger(name);
        this.commands   = commands;
    }

    public void onEnable()  {}
    public void onDisable() {}

    /** Copies the config.yml in the plug-in jar into the data folder, only when none is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads the data folder's config.yml again. */
    public void reloadConfig() { config = FileConfiguration.load(new File(dataFolder, "config.yml")); }

    public Server getServer()                      { return server; }
    public File getDataFolder()                    { return dataFolder; }
    public Logger getLogger()                      { return logger; }
    public PluginCommand getCommand(String name)   { return commands.get(name); }
}
