/*
 * Shows an upgrade screen for one minion, with its current stats, a preview of the next level, and
 * a button that spends the configured upgrade item for XP. build() resolves the job, then computes
 * the level cap, the effective level, the XP span of the current level and the progress within it,
 * and passes these to the draw methods. The item button checks liveness and ownership itself,
 * consumes one held item and adds XP. It applies the new level when the XP now reaches a level
 * above the stored one, then refresh() rebuilds the screen. The back button calls back(), which
 * returns to the parent menu set by the opener.
 */
package net.lorletix.minions.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.core.gui.Menu;
import net.lorletix.minions.core.gui.MenuLayout;
import net.lorletix.minions.minion.Items;
import net.lorletix.minions.minion.Levels;
import net.lorletix.minions.minion.MinionData;
import net.lorletix.minions.work.JobDefinition;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Upgrade screen: current level, the next level, and how to get there.
 */
public final class UpgradeMenu extends Menu {

    private final MenuLayout layout;
    private final MinionData data;

    public UpgradeMenu(MinionsCore core, Player viewer, MinionData data) {
        super(core, viewer);
        // Uses the "upgrade" menu config, separate from the main minion menu's layout.
        this.layout = new MenuLayout(core.configs().menu("upgrade"), core.messages());
        this.data = data;
    }

    @Override
    protected Component title() {
        return layout.title("<gradient:#7B2FF7:#F107A3><bold>Potenzia</bold></gradient>");
    }

    @Override
    protected int rows() {
        return layout.rows(3);
    }

    @Override
    protected void build() {
        // Same fallback as the main menu: an unknown job gives one barrier icon and no upgrade
        // actions.
        JobDefinition job = core.jobs().definition(data.type());
        if (job == null) {
            set(layout.slot("current", 13), layout.icon("current", Material.BARRIER, "<red>Questo mestiere non esiste piu'", null, false));
            fillEmpty(layout.filler());
            return;
        }

        // The cap combines the job's maximum level with the license limits, so a free license can
        // stop below the job's maximum.
        int cap = core.license().limits().effectiveLevelCap(job.maxLevel());
        int level = core.minionService().effectiveLevel(data, job);
        boolean maxed = level >= cap;
        // needed is the XP size of the current level and into is the progress within it, so the
        // lore reads like "into / needed".
        long needed = Levels.xpForNext(level, job.xpBase(), job.xpGrowth());
        long into = Levels.xpInto(data.xp(), level, job.xpBase(), job.xpGrowth());

        drawCurrent(job, level, cap, into, needed, maxed);
        drawNext(job, level, cap, maxed);
        drawItem(job, cap, maxed);

        set(layout.slot("back", rows() * 9 - 5), layout.icon("back", Material.ARROW, "<gray>Indietro", null, false), click -> {
            // The back button's default slot rows()*9-5 is the centre of the bottom row. With 3
            // rows this is 27 - 5 = 22, the middle of slots 18 to 26.
            click();
            back();
        });
        fillEmpty(layout.filler());
    }

    private void drawCurrent(JobDefinition job, int level, int cap, long into, long needed, boolean maxed) {
        // All current-level figures (interval, yield, radius, storage) are derived from the same
        // level.
        long interval = Levels.intervalMillis(job.intervalMillis(), level, job.speedPerLevel());
        List<Component> lore = core.messages().renderLines(viewer, maxed ? "menu.upgrade.current-maxed" : "menu.upgrade.current-lore",
                "level", String.valueOf(level),
                "max", String.valueOf(cap),
                "xp", String.valueOf(into),
                "needed", String.valueOf(needed),
                "interval", core.messages().duration(viewer, interval),
                "yield", String.valueOf(Levels.yieldAmount(job.baseAmount(), level, job.yieldPerLevel())),
                "radius", String.valueOf(job.radiusAt(level)),
                "storage", String.valueOf(job.storageAt(level)));
        set(layout.slot("current", 11), layout.icon("current", job.icon(), job.displayName(), lore, false));
    }

    private void drawNext(JobDefinition job, int level, int cap, boolean maxed) {
        // At the cap the preview becomes a barrier. Its reason text depends on whether the license
        // is premium.
        if (maxed) {
            set(layout.slot("next", 13), layout.icon("next", Material.BARRIER, "<gray><bold>Livello massimo</bold>",
                    core.messages().renderLines(viewer, "menu.upgrade.next-maxed",
                            "max", String.valueOf(cap),
                            "reason", core.license().isPremium()
                                    ? core.messages().plainOf("menu.upgrade.reason-job")
                                    : core.messages().plainOf("menu.upgrade.reason-free")), false));
            return;
        }
        // The preview recomputes each stat for one level higher with the same formulas as
        // drawCurrent.
        int next = level + 1;
        long interval = Levels.intervalMillis(job.intervalMillis(), next, job.speedPerLevel());
        set(layout.slot("next", 13), layout.icon("next", Material.EXPERIENCE_BOTTLE, "<green><bold>Livello <level></bold>",
                core.messages().renderLines(viewer, "menu.upgrade.next-lore",
                        "level", String.valueOf(next),
                        "interval", core.messages().duration(viewer, interval),
                        "yield", String.valueOf(Levels.yieldAmount(job.baseAmount(), next, job.yieldPerLevel())),
                        "radius", String.valueOf(job.radiusAt(next)),
                        "storage", String.valueOf(job.storageAt(next))), true, "level", String.valueOf(next)));
    }

    private void drawItem(JobDefinition job, int cap, boolean maxed) {
        Material item = core.settings().upgradeItem();
        set(layout.slot("item", 15), layout.icon("item", item, "<yellow><bold>Usa un potenziamento</bold>",
                core.messages().renderLines(viewer, "menu.upgrade.item-lore",
                        "item", Items.name(item.name()),
                        "xp", String.valueOf(core.settings().upgradeXp())), false), click -> {
            // The liveness and ownership checks are repeated inline because this menu can stay
            // open after the minion changes hands or is removed.
            if (!core.minions().isLive(data)) {
                error();
                close();
                core.messages().send(viewer, "minion.gone");
                return;
            }
            if (!core.minionService().isOwner(viewer, data) && !viewer.hasPermission("shadowminions.bypass.protection")) {
                error();
                core.messages().send(viewer, "minion.not-yours");
                return;
            }
            // maxed was computed at build time. Every successful click calls refresh(), so it
            // stays current between clicks.
            if (maxed) {
                error();
                core.messages().send(viewer, "upgrade.maxed", "max", String.valueOf(cap));
                return;
            }
            ItemStack held = viewer.getInventory().getItemInMainHand();
            if (held.getType() != item) {
                error();
                core.messages().send(viewer, "upgrade.wrong-item", "item", Items.name(item.name()));
                return;
            }
            // One item is consumed before the XP is added. The type check above guarantees it is
            // the configured upgrade item.
            held.setAmount(held.getAmount() - 1);
            data.addXp(core.settings().upgradeXp());

            // The level reached by the new total XP is compared with the stored level, not the
            // effective level.
            int reached = Levels.levelFor(data.xp(), job.xpBase(), job.xpGrowth(), cap);
            if (reached > data.level()) {
                // A level-up goes through the service. Otherwise only XP changed, so the data is
                // flagged dirty directly so it is not lost.
                core.minionService().applyLevel(data, job, reached);
                success();
                core.messages().send(viewer, "upgrade.level-up", "level", String.valueOf(reached));
            } else {
                click();
                core.minions().markDirty(data);
                core.messages().send(viewer, "upgrade.xp-added", "xp", String.valueOf(core.settings().upgradeXp()));
            }
            refresh();
        });
    }
}
