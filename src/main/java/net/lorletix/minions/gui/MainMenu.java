/*
 * Builds the three-row entry menu: icons for the viewer's own minions, the list of minion types
 * and the help text, plus a footer with the plugin version and the active plan's limits. Slots
 * come from the menu layout config, with defaults used when the config gives none. The mine and
 * jobs icons open child menus with this menu set as their parent, so their back buttons return
 * here. The help icon closes the menu and sends the help message in chat.
 */
package net.lorletix.minions.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.core.gui.Menu;
import net.lorletix.minions.core.gui.MenuLayout;
import net.lorletix.minions.license.LicenseService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The main entry menu of the minion GUI. */
public final class MainMenu extends Menu {

    private final MenuLayout layout;

    public MainMenu(MinionsCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("main"), core.messages());
    }

    @Override
    protected Component title() {
        return layout.title("<gradient:#7B2FF7:#F107A3><bold>Minion</bold></gradient>");
    }

    @Override
    protected int rows() {
        return layout.rows(3);
    }

    @Override
    protected void build() {
        // The owned count and the limit below fill the placeholders of the mine icon's lore.
        int owned = core.minions().ownedCount(viewer.getUniqueId());
        // A negative limit is shown as "-" in the lore instead of a number.
        int limit = core.minionService().limitFor(viewer);

        set(layout.slot("mine", 11), layout.icon("mine", Material.PLAYER_HEAD,
                "<aqua><bold>I miei minion</bold>",
                List.of(core.messages().render(viewer, "menu.main.mine-lore",
                        "owned", String.valueOf(owned),
                        "max", limit < 0 ? "-" : String.valueOf(limit))),
                false), click -> {
            click();
            // own is true because the owner is the viewer, so MineMenu lets teleports through
            // without the admin permission.
            new MineMenu(core, viewer, viewer.getUniqueId(), true).parent(this).open();
        });

        set(layout.slot("jobs", 13), layout.icon("jobs", Material.IRON_PICKAXE,
                "<yellow><bold>I mestieri</bold>",
                List.of(core.messages().render(viewer, "menu.main.jobs-lore",
                        "count", String.valueOf(core.jobs().size()))),
                false), click -> {
            click();
            // Setting this menu as parent gives the jobs list's back button somewhere to return
            // to.
            new JobsMenu(core, viewer).parent(this).open();
        });

        set(layout.slot("help", 15), layout.icon("help", Material.KNOWLEDGE_BOOK,
                "<green><bold>Come funziona</bold>",
                core.messages().renderLines(viewer, "menu.main.help-lore"),
                false), click -> {
            click();
            // The inventory is closed before the help message is sent, so the reply arrives in
            // plain chat.
            close();
            core.messages().send(viewer, "command.help");
        });

        // Footer icon with the version and the limits of the active plan.
        set(layout.slot("version", rows() * 9 - 1), versionIcon());

        fillEmpty(layout.filler());
    }

    /**
     * Used by build at slot rows*9-1, 26 with three rows, the bottom-right corner. A premium
     * license selects the nether star, the premium title and the premium lore key; otherwise paper
     * and the free-version texts are used. In both cases the lore shows the version and the
     * license limits for max minions per player, max level and the offline hours cap.
     */
    private ItemStack versionIcon() {
        LicenseService license = core.license();
        boolean premium = license.isPremium();
        return layout.icon("version",
                premium ? Material.NETHER_STAR : Material.PAPER,
                premium ? "<light_purple><bold>Premium</bold>" : "<gray><bold>Versione gratuita</bold>",
                core.messages().renderLines(viewer,
                        premium ? "menu.main.version-premium" : "menu.main.version-free",
                        "version", core.version(),
                        "max", String.valueOf(license.limits().maxMinionsPerPlayer()),
                        "level", String.valueOf(license.limits().maxLevel()),
                        "hours", String.valueOf(license.limits().offlineHoursCap())),
                premium, "version", core.version());
    }
}
