package net.lorletix.minions.core.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.lorletix.minions.core.config.ConfigFile;
import net.lorletix.minions.core.text.MessageService;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * What a menu looks like. The code passes every default; the menu's own file
 * ({@code menus/<name>.yml}) may override {@code title}, {@code rows},
 * {@code slots.<key>} and {@code icons.<key>.material|name|glow}.
 * Names are MiniMessage; placeholders are name/value pairs filling {@code <name>}.
 */
public final class MenuLayout {

    private final ConfigFile menu;
    private final MessageService messages;

    public MenuLayout(ConfigFile menu, MessageService messages) {
        this.menu = menu;
        this.messages = messages;
    }

    public Component title(String def, Object... placeholders) {
        return text(menu.getString("title", def), placeholders);
    }

    public int rows(int def) {
        return menu.getInt("rows", def, 1, 6);
    }

    public int slot(String key, int def) {
        return menu.getInt("slots." + key, def, 0, 53);
    }

    public ItemStack icon(String key, Material material, String name, List<Component> lore, boolean glow,
                          Object... placeholders) {
        String path = "icons." + key + ".";
        return ItemBuilder.of(menu.getMaterial(path + "material", material))
                .name(text(menu.getString(path + "name", name), placeholders))
                .lore(lore)
                .glow(menu.getBool(path + "glow", glow))
                .hideAll()
                .build();
    }

    public ItemStack filler() {
        return icon("filler", Material.GRAY_STAINED_GLASS_PANE, " ", null, false);
    }

    /** The icon a list shows when it has nothing; {@code text} is plain text. */
    public ItemStack emptyIcon(String text) {
        return icon("empty", Material.BARRIER, "<gray><text>", null, false, "text", text);
    }

    private Component text(String mini, Object... placeholders) {
        String filled = mini;
        // Values are escaped, so a name holding tags shows as written.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            filled = filled.replace("<" + placeholders[i] + ">",
                    MiniMessage.miniMessage().escapeTags(String.valueOf(placeholders[i + 1])));
        }
        return messages.parse(filled);
    }
}
