// Stand-in for Paper: an inventory - a row of slots with stacking, as chests and menus have.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return slots.length; }
    public void clear() { Arrays.fill(slots, null); }

    /** Stand-in: the title the inventory was made with. */
    public Component title() { return title; }

    /** The live stack in the slot, or null when the slot is empty. */
    public ItemStack getItem(int index) {
        if (slots[index] != null && slots[index].isEmpty()) slots[index] = null;
        return slots[index];
    }

    public void setItem(int index, ItemStack item) { slots[index] = item == null || item.isEmpty() ? null : item.clone(); }

    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) if (getItem(i) == null) return i;
        return -1;
    }

    /** Tops up similar stacks, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            if (item == null || item.isEmpty()) continue;
            int remaining = item.getAmount();
            int max = Math.min(item.getMaxStackSize(), 64);
            for (int i = 0; i < slots.length && remaining > 0; i++) {
                ItemStack slot = getItem(i);
                if (slot == null || !slot.isSimilar(item) || slot.getAmount() >= max) continue;
                int moved = Math.min(remaining, max - slot.getAmount());
                slot.setAmount(slot.getAmount() + moved);
                remaining -= moved;
            }
            for (int i = 0; i < slots.length && remaining > 0; i++) {
                if (getItem(i) != null) continue;
                slots[i] = item.clone();
                slots[i].setAmount(Math.min(remaining, max));
                remaining -= slots[i].getAmount();
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                left.put(index, rest);
            }
        }
        return left;
    }
}
