// Test fake: the adapter the region bridge turns Bukkit locations with.
package com.sk89q.worldedit.bukkit;

import org.bukkit.Location;

public final class BukkitAdapter {
    public static Location adapt(Location location) { return location; }
}
