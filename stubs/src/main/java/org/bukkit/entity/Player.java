// Stand-in for the Bukkit API (no registry here serves it): only the members the plug-in and the
// stand-in server call.
package org.bukkit.entity;

public interface Player {

    String getName();
}
