// Test fake: the API type the void chest bridge loads by name, implemented by the tests' provider.
package net.lorletix.crazychest.api;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public interface ShadowCrazyChestAPI {
    boolean isSellChest(Location chest);

    Object sellInto(UUID owner, Location chest, ItemStack items);
}
