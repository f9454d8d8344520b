/*
 * Plugin entry point that wires the pieces together. On enable it writes the default config if
 * absent, loads settings into ConfigManager, builds the MOTD manager and the ping listener,
 * registers the listener and the motd command, and logs the loaded version and mode. reload
 * re-reads the config file and then refreshes each component in turn. The static instance is set
 * on enable and cleared on disable.
 */
package com.example.motd;

import com.example.motd.commands.MOTDCommand;
import com.example.motd.config.ConfigManager;
import com.example.motd.listeners.ServerPingListener;
import com.example.motd.manager.MOTDManager;

import org.bukkit.plugin.java.JavaPlugin;

public class MOTDPlugin extends JavaPlugin {

    private static MOTDPlugin instance;
    private ConfigManager    configManager;
    private MOTDManager      motdManager;
    private ServerPingListener pingListener;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        configManager = new ConfigManager(this);
        configManager.load();

        motdManager  = new MOTDManager(this);
        pingListener = new ServerPingListener(this);

        getServer().getPluginManager().registerEvents(pingListener, this);
        getCommand("motd").setExecutor(new MOTDCommand(this));
        getCommand("motd").setTabCompleter(new MOTDCommand(this));

        getLogger().info("MOTDPlugin enabled! Version="
                + configManager.getServerVersion()
                + " Mode=" + configManager.getMotdMode());
    }

    @Override
    public void onDisable() {
        getLogger().info("MOTDPlugin disabled.");
        instance = null;
    }

    public void reload() {
        // reloadConfig must run first, because load calls plugin.getConfig(), which returns the
        // freshly read file only after this call.
        reloadConfig();
        configManager.load();
        motdManager.reload();
        pingListener.reloadIcons();
    }

    public static MOTDPlugin getInstance()      { return instance; }
    public ConfigManager getConfigManager()     { return configManager; }
    public MOTDManager getMotdManager()         { return motdManager; }
    public ServerPingListener getPingListener() { return pingListener; }
}
