// Stand-in for the Bukkit API (no registry here serves it): only the members the plug-in calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
