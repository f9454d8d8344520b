// Stand-in for the Bukkit API (no registry here serves it): the members the plug-in and the stand-in
// server call, and the client's protocol version behind getClient().
package org.bukkit.event.server;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.util.CachedServerIcon;

public class ServerListPingEvent implements Iterable<Player> {

    public static final class Client {
        private final int version;

        private Client(int version) { this.version = version; }

        public int getProtocolVersion() { return version; }
    }

    private final InetAddress address;
    private final Client client;
    private final List<Player> players;
    private String motd;
    private int maxPlayers;
    private CachedServerIcon icon;

    /** players is the list the ping reports; iterator().remove() takes a player out of it. */
    public ServerListPingEvent(InetAddress address, int protocol, String motd, int maxPlayers, List<Player> players) {
        this.address    = address;
        this.client     = new Client(protocol);
        this.motd       = motd;
        this.maxPlayers = maxPlayers;
        this.players    = players;
    }

    public InetAddress getAddress()                 { return address; }
    public Client getClient()                       { return client; }
    public String getMotd()                         { return motd; }
    public void setMotd(String motd)                { this.motd = motd; }
    public int getNumPlayers()                      { return players.size(); }
    public int getMaxPlayers()                      { return maxPlayers; }
    public void setMaxPlayers(int maxPlayers)       { this.maxPlayers = maxPlayers; }
    public CachedServerIcon getServerIcon()         { return icon; }
    public void setServerIcon(CachedServerIcon icon) { this.icon = icon; }

    @Override
    public Iterator<Player> iterator() { return players.iterator(); }
}
