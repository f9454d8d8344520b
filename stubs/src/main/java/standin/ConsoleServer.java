// Stand-in for a Bukkit server (none can be had here): loads the plug-in jars in plugins/, runs the
// lines typed at its console as commands, and answers server-list pings that the console asks for.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.CachedServerIcon;
import org.yaml.snakeyaml.Yaml;

/**
 * Console lines: "join NAME" puts a player online, "ping ADDRESS PROTOCOL" pings the server list,
 * "stop" disables the plug-ins and exits, a line ending in a tab prints its completions, and any
 * other line runs as a command of a plug-in, from the console, which has every permission.
 */
public class ConsoleServer implements Server {

    /** Ticks measured in the last second, read by plug-ins through getServer() as a real server offers it. */
    public final double[] recentTps = {20};

    private final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        return t;
    });
    private long secondStart = System.nanoTime();
    private int ticks;

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message)      { out.println(message); }
        @Override public boolean hasPermission(String name)    { return true; }
    };

    public ConsoleServer() {
        // Each new ConsoleServer replaces the one set before in this stub; Bukkit's own setServer
        // throws once a server is set.
        Bukkit.setServer(this);
        ticker.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        ConsoleServer server = new ConsoleServer();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) for (File jar : jars) {
            try {
                server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, ConsoleServer.class.getClassLoader()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.type(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        server.stop();
        System.exit(0);
    }

    private void tick() {
        if (++ticks < 20) return;
        long now = System.nanoTime();
        recentTps[0] = 20e9 / (now - secondStart);
        secondStart = now;
        ticks = 0;
    }

    /** Reads plugin.yml through the loader, creates its main class and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        Map<String, PluginCommand> commands = new HashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> declared)
            for (Object name : declared.keySet()) commands.put(name.toString().toLowerCase(), new PluginCommand());
        JavaPlugin plugin = (JavaPlugin) Class.forName(yml.get("main").toString(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, yml.get("name").toString(), commands);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) {
            pluginManager.unregisterAll(plugin);
            plugin.onDisable();
        }
        plugins.clear();
        ticker.shutdown();
    }

    private void type(String line) throws Exception {
        String[] words = line.trim().split(" +");
        if (line.endsWith("\t")) {
            out.println(String.join(" ", complete(console, line.substring(0, line.length() - 1))));
        } else if (words[0].equals("join") && words.length == 2) {
            join(words[1]);
        } else if (words[0].equals("ping") && words.length == 3) {
            ServerListPingEvent e = ping(words[1], Integer.parseInt(words[2]));
            List<String> names = new ArrayList<>();
            for (Player p : e) names.add(p.getName());
            out.println(e.getMotd());
            out.println(e.getNumPlayers() + "/" + e.getMaxPlayers() + " " + names);
            out.println("icon: " + (e.getServerIcon() == null ? "none" : e.getServerIcon().file()));
        } else if (!line.isBlank()) {
            command(console, line);
        }
    }

    public void join(String name) { players.add(() -> name); }

    /** Fires a ping from the address and client protocol, starting from this server's own answer. */
    public ServerListPingEvent ping(String address, int protocol) throws Exception {
        // The MOTD starts as fixed text in this stub, where a Bukkit server starts from the motd
        // set in server.properties.
        ServerListPingEvent e = new ServerListPingEvent(InetAddress.getByName(address), protocol,
                "A Minecraft Server", getMaxPlayers(), new ArrayList<>(players));
        pluginManager.callEvent(e);
        return e;
    }

    public void command(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = find(words[0]);
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** "motd re" completes the argument "re"; "motd " completes an empty one. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" ", -1);
        PluginCommand command = find(words[0]);
        if (command == null || words.length == 1) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand find(String name) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(name.toLowerCase());
            if (command != null) return command;
        }
        return null;
    }

    public ConsoleServer getServer() { return this; }

    @Override public PluginManager getPluginManager()                { return pluginManager; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return players; }
    /**
     * Fixed at 20 in this stub; a Bukkit server returns the player limit from its configuration.
     */
    @Override public int getMaxPlayers()                             { return 20; }

    @Override
    public CachedServerIcon loadServerIcon(File file) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            reader.setInput(in);
            if (reader.getWidth(0) != 64 || reader.getHeight(0) != 64)
                throw new IllegalArgumentException(file + " is not 64 by 64 pixels");
        }
        return new CachedServerIcon(file);
    }
}
