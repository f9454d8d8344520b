// Stand-in for the Bukkit API (no registry here serves it): only the members the plug-in calls.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);
}
