/*
 * Lists every installed minion type as one page entry each, from a copy of the job registry taken
 * when the menu is made. The paged base menu uses total() for the count and, through drawPage(),
 * calls drawEntry(index, slot) to draw each job: its level-one stats, up to five produce lines and
 * a price when one applies. A back button and filler fill out the page.
 */
package net.lorletix.minions.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.core.gui.MenuLayout;
import net.lorletix.minions.core.gui.PaginatedMenu;
import net.lorletix.minions.minion.Items;
import net.lorletix.minions.minion.Levels;
import net.lorletix.minions.work.JobDefinition;
import net.lorletix.minions.work.Produce;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Browse the available minion types. */
public final class JobsMenu extends PaginatedMenu {

    /**
     * Copied once in the constructor, so a type added later shows up only in a newly opened menu.
     */
    private final List<JobDefinition> jobs;

    public JobsMenu(MinionsCore core, Player viewer) {
        super(core, viewer, new MenuLayout(core.configs().menu("jobs"), core.messages()));
        this.jobs = new ArrayList<>(core.jobs().all());
    }

    @Override
    protected Component title() {
        return layout.title("<gradient:#7B2FF7:#F107A3><bold>I mestieri</bold></gradient>");
    }

    @Override
    protected int rows() {
        return layout.rows(5);
    }

    @Override
    protected int total() {
        return jobs.size();
    }

    @Override
    protected void build() {
        drawPage();
        // Slot rows*9-5 is the middle of the bottom row: with the default five rows, 45 - 5 = 40,
        // the fifth of slots 36 to 44.
        button("back", Material.ARROW, "<gray>Indietro", rows() * 9 - 5, null, click -> {
            click();
            back();
        });
        fillEmpty(layout.filler());
    }

    @Override
    protected void drawEntry(int index, int slot) {
        JobDefinition job = jobs.get(index);
        // Interval, radius and storage are shown as they are at level 1; only the max line uses
        // the license's effective level cap.
        int level = 1;
        List<Component> lore = new ArrayList<>(core.messages().renderLines(viewer, "menu.jobs.entry-lore",
                "interval", core.messages().duration(viewer,
                        Levels.intervalMillis(job.intervalMillis(), level, job.speedPerLevel())),
                "radius", String.valueOf(job.radiusAt(level)),
                "storage", String.valueOf(job.storageAt(level)),
                "max", String.valueOf(core.license().limits().effectiveLevelCap(job.maxLevel())),
                "placed", String.valueOf(core.minions().countOfType(job.id()))));
        int shown = 0;
        // Lists at most five valid produce entries.
        for (Produce produce : job.produce()) {
            // Invalid entries never count, because the && stops before shown++; a range of 2 to 5
            // reads "2-5", while equal bounds such as 3 to 3 read just "3".
            if (produce.valid() && shown++ < 5) {
                lore.add(core.messages().render(viewer, "menu.jobs.entry-produce",
                        "item", Items.name(produce.key()),
                        "amount", produce.min() == produce.max()
                                ? String.valueOf(produce.max()) : produce.min() + "-" + produce.max()));
            }
        }
        // The price line needs both a sellable job and an available economy; if either is missing,
        // the line is left out.
        if (job.sellable() && core.economy().available()) {
            lore.add(core.messages().render(viewer, "menu.jobs.entry-price",
                    "price", core.economy().format(job.cost(), job.currency())));
        }
        set(slot, layout.icon("entry", job.icon(), job.displayName(), lore, false));
    }

    @Override
    protected ItemStack emptyIcon() {
        return layout.emptyIcon(core.messages().plainOf("menu.jobs.empty"));
    }
}
