/*
 * Reads the plugin's configuration into typed fields so other components can query settings
 * without touching the file. load takes the plugin's current FileConfiguration, applies a default
 * for each missing key, and rebuilds the single, maintenance, random and rotating message entries.
 * It must run again after the file is re-read for changes to show. The two list getters hand out
 * the internal lists themselves.
 */
package com.example.motd.config;

import com.example.motd.MOTDPlugin;
import com.example.motd.manager.MOTDEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final MOTDPlugin plugin;
    /**
     * Kept so callers can read keys that have no dedicated field, such as the cache, player-count
     * and icon settings.
     */
    private FileConfiguration cfg;

    private boolean enabled;
    private boolean debug;
    private boolean maintenanceEnabled;
    private String  motdMode;
    private String  serverVersion;
    private int     protocolMin;
    private int     protocolMax;

    private MOTDEntry              singleMotd;
    private MOTDEntry              maintenanceMotd;
    /**
     * Cleared and refilled in place by load, so a reference taken from a getter sees the new
     * entries after reload.
     */
    private List<MOTDEntry>        randomMotds    = new ArrayList<>();
    private List<MOTDEntry>        rotatingMotds  = new ArrayList<>();
    private int                    rotatingInterval;

    public ConfigManager(MOTDPlugin plugin) { this.plugin = plugin; }

    public void load() {
        cfg              = plugin.getConfig();
        enabled          = cfg.getBoolean("enabled", true);
        debug            = cfg.getBoolean("debug", false);
        // Upper-casing makes the mode case-insensitive, so random in the file compares equal to
        // RANDOM.
        motdMode         = cfg.getString("motd-mode","RANDOM").toUpperCase();
        serverVersion    = cfg.getString("server-version","unknown");
        protocolMin      = cfg.getInt("protocol-min", 0);
        protocolMax      = cfg.getInt("protocol-max", 9999);

        singleMotd = new MOTDEntry(
            cfg.getString("single-motd.line1","&6MyServer"),
            cfg.getString("single-motd.line2","&7Welcome!"));

        maintenanceEnabled = cfg.getBoolean("maintenance.enabled", false);
        maintenanceMotd    = new MOTDEntry(
            cfg.getString("maintenance.motd.line1","&c&lMaintenance"),
            cfg.getString("maintenance.motd.line2","&7Back soon!"));

        randomMotds.clear();
        List<?> rr = cfg.getList("random-motds");
        // Entries that are not maps are skipped; in a map, a missing line1 or line2 becomes empty
        // text and a missing weight becomes 1.
        if (rr != null) for (Object o : rr)
            if (o instanceof Map) { Map<String,Object> m=(Map<String,Object>)o;
                // The weight is parsed from its string form, so both 3 and "3" give 3, while a
                // non-numeric weight throws NumberFormatException out of load.
                randomMotds.add(new MOTDEntry(String.valueOf(m.getOrDefault("line1","")),
                    String.valueOf(m.getOrDefault("line2","")),
                    m.containsKey("weight")?Integer.parseInt(String.valueOf(m.get("weight"))):1)); }

        rotatingMotds.clear();
        rotatingInterval = cfg.getInt("rotating-motds.interval", 30);
        List<?> rt = cfg.getList("rotating-motds.entries");
        if (rt != null) for (Object o : rt)
            if (o instanceof Map) { Map<String,Object> m=(Map<String,Object>)o;
                // Rotating entries use the two-argument constructor and carry no weight.
                rotatingMotds.add(new MOTDEntry(String.valueOf(m.getOrDefault("line1","")),
                    String.valueOf(m.getOrDefault("line2","")))); }
    }

    public FileConfiguration getCfg()            { return cfg; }
    public boolean isEnabled()                   { return enabled; }
    public boolean isDebug()                     { return debug; }
    public boolean isMaintenanceEnabled()        { return maintenanceEnabled; }
    public String  getMotdMode()                 { return motdMode; }
    public String  getServerVersion()            { return serverVersion; }
    public int     getProtocolMin()              { return protocolMin; }
    public int     getProtocolMax()              { return protocolMax; }
    public MOTDEntry getSingleMotd()             { return singleMotd; }
    public MOTDEntry getMaintenanceMotd()        { return maintenanceMotd; }
    public List<MOTDEntry> getRandomMotds()      { return randomMotds; }
    public List<MOTDEntry> getRotatingMotds()    { return rotatingMotds; }
    public int getRotatingInterval()             { return rotatingInterval; }
}
