// Stand-in for Paper: a stack of items, with its meta.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int value) { amount = value; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    /** A copy of the meta (a fresh one when none is set yet); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        if (meta != null) return meta.clone();
        // Only player and zombie heads get a SkullMeta here; Paper picks a meta class for each
        // material, such as BookMeta.
        return type == Material.PLAYER_HEAD || type == Material.ZOMBIE_HEAD ? new SkullMeta() : new ItemMeta();
    }

    /**
     * Takes any meta for a non-air type; Paper refuses meta that does not fit the material.
     */
    public boolean setItemMeta(ItemMeta value) {
        if (type.isAir()) return false;
        meta = value == null ? null : value.clone();
        return true;
    }

    /** Same type and same meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
