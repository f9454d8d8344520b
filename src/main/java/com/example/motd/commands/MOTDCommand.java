/*
 * Handles the motd command. With no argument or an unknown one it prints help, while reload, info
 * and preview each check their own permission before acting. Replies start with a configurable
 * prefix, and c turns ampersand codes into chat colours. Tab completion offers the subcommand
 * names that begin with the typed first argument.
 */
package com.example.motd.commands;

import com.example.motd.MOTDPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.HandlerList;

public class MOTDCommand implements CommandExecutor, TabCompleter {

    private final MOTDPlugin plugin;
    private static final List<String> SUBS = Arrays.asList("reload","info","preview","help");

    public MOTDCommand(MOTDPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String lbl, String[] args) {
        // The prefix is read on every call, so a changed messages.prefix shows as soon as the
        // config is reloaded.
        String pfx = c(plugin.getConfigManager().getCfg().getString("messages.prefix","&8[&6MOTD&8] &r"));
        if (args.length == 0) { help(s, pfx); return true; }

        switch (args[0].toLowerCase()) {
            case "reload":
                if (!s.hasPermission("motd.reload")) { s.sendMessage(pfx + c("&cNo permission.")); return true; }
                // Re-register the ping listener after reloading
                HandlerList.unregisterAll(plugin);
                plugin.reload();
                // unregisterAll above removed every handler of this plugin, so registering the
                // same listener object again leaves it registered once rather than twice.
                plugin.getServer().getPluginManager().registerEvents(plugin.getPingListener(), plugin);
                s.sendMessage(pfx + c(plugin.getConfigManager().getCfg().getString("messages.reloaded","&aReloaded!")));
                break;
            case "info":
                if (!s.hasPermission("motd.info")) { s.sendMessage(pfx + c("&cNo permission.")); return true; }
                s.sendMessage(pfx + c("&7Server Version: &f" + plugin.getConfigManager().getServerVersion()));
                s.sendMessage(pfx + c("&7Mode: &f" + plugin.getConfigManager().getMotdMode()));
                s.sendMessage(pfx + c("&7Maintenance: " + (plugin.getConfigManager().isMaintenanceEnabled() ? "&cON":"&aOFF")));
                break;
            case "preview":
                if (!s.hasPermission("motd.preview")) { s.sendMessage(pfx + c("&cNo permission.")); return true; }
                s.sendMessage(pfx + c("&7Preview:"));
                s.sendMessage(c("&8├──────────────────"));
                // The text is requested with the flag set to true, as the listener does for
                // protocol 735 and above; each line split at newlines gets a grey border prefix
                // and is otherwise sent as returned.
                for (String line : plugin.getMotdManager().getMotd(true).split("\n"))
                    s.sendMessage(c("&8│ ") + line);
                s.sendMessage(c("&8└──────────────────"));
                break;
            // Any unknown subcommand, including the listed help, lands here.
            default: help(s, pfx);
        }
        return true;
    }

    private void help(CommandSender s, String pfx) {
        s.sendMessage(pfx + c("&e/motd reload &7- Reload config"));
        s.sendMessage(pfx + c("&e/motd info &7- Plugin info"));
        s.sendMessage(pfx + c("&e/motd preview &7- Preview MOTD"));
    }

    /**
     * A null message becomes empty text instead of passing null to the colour translator.
     */
    private String c(String t) { return ChatColor.translateAlternateColorCodes('&', t != null ? t : ""); }

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String alias, String[] args) {
        if (args.length == 1) {
            List<String> r = new ArrayList<>();
            // Only the typed text is lowercased and the names are already lowercase, so RE
            // completes to reload.
            for (String sub : SUBS) if (sub.startsWith(args[0].toLowerCase())) r.add(sub);
            return r;
        }
        return Collections.emptyList();
    }
}
