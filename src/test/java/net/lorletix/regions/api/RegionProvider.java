// Test fake: the API type the region bridge loads by name, implemented by the tests' provider.
package net.lorletix.regions.api;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface RegionProvider {
    boolean canBuild(Player player, Location where);
}
