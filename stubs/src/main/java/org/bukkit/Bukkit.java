// Stand-in for the Bukkit API (no registry here serves it): only the members the plug-in calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.util.CachedServerIcon;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static void setServer(Server server)  { Bukkit.server = server; }
    public static Server getServer()              { return server; }
    public static int getMaxPlayers()             { return server.getMaxPlayers(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static CachedServerIcon loadServerIcon(File file) throws Exception {
        return server.loadServerIcon(file);
    }
}
