// Stand-in for the Bukkit API (no registry here serves it): only the members the plug-in calls.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class HandlerList {

    private HandlerList() {}

    /** Drops every listener that the plug-in has registered. */
    public static void unregisterAll(JavaPlugin plugin) {
        Bukkit.getServer().getPluginManager().unregisterAll(plugin);
    }
}
