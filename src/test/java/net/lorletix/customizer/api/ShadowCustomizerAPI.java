// Test fake: the API type the customizer bridge loads by name, implemented by the tests' provider.
package net.lorletix.customizer.api;

import org.bukkit.inventory.ItemStack;

public interface ShadowCustomizerAPI {
    ItemStack createItem(String id, int amount);
}
