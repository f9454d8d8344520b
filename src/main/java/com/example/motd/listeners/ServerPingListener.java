/*
 * Answers server-list pings: it works out the client's protocol, picks the message text, then
 * adjusts the player count, the listed players and the icon from the config. Text is cached per
 * client address and protocol for a short window, while counts, hover list and icon are recomputed
 * on every ping. Icons are loaded from disk by reloadIcons, at construction and on reload, and
 * reused across pings. Nothing is changed when the plugin is disabled in config.
 */
package com.example.motd.listeners;

import com.example.motd.MOTDPlugin;
import com.example.motd.config.ConfigManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.util.CachedServerIcon;

public class ServerPingListener implements Listener {

    private final MOTDPlugin plugin;
    private CachedServerIcon defaultIcon;
    private final List<CachedServerIcon> randomIcons = new ArrayList<>();

    /**
     * Keyed by host and protocol: one map holds when the text was stored and the other holds the
     * text; they are pruned together.
     */
    private final Map<String,Long>   cacheTs   = new ConcurrentHashMap<>();
    private final Map<String,String> cacheData = new ConcurrentHashMap<>();
    private final Random rng = new Random();

    public ServerPingListener(MOTDPlugin plugin) {
        this.plugin = plugin;
        reloadIcons();
    }

    @EventHandler
    public void onPing(ServerListPingEvent e) {
        ConfigManager cfg = plugin.getConfigManager();
        if (!cfg.isEnabled()) return;

        int  proto        = getProto(e);
        // True only for protocol 735 or above; an unknown protocol, -1, gives false.
        boolean hex       = proto >= 735;
        boolean cacheEnabled = cfg.getCfg().getBoolean("cache.enabled", true);
        long  cacheDur    = cfg.getCfg().getLong("cache.duration-ms", 500);
        String key        = e.getAddress().getHostAddress() + ":" + proto;

        if (cacheEnabled) {
            Long ts = cacheTs.get(key); String cd = cacheData.get(key);
            // With the default 500 ms window, a ping 300 ms after the stored one reuses the text,
            // and one 600 ms after gets new text.
            if (ts != null && cd != null && System.currentTimeMillis() - ts < cacheDur) {
                // A cache hit reuses only the text. The counts, hover list and icon are applied
                // as on any other ping.
                e.setMotd(cd); applyCount(e, cfg); applyHover(e, cfg); applyIcon(e, cfg); return;
            }
        }

        String motd = plugin.getMotdManager().getMotd(hex);
        if (cacheEnabled) {
            // Entries past the cache window are dropped, so the maps hold only recent clients.
            cacheTs.values().removeIf(ts -> System.currentTimeMillis() - ts >= cacheDur);
            // Stale timestamps are removed first, then any text whose timestamp is gone, before
            // the current entry is stored.
            cacheData.keySet().retainAll(cacheTs.keySet());
            cacheTs.put(key, System.currentTimeMillis()); cacheData.put(key, motd);
        }

        e.setMotd(motd);
        applyCount(e, cfg);
        applyHover(e, cfg);
        applyIcon(e, cfg);

        if (cfg.isDebug())
            plugin.getLogger().info("[Ping] " + e.getAddress().getHostAddress() + " proto=" + proto);
    }

