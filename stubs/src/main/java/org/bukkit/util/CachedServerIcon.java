// Stand-in for the Bukkit API (no registry here serves it): an icon loaded by Bukkit.loadServerIcon.
package org.bukkit.util;

import java.io.File;

public record CachedServerIcon(File file) {}
