/*
 * Builds the server-list MOTD string. getMotd picks an entry from ConfigManager, using the
 * maintenance entry first and otherwise the configured mode, then fills placeholders and converts
 * colour codes. Only rotating mode keeps state between calls: an index and the time it last
 * advanced, which reload resets. Random mode is weighted by each entry's weight, and both pool
 * modes fall back to the single MOTD when their list is empty.
 */
package com.example.motd.manager;

import com.example.motd.MOTDPlugin;
import com.example.motd.config.ConfigManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/**
 * Formats and selects MOTD content.
 * All config access goes through {@link ConfigManager} — no YAML in here.
 */
public class MOTDManager {

    private final MOTDPlugin plugin;
    private final Random     random = new Random();

    /**
     * Shared across calls so rotation continues from one ping to the next.
     */
    private int  rotatingIndex = 0;
    private long lastRotation  = 0L;

    private static final Pattern HEX_PATTERN =
            Pattern.compile("&#([A-Fa-f0-9]{6})");

    public MOTDManager(MOTDPlugin plugin) {
        this.plugin = plugin;
    }

    /** Reset cached state after a config reload. */
    public void reload() {
        rotatingIndex = 0;
        lastRotation  = 0L;
    }

    // ── MOTD selection ────────────────────────────────────────────────────

    /**
     * Select, process, and colourize the MOTD string.
     *
     * @param hexAllowed true to convert &#RRGGBB codes to section-sign hex codes, false to strip them
     */
    public String getMotd(boolean hexAllowed) {
        ConfigManager cfg = plugin.getConfigManager();

        MOTDEntry chosen;
        if (cfg.isMaintenanceEnabled()) {
            chosen = cfg.getMaintenanceMotd();
        } else {
            // Any mode other than ROTATING or SINGLE, including an unrecognised value, uses
            // weighted random.
            switch (cfg.getMotdMode()) {
                case "ROTATING": chosen = pickRotating(cfg); break;
                case "SINGLE":   chosen = cfg.getSingleMotd(); break;
                default:         chosen = pickRandom(cfg);
            }
        }

        String resolved = applyPlaceholders(chosen.getFullMotd());
        return colorize(resolved, hexAllowed);
    }

    // ── Private helpers ───────────────────────────────────────────────────

    private MOTDEntry pickRandom(ConfigManager cfg) {
        List<MOTDEntry> pool = cfg.getRandomMotds();
        if (pool.isEmpty()) return cfg.getSingleMotd();

        int totalWeight = 0;
        for (MOTDEntry e : pool) totalWeight += e.getWeight();

        // The roll falls in [0, total). With weights 1 and 3, roll 0 picks the first entry and
        // rolls 1 to 3 pick the second. Math.max keeps the nextInt bound positive.
        int roll = random.nextInt(Math.max(1, totalWeight));
        int cum  = 0;
        for (MOTDEntry e : pool) {
            cum += e.getWeight();
            if (roll < cum) return e;
        }
        return pool.get(pool.size() - 1);
    }

    private MOTDEntry pickRotating(ConfigManager cfg) {
        List<MOTDEntry> pool = cfg.getRotatingMotds();
        if (pool.isEmpty()) return cfg.getSingleMotd();

        // Multiplied by a long so a large interval in seconds does not overflow int.
        long intervalMs = cfg.getRotatingInterval() * 1000L;
        long now        = System.currentTimeMillis();

        // A zero or negative interval advances on every call. Because lastRotation starts at 0,
        // the first call always advances, so with several entries the first one shown is index 1.
        if (intervalMs <= 0 || now - lastRotation >= intervalMs) {
            rotatingIndex = (rotatingIndex + 1) % pool.size();
            lastRotation  = now;
        }
        return pool.get(rotatingIndex);
    }

    private String applyPlaceholders(String str) {
        if (str == null) return "";
        // Every occurrence of each token is replaced. getTps returns &-codes, which colorize later
        // turns into colours.
        return str
                .replace("%online%",  String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("%max%",     String.valueOf(Bukkit.getMaxPlayers()))
                .replace("%date%",    new SimpleDateFormat("MM/dd/yyyy").format(new Date()))
                .replace("%time%",    new SimpleDateFormat("HH:mm").format(new Date()))
                .replace("%tps%",     getTps())
                .replace("%newline%", "\n");
    }

    private String getTps() {
        try {
            // Reads the recentTps array from the underlying server object through reflection and
            // uses its first element.
            Object server = Bukkit.getServer().getClass().getMethod("getServer")
                    .invoke(Bukkit.getServer());
            double[] recentTps = (double[]) server.getClass()
                    .getField("recentTps").get(server);
            // Capped at 20.0. For example, 19.2 shows green, 16.0 yellow and 12.0 red.
            double tps   = Math.min(20.0, recentTps[0]);
            String color = tps >= 18.0 ? "&a" : tps >= 15.0 ? "&e" : "&c";
            return color + String.format("%.1f", tps);
        } catch (Exception e) {
            // Any reflection failure, such as a server without these members, reports a green
            // 20.0.
            return "&a20.0";
        }
    }

    /**
     * Convert both &#RRGGBB and &-code colour markers to section-sign codes.
     * When hex is not allowed, hex codes are stripped instead of converted.
     */
    public String colorize(String msg, boolean hexAllowed) {
        if (msg == null) return "";

        if (hexAllowed) {
            Matcher m = HEX_PATTERN.matcher(msg);
            StringBuffer sb = new StringBuffer();
            // Each &#RRGGBB becomes §x followed by § before every digit, so &#FF0000 becomes
            // §x§F§F§0§0§0§0.
            while (m.find()) {
                char[] hex = m.group(1).toCharArray();
                StringBuilder r = new StringBuilder("§x");
                for (char c : hex) r.append('§').append(c);
                m.appendReplacement(sb, r.toString());
            }
            m.appendTail(sb);
            msg = sb.toString();
        } else {
            msg = HEX_PATTERN.matcher(msg).replaceAll("");
        }

        // Runs after hex handling, so &# markers are already converted or removed and only plain &
        // codes such as &a remain.
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
}