    private void applyCount(ServerListPingEvent e, ConfigManager cfg) {
        if (cfg.isMaintenanceEnabled()) {
            e.setMaxPlayers(cfg.getCfg().getInt("maintenance.fake-max-players", 0));
            // During maintenance the shown max comes from fake-max-players, every player is
            // removed from the ping, and the other count settings are skipped.
            Iterator<Player> it = e.iterator(); while (it.hasNext()) { it.next(); it.remove(); }
            return;
        }
        // Hiding the count sets max to -1 and returns, so fake max and fake count are not applied.
        if (cfg.getCfg().getBoolean("player-count.hide-player-count", false)) { e.setMaxPlayers(-1); return; }

        if (cfg.getCfg().getBoolean("player-count.fake-max-enabled", false)) {
            int fm = cfg.getCfg().getInt("player-count.fake-max-override", -1);
            if (fm > 0) e.setMaxPlayers(fm);
        }
        if (cfg.getCfg().getBoolean("player-count.fake-count-enabled", false)) {
            int fo = cfg.getCfg().getInt("player-count.fake-count-override", -1);
            int fa = cfg.getCfg().getInt("player-count.fake-count-add", 0);
            // An override of zero or more wins; otherwise the target is the online count plus the
            // add, e.g. 10 online with add -3 gives 7.
            int target = fo >= 0 ? fo : Bukkit.getOnlinePlayers().size() + fa;
            int cur = Bukkit.getOnlinePlayers().size();
            // Players are removed only down to the target, here 3 of 10; a target at or above the
            // online count removes nothing, so the count can only be lowered.
            if (target < cur) { Iterator<Player> it = e.iterator(); int rem = cur - target; while (it.hasNext() && rem-- > 0) { it.next(); it.remove(); } }
        }
    }

    private void applyHover(ServerListPingEvent e, ConfigManager cfg) {
        // A disabled hover list or hide-player-list removes every player from the ping; CUSTOM
        // mode below does the same.
        if (!cfg.getCfg().getBoolean("hover-list.enabled", true) || cfg.getCfg().getBoolean("player-count.hide-player-list", false)) {
            Iterator<Player> it = e.iterator(); while (it.hasNext()) { it.next(); it.remove(); } return;
        }
        if ("CUSTOM".equals(cfg.getCfg().getString("hover-list.mode","DEFAULT").toUpperCase())) {
            Iterator<Player> it = e.iterator(); while (it.hasNext()) { it.next(); it.remove(); }
        }
    }

    private void applyIcon(ServerListPingEvent e, ConfigManager cfg) {
        if (!cfg.getCfg().getBoolean("icon.enabled", true)) return;
        String mode = cfg.getCfg().getString("icon.mode","DEFAULT").toUpperCase();
        // Any loading or setting error is caught and logged only in debug mode, leaving the icon
        // as it was.
        try {
            // RANDOM picks uniformly among the loaded icons and falls through to the default icon
            // if none were loaded; CUSTOM loads its file on each ping and falls through if the
            // file is absent.
            if ("RANDOM".equals(mode) && !randomIcons.isEmpty()) {
                e.setServerIcon(randomIcons.get(rng.nextInt(randomIcons.size()))); return;
            }
            if ("CUSTOM".equals(mode)) {
                File f = new File(cfg.getCfg().getString("icon.custom-path",""));
                if (f.exists()) { e.setServerIcon(Bukkit.loadServerIcon(f)); return; }
            }
            if (defaultIcon != null) e.setServerIcon(defaultIcon);
        } catch (Exception ex) { if (cfg.isDebug()) plugin.getLogger().warning("Icon err: " + ex.getMessage()); }
    }

    public void reloadIcons() {
        // Clearing first means icons whose files were removed disappear on reload; files that fail
        // to load are skipped silently.
        randomIcons.clear(); defaultIcon = null;
        File def = new File("server-icon.png");
        if (def.exists()) try { defaultIcon = Bukkit.loadServerIcon(def); } catch (Exception ignored) {}
        File dir = new File(plugin.getDataFolder(), "icons");
        if (dir.exists()) {
            File[] files = dir.listFiles((d,n) -> n.endsWith(".png"));
            if (files != null) for (File f : files) try { randomIcons.add(Bukkit.loadServerIcon(f)); } catch (Exception ignored) {}
        }
    }

    private int getProto(ServerListPingEvent e) {
        try {
            // First tries public getClient and getProtocolVersion methods by reflection, then
            // private client and version fields; if both fail the result is -1.
            Object c = e.getClass().getMethod("getClient").invoke(e);
            return (int) c.getClass().getMethod("getProtocolVersion").invoke(c);
        } catch (Exception ignored) {}
        try {
            Field f = e.getClass().getDeclaredField("client"); f.setAccessible(true);
            Object c = f.get(e);
            Field v = c.getClass().getDeclaredField("version"); v.setAccessible(true);
            return (int) v.get(c);
        } catch (Exception ignored) {}
        return -1;
    }
}
