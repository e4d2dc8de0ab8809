// Test fake: the WorldGuard plug-in, whose instance wraps players for the region query.
package com.sk89q.worldguard.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class WorldGuardPlugin extends JavaPlugin {
    public Object wrapPlayer(Player player) { return player; }
}
