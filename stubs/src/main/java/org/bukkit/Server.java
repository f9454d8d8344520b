// Stand-in for the Bukkit API (no registry here serves it): only the members the plug-in calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.util.CachedServerIcon;

public interface Server {

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    /** Throws unless the file is a PNG of 64 by 64 pixels. */
    CachedServerIcon loadServerIcon(File file) throws Exception;
}
