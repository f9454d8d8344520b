/*
 * Loads the MOTD plug-in into a ConsoleServer from the test class loader, then drives it the way
 * an owner would: it rewrites config.yml text, runs "motd reload", fires pings and commands, and
 * checks the event fields, the messages sent to the senders and the log records. Before each test
 * the plugins folder and server-icon.png are deleted, so the bundled config is copied afresh on
 * enable. A handler on the MOTDPlugin logger gathers messages into logged, and both senders append
 * to said, so each test reads every outcome from these two lists or from the returned ping event.
 */
package com.example.motd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.bukkit.command.CommandSender;
import org.bukkit.event.server.ServerListPingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ConsoleServer;

/** Drives the plug-in through the stand-in server, run in target/server as its working folder. */
class MOTDPluginTest {

    /**
     * Relative to the working folder; JavaPlugin.init makes plugins/<name> the data folder, so
     * this is where saveDefaultConfig writes the copy.
     */
    private static final Path CONFIG = Path.of("plugins/MOTDPlugin/config.yml");
    /**
     * Prefix that every plug-in reply except the preview frame and help lines is expected to begin
     * with; §r resets formatting after the tag.
     */
    private static final String PFX = "§8[§6MOTD§8] §r";

    /**
     * Logger.getLogger returns one shared instance per name, so this is the logger JavaPlugin.init
     * gives a plug-in named MOTDPlugin.
     */
    private final Logger log = Logger.getLogger("MOTDPlugin");
    private final List<String> logged = new ArrayList<>();
    /**
     * Keeps only getMessage, the unformatted text, so assertions compare exact strings without
     * level or timestamp.
     */
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord r) { logged.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };
    /**
     * Shared by both senders, so tests clear it before a command whose whole output they compare.
     */
    private final List<String> said = new ArrayList<>();
    /**
     * op answers true to every permission check and guest false; nothing else about them differs.
     */
    private final CommandSender op = sender(true), guest = sender(false);
    private ConsoleServer server;

    private CommandSender sender(boolean permitted) {
        return new CommandSender() {
            @Override public void sendMessage(String message) { said.add(message); }
            @Override public boolean hasPermission(String name) { return permitted; }
        };
    }

    @BeforeEach
    void start() throws Exception {
        // Reverse order of the walk puts each child before its folder, so folders are empty when
        // deleted; without the wipe saveDefaultConfig would keep the last test's edited file.
        if (new File("plugins").exists())
            try (Stream<Path> s = Files.walk(Path.of("plugins"))) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        // Lets iconsAndSkippedFiles begin with no default icon on disk.
        new File("server-icon.png").delete();
        // Added before load so the enable message is caught.
        log.addHandler(handler);
        server = new ConsoleServer();
        server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        server.stop();
        // The logger is static and shared, so a handler left attached would record every later
        // message once more per test.
        log.removeHandler(handler);
    }

    /** Edits config.yml the way an owner does, each text into the one after it, then runs /motd reload. */
    private void edit(String... fromTo) throws Exception {
        String text = Files.readString(CONFIG);
        for (int i = 0; i < fromTo.length; i += 2) {
            // Fails with the missing text as message, so a change in the bundled config's layout
            // fails the test rather than leaving defaults in force.
            assertTrue(text.contains(fromTo[i]), fromTo[i]);
            // replace changes every occurrence, and pairs apply in order, so a later pair matches
            // text an earlier pair produced.
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        Files.writeString(CONFIG, text);
        // Sent as op, so the reply lands in said and passes the permission check.
        server.command(op, "motd reload");
    }

    private int pings;

    /** Pings from a new address each time, so that no answer comes from the cache. */
    private ServerListPingEvent ping(int protocol) throws Exception {
        return server.ping("127.1." + pings / 256 + "." + pings++ % 256, protocol);
    }

    private String motd(int protocol) throws Exception { return ping(protocol).getMotd(); }

    @Test
    void enableWritesTheBundledConfigOnlyOnceAndLogsTheMode() throws Exception {
        // Byte-for-byte equal to the jar's config.yml, so the copy is not rewritten or
        // reformatted.
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), Files.readString(CONFIG));
        assertTrue(logged.contains("MOTDPlugin enabled! Version=unknown Mode=RANDOM"), logged.toString());
        // Written in lower case; the second enable is expected to log SINGLE, so the mode is read
        // without regard to case.
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("motd-mode: RANDOM", "motd-mode: single"));
        server.stop();
        // A fresh server enables the plug-in again, checking that saveDefaultConfig leaves the
        // edited file alone.
        server = new ConsoleServer();
        server.load(getClass().getClassLoader());
        assertTrue(Files.readString(CONFIG).contains("motd-mode: single"));
        assertTrue(logged.contains("MOTDPlugin enabled! Version=unknown Mode=SINGLE"), logged.toString());
    }

    @Test
    void disableLogs() {
        server.stop();
        assertTrue(logged.contains("MOTDPlugin disabled."));
    }

    @Test
    void pingShowsTheMotdOfEachMode() throws Exception {
        edit("motd-mode: RANDOM", "motd-mode: SINGLE");
        // 763 and 47 are client protocol numbers; placeholdersAndColours shows where they matter.
        assertEquals("§6MyServer\n§7Welcome!", motd(763));
        edit("maintenance:\n  enabled: false", "maintenance:\n  enabled: true");
        assertEquals("§c§lMaintenance\n§7Back soon!", motd(763));
        edit("maintenance:\n  enabled: true", "maintenance:\n  enabled: false", "motd-mode: SINGLE", "motd-mode: ROTATING");
        String first = motd(47);
        // interval 30 keeps one entry across two pings made straight after each other.
        assertEquals(first, motd(47), "the same entry within the interval");
        edit("interval: 30", "interval: 0");
        List<String> next = List.of(motd(47), motd(47), motd(47));
        // With interval 0 the entry must change on each ping and come back on the third, which
        // holds for a pool of two entries.
        assertTrue(!next.get(0).equals(next.get(1)) && next.get(0).equals(next.get(2)), "a new entry each ping: " + next);
        // Renaming the key leaves the random pool empty and the mode unknown.
        edit("motd-mode: ROTATING", "motd-mode: OTHER", "random-motds:", "old-motds:");
        assertEquals("§6MyServer\n§7Welcome!", motd(47), "an empty pool gives the single MOTD");
    }

    @Test
    void randomChoiceFollowsTheWeights() throws Exception {
        // The TPS entry gets weight 3, leaving the "online" entry 1 of 4: about 100 of 400
        // expected, with a spread near 8.7, so 50 to 150 leaves a wide margin.
        edit("TPS: %tps%\"\n    weight: 1", "TPS: %tps%\"\n    weight: 3");
        int first = 0;
        for (int i = 0; i < 400; i++) if (motd(763).contains("online")) first++;
        assertTrue(first > 50 && first < 150, "first entry, weight 1 of 4, came " + first + " times of 400");
    }

    @Test
    void placeholdersAndColours() throws Exception {
        // %newline% inside line1 splits it, so the MOTD has three lines: counts, TPS, then date
        // and time.
        edit("motd-mode: RANDOM", "motd-mode: SINGLE", "line1: \"&6MyServer\"\n  line2: \"&7Welcome!\"",
             "line1: \"&#ff8800&l%online%/%max%%newline%%tps%\"\n  line2: \"%date% %time%\"");
        // One player online against ConsoleServer's 20 slots gives "1/20".
        server.join("Alex");
        String motd = motd(735);
        // &#ff8800 is expected as §x then each hex digit after its own §, and &l as §l.
        assertTrue(motd.startsWith("§x§f§f§8§8§0§0§l1/20\n"), motd);
        // (?s) lets .* cross newlines; the TPS line takes colour a, c or e and one decimal with a
        // dot or comma, and the last line is a date then hours and minutes.
        assertTrue(motd.matches("(?s).*\n§[ace]\\d+[.,]\\d\n\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"), motd);
        // Protocol 734 is expected to lose the hex colour but keep §l.
        assertTrue(motd(734).startsWith("§l1/20\n"), "hex dropped below 735");
    }

    @Test
    void playerCount() throws Exception {
        server.join("Alex");
        server.join("Sam");
        edit("maintenance:\n  enabled: false", "maintenance:\n  enabled: true");
        ServerListPingEvent e = ping(763);
        // Maintenance is expected to report 0 of 0 whatever is online.
        assertEquals(List.of(0, 0), List.of(e.getNumPlayers(), e.getMaxPlayers()));
        edit("maintenance:\n  enabled: true", "maintenance:\n  enabled: false", "hide-player-count: false", "hide-player-count: true");
        // hide-player-count is expected to set the maximum to -1.
        assertEquals(-1, ping(763).getMaxPlayers());
        edit("hide-player-count: true", "hide-player-count: false", "fake-count-enabled: false", "fake-count-enabled: true",
             "fake-max-enabled: false\n  fake-max-override: -1", "fake-max-enabled: true\n  fake-max-override: 100",
             "fake-count-add: 0", "fake-count-add: -1");
        e = ping(763);
        // getNumPlayers is the size of the event's list, so 2 online with add -1 must come out as
        // 1 by removing through the iterator.
        assertEquals(List.of(1, 100), List.of(e.getNumPlayers(), e.getMaxPlayers()));
        edit("fake-count-add: -1", "fake-count-add: 5");
        // The list can only shrink, so a positive add leaves the 2 real players.
        assertEquals(2, ping(763).getNumPlayers(), "players are only taken away");
        edit("fake-count-override: -1", "fake-count-override: 0");
        assertEquals(0, ping(763).getNumPlayers(), "the override wins over the add");
    }

    @Test
    void hoverList() throws Exception {
        server.join("Alex");
        assertEquals("Alex", ping(763).iterator().next().getName());
        // The "\n\nicon" tail picks the hover-list mode key out of the other mode: lines in the
        // config.
        edit("mode: DEFAULT\n\nicon", "mode: CUSTOM\n\nicon");
        assertEquals(0, ping(763).getNumPlayers());
        edit("mode: CUSTOM\n\nicon", "mode: DEFAULT\n\nicon", "hide-player-list: false", "hide-player-list: true", "duration-ms: 500", "duration-ms: 60000");
        // A fixed address twice, with a 60-second cache, checks that the cached answer also hides
        // the list.
        for (int i = 0; i < 2; i++) assertEquals(0, server.ping("127.0.0.1", 763).getNumPlayers());
        edit("hide-player-list: true", "hide-player-list: false", "hover-list:\n  enabled: true", "hover-list:\n  enabled: false");
        assertEquals(0, ping(763).getNumPlayers());
    }

    /**
     * A blank transparent square of the given side; loadServerIcon accepts only 64 by 64.
     */
    private static File png(File file, int size) throws Exception {
        file.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", file);
        return file.getAbsoluteFile();
    }

    @Test
    void iconsAndSkippedFiles() throws Exception {
        assertNull(ping(763).getServerIcon());
        png(new File("server-icon.png"), 64);
        File good = png(new File("plugins/MOTDPlugin/icons/good.png"), 64);
        png(new File("plugins/MOTDPlugin/icons/small.png"), 32);
        Files.writeString(Path.of("plugins/MOTDPlugin/icons/text.png"), "not a picture");
        server.command(op, "motd reload");
        // File.equals compares path strings, so the default icon is expected under its relative
        // name.
        assertEquals(new File("server-icon.png"), ping(763).getServerIcon().file());
        edit("mode: DEFAULT\n  custom-path", "mode: RANDOM\n  custom-path");
        // small.png is 32 pixels and text.png is no image, so loadServerIcon rejects both and
        // twenty random picks must all be good.png.
        for (int i = 0; i < 20; i++) assertEquals(good, ping(763).getServerIcon().file().getAbsoluteFile());
        // good is absolute, so the config gets a full path.
        edit("mode: RANDOM\n  custom-path: \"\"", "mode: CUSTOM\n  custom-path: \"" + good + "\"");
        assertEquals(good, ping(763).getServerIcon().file());
        edit("custom-path: \"" + good, "custom-path: \"" + good + ".gone");
        // A custom path that does not exist is expected to fall back to server-icon.png.
        assertEquals(new File("server-icon.png"), ping(763).getServerIcon().file());
        edit("icon:\n  enabled: true", "icon:\n  enabled: false");
        assertNull(ping(763).getServerIcon());
    }

    @Test
    void cacheKeysByAddressAndProtocol() throws Exception {
        edit("duration-ms: 500", "duration-ms: 60000", "motd-mode: RANDOM", "motd-mode: SINGLE");
        assertEquals("§6MyServer\n§7Welcome!", server.ping("127.0.0.1", 47).getMotd());
        edit("&7Welcome!\"\n\nmaintenance", "&7Hello!\"\n\nmaintenance");
        // Same address and protocol within 60 seconds keep the old MOTD, even across a reload.
        assertEquals("§6MyServer\n§7Welcome!", server.ping("127.0.0.1", 47).getMotd());
        // Changing either the protocol or the address misses the cache.
        assertEquals("§6MyServer\n§7Hello!", server.ping("127.0.0.1", 48).getMotd());
        assertEquals("§6MyServer\n§7Hello!", server.ping("127.0.0.2", 47).getMotd());
        // The match on "duration-ms" picks the cache's enabled key out of the others.
        edit("enabled: true\n  duration-ms", "enabled: false\n  duration-ms");
        // With the cache off, the key that was cached now gets the edited text.
        assertEquals("§6MyServer\n§7Hello!", server.ping("127.0.0.1", 47).getMotd());
    }

    @Test
    void disabledLeavesThePingAloneAndDebugLogsIt() throws Exception {
        server.join("Alex");
        edit("debug: false", "debug: true");
        ping(763);
        // First ping of the test, so the address is 127.1.0.0.
        assertTrue(logged.contains("[Ping] 127.1.0.0 proto=763"), logged.toString());
        // The unindented key followed by debug is the plug-in's top-level switch.
        edit("enabled: true\ndebug", "enabled: false\ndebug");
        ServerListPingEvent e = ping(763);
        // Disabled, the ping keeps ConsoleServer's own MOTD, player count and maximum.
        assertEquals(List.of("A Minecraft Server", 1, 20), List.of(e.getMotd(), e.getNumPlayers(), e.getMaxPlayers()));
    }

    @Test
    void reloadRereadsTheConfigAndKeepsOneListener() throws Exception {
        edit("debug: false", "debug: true");
        assertEquals(PFX + "§aReloaded!", said.get(said.size() - 1));
        // PluginManager keeps every registerEvents call, so a reload that registered again would
        // log the ping twice.
        server.command(op, "motd reload");
        logged.clear();
        ping(763);
        assertEquals(1, logged.stream().filter(l -> l.startsWith("[Ping]")).count());
    }

    @Test
    void info() throws Exception {
        edit("maintenance:\n  enabled: false", "maintenance:\n  enabled: true");
        said.clear();
        server.command(op, "motd info");
        // Maintenance turned on just before shows as §cON.
        assertEquals(List.of(PFX + "§7Server Version: §funknown", PFX + "§7Mode: §fRANDOM", PFX + "§7Maintenance: §cON"), said);
    }

    @Test
    void previewFramesEachLineWithHexKept() throws Exception {
        edit("motd-mode: RANDOM", "motd-mode: SINGLE", "line1: \"&6MyServer\"\n  line2", "line1: \"&#ff8800MyServer\"\n  line2");
        said.clear();
        server.command(op, "motd preview");
        // The configured hex colour is expected to survive in the preview, framed by box-drawing
        // lines.
        assertEquals(List.of(PFX + "§7Preview:", "§8├──────────────────", "§8│ §x§f§f§8§8§0§0MyServer",
                "§8│ §7Welcome!", "§8└──────────────────"), said);
    }

    @Test
    void helpAndPermissions() {
        List<String> help = List.of(PFX + "§e/motd reload §7- Reload config", PFX + "§e/motd info §7- Plugin info",
                PFX + "§e/motd preview §7- Preview MOTD");
        // No argument and an unknown one both give the help, even to a sender without permission.
        for (String line : List.of("motd", "motd what")) {
            said.clear();
            server.command(guest, line);
            assertEquals(help, said, line);
        }
        for (String sub : List.of("reload", "info", "preview")) {
            said.clear();
            server.command(guest, "motd " + sub);
            assertEquals(List.of(PFX + "§cNo permission."), said, sub);
        }
    }

    @Test
    void tabCompletion() {
        // "RE" is expected to match case-insensitively.
        assertEquals(List.of("reload"), server.complete(op, "motd RE"));
        assertEquals(List.of("reload", "info", "preview", "help"), server.complete(op, "motd "));
        // Nothing is offered after the first argument.
        assertEquals(List.of(), server.complete(op, "motd info "));
    }
}
