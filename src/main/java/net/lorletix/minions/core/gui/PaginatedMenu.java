package net.lorletix.minions.core.gui;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.minions.MinionsCore;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * A menu listing entries page by page: every row but the last holds entries, the
 * last row holds the page buttons and whatever the subclass adds.
 */
public abstract class PaginatedMenu extends Menu {

    protected final MenuLayout layout;
    private int page;

    protected PaginatedMenu(MinionsCore core, Player viewer, MenuLayout layout) {
        super(core, viewer);
        this.layout = layout;
    }

    protected abstract int total();

    /** Draws entry {@code index} into {@code slot}. */
    protected abstract void drawEntry(int index, int slot);

    protected abstract ItemStack emptyIcon();

    protected void drawPage() {
        int perPage = (rows() - 1) * 9;
        int total = total();
        if (total == 0) {
            set(layout.slot("empty", 9 * ((rows() - 1) / 2) + 4), emptyIcon());
            return;
        }
        int pages = (total + perPage - 1) / perPage;
        // The list may have shrunk since the page was chosen.
        page = Math.min(page, pages - 1);
        int first = page * perPage;
        for (int slot = 0; slot < perPage && first + slot < total; slot++) {
            drawEntry(first + slot, slot);
        }
        List<Component> lore = List.of(core.messages().render(viewer, "menu.page.lore",
                "page", String.valueOf(page + 1), "pages", String.valueOf(pages)));
        if (page > 0) {
            button("previous", Material.ARROW, "<yellow>Pagina precedente", rows() * 9 - 6, lore, click -> turn(-1));
        }
        if (page < pages - 1) {
            button("next", Material.ARROW, "<yellow>Pagina successiva", rows() * 9 - 4, lore, click -> turn(1));
        }
    }

    private void turn(int delta) {
        click();
        page += delta;
        refresh();
    }

    protected void button(String key, Material material, String name, int slot, List<Component> lore,
                          Consumer<InventoryClickEvent> handler) {
        set(layout.slot(key, slot), layout.icon(key, material, name, lore, false), handler);
    }
}
