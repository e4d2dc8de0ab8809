// Stand-in for Paper: what a living entity wears and holds.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * Covers only the hands and head; Paper also has chest, legs and feet slots.
 */
public class EntityEquipment {

    private final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = slots.get(slot);
        return item == null ? new ItemStack(Material.AIR, 0) : item.clone();
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.isEmpty()) slots.remove(slot);
        else slots.put(slot, item.clone());
    }

    public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }
    public void setHelmet(ItemStack item) { setItem(EquipmentSlot.HEAD, item); }
}
