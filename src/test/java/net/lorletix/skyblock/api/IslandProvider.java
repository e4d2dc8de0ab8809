// Test fake: the API type the island bridge loads by name; the tests' provider answers islandAt.
package net.lorletix.skyblock.api;

import java.util.UUID;

import org.bukkit.Location;

public interface IslandProvider {
    String islandAt(Location where);

    default String islandOf(UUID owner) { return null; }

    default long levelOf(String island) { return 0L; }

    default Boolean canBuild(UUID player, Location where) { return null; }

    default boolean isSkyblockWorld(Location where) { return true; }
}
