package net.lorletix.minions.core.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Builds an item with a name and lore shown upright rather than in the default italics. */
public final class ItemBuilder {

    private final ItemStack item;
    private final ItemMeta meta;

    private ItemBuilder(Material material) {
        this.item = new ItemStack(material);
        // Air has no meta: the builder then gives the bare item.
        this.meta = item.getItemMeta();
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(material);
    }

    public ItemBuilder name(Component name) {
        if (meta != null) meta.displayName(upright(name));
        return this;
    }

    public ItemBuilder lore(List<Component> lore) {
        if (meta != null && lore != null) meta.lore(lore.stream().map(ItemBuilder::upright).toList());
        return this;
    }

    /** Only a true value adds the glint, so items that shine by themselves keep it. */
    public ItemBuilder glow(boolean glow) {
        if (meta != null && glow) meta.setEnchantmentGlintOverride(true);
        return this;
    }

    public ItemBuilder hideAll() {
        if (meta != null) meta.addItemFlags(ItemFlag.values());
        return this;
    }

    public ItemStack build() {
        if (meta != null) item.setItemMeta(meta);
        return item;
    }

    private static Component upright(Component text) {
        return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
