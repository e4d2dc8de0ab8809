/*
 * Builds the main inventory menu for one minion, with icons for its job stats, stored items,
 * upgrades, fuel, linked chest, selling mode, work radius and pickup. build() looks up the job
 * definition from the minion's type and computes the effective level once, then each draw method
 * places its own icon and click handler. Every handler first calls alive(), which closes the menu
 * if the minion is gone. Changing actions also call owner(), which accepts the owner or a viewer
 * with the bypass permission. Changes go through the core services or are flagged with markDirty,
 * and refresh() then rebuilds the menu from current data.
 */
package net.lorletix.minions.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.core.gui.Menu;
import net.lorletix.minions.core.gui.MenuLayout;
import net.lorletix.minions.minion.Items;
import net.lorletix.minions.minion.Levels;
import net.lorletix.minions.minion.MinionData;
import net.lorletix.minions.minion.MinionService;
import net.lorletix.minions.work.JobDefinition;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Main menu of a single minion: info, collecting, upgrading, fuel, linked chest,
 * selling, radius preview and pickup.
 */
public final class MinionMenu extends Menu {

    /**
     * Built from the "minion" menu config. It supplies the title, row count, slot positions, icons
     * and filler for every draw method.
     */
    private final MenuLayout layout;
    /**
     * The minion this menu shows. UpgradeMenu is handed the same object, so changes made there
     * show here after a rebuild.
     */
    private final MinionData data;

    public MinionMenu(MinionsCore core, Player viewer, MinionData data) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("minion"), core.messages());
        this.data = data;
    }

    @Override
    protected Component title() {
        JobDefinition job = job();
        // A missing job definition turns into "?" here, so the title can still be built after the
        // job has been removed.
        return layout.title("<gradient:#7B2FF7:#F107A3><bold><job></bold></gradient>", "job", job == null ? "?" : core.minionService().jobName(job));
    }

    @Override
    protected int rows() {
        return layout.rows(4);
    }

    /**
     * The definition is looked up by type on every call, so it is null when no job matches the
     * minion's type, and callers must check for that.
     */
    private JobDefinition job() {
        return core.jobs().definition(data.type());
    }

    /**
     * Returns false once the registry no longer holds this minion, for example after it was picked
     * up elsewhere while the menu was open. It then closes the menu and tells the viewer, so
     * handlers can simply return.
     */
    private boolean alive() {
        if (core.minions().isLive(data)) return true;
        error();
        close();
        core.messages().send(viewer, "minion.gone");
        return false;
    }

    @Override
    protected void build() {
        JobDefinition job = job();
        // With no job, only an info barrier with no click handler is placed, so none of the
        // actions below can run against an unknown job.
        if (job == null) {
            set(layout.slot("info", 4), layout.icon("info", Material.BARRIER, "<red>Questo mestiere non esiste piu'", null, false));
            fillEmpty(layout.filler());
            return;
        }
        // Computed once and passed to info, upgrade and radius, so all three icons show the same
        // level in one build.
        int level = core.minionService().effectiveLevel(data, job);

        // ---- INFO ----------------------------------------------------------------------
        drawInfo(job, level);

        // ---- COLLECT -------------------------------------------------------------------
        drawCollect();

        // ---- UPGRADE -------------------------------------------------------------------
        drawUpgrade(job, level);

        // ---- FUEL ----------------------------------------------------------------------
        drawFuel(job);

        // ---- CHEST ---------------------------------------------------------------------
        drawChest();

        // ---- SELLING -------------------------------------------------------------------
        drawSelling();

        // ---- RADIUS --------------------------------------------------------------------
        drawRadius(job, level);

        // ---- PICKUP --------------------------------------------------------------------
        drawPickup(job);

        // Runs after all draw methods, so the filler takes only the slots they left free.
        fillEmpty(layout.filler());
    }

    private void drawInfo(JobDefinition job, int level) {
        // The work interval is derived from the job's base interval, the level and the job's speed
        // bonus per level.
        long interval = Levels.intervalMillis(job.intervalMillis(), level, job.speedPerLevel());
        // "max" shows the level cap after license limits, not the job's raw maximum. "state" shows
        // the stop reason's text while the minion is stopped, otherwise the working text.
        List<Component> lore = core.messages().renderLines(viewer, "menu.minion.info-lore",
                "level", String.valueOf(level),
                "max", String.valueOf(core.license().limits().effectiveLevelCap(job.maxLevel())),
                "interval", core.messages().duration(viewer, interval),
                "radius", String.valueOf(job.radiusAt(level)),
                "produced", String.valueOf(data.produced()),
                "position", data.position().describe(),
                "state", data.stopped() ? core.messages().plainOf(data.stopReason()) : core.messages().plainOf("state.working"));
        set(layout.slot("info", 4), layout.icon("info", job.icon(), job.displayName(), lore, false));
    }

    private void drawCollect() {
        // Copied into a mutable list because a line for each stored item is appended below.
        List<Component> lore = new ArrayList<>(core.messages().renderLines(viewer, "menu.minion.collect-lore",
                "stored", String.valueOf(data.storage().total()),
                "capacity", String.valueOf(data.storage().capacity())));
        int shown = 0;
        for (Map.Entry<String, Integer> entry : data.storage().contents().entrySet()) {
            // The post-increment compares before counting up, so entries 0 to 4 are added and the
            // sixth breaks out. At most five item types are listed, in the map's iteration order.
            if (shown++ >= 5) break;
            lore.add(core.messages().render(viewer, "menu.minion.collect-line",
                    "item", Items.name(entry.getKey()), "amount", String.valueOf(entry.getValue())));
        }
        set(layout.slot("collect", 20), layout.icon("collect", Material.HOPPER, "<green><bold>Ritira</bold>", lore, false), click -> {
            if (!alive() || !owner()) return;
            // collect returns how many items were handed over. A result of zero or less means
            // nothing moved, so no refresh is needed.
            int given = core.minionService().collect(viewer, data);
            if (given <= 0) {
                error();
                core.messages().send(viewer, "collect.nothing");
                return;
            }
            success();
            core.messages().send(viewer, "collect.done", "amount", String.valueOf(given));
            // Rebuilds so the stored and capacity numbers reflect the collection.
            refresh();
        });
    }

    private void drawUpgrade(JobDefinition job, int level) {
        int cap = core.license().limits().effectiveLevelCap(job.maxLevel());
        // Maxed means the level has reached the license-limited cap, for example cap 10 and level
        // 10. The submenu still opens when maxed and handles that case itself.
        boolean maxed = level >= cap;
        set(layout.slot("upgrade", 22),
                layout.icon("upgrade", Material.EXPERIENCE_BOTTLE, "<yellow><bold>Potenzia</bold>",
                        core.messages().renderLines(viewer, maxed ? "menu.minion.upgrade-maxed" : "menu.minion.upgrade-lore",
                                "level", String.valueOf(level), "max", String.valueOf(cap)), !maxed), click -> {
            if (alive() && owner()) {
                click();
                // Setting the parent lets UpgradeMenu's back button return to this menu.
                new UpgradeMenu(core, viewer, data).parent(this).open();
            }
        });
    }

    private void drawFuel(JobDefinition job) {
        // Fuel needs all three switches: the global setting, the job's own flag and the license
        // limit. The result is captured for the click handler.
        boolean allowed = core.settings().fuelEnabled() && job.fuelAllowed() && core.license().limits().fuel();
        set(layout.slot("fuel", 24),
                layout.icon("fuel", Material.COAL, "<gold><bold>Carburante</bold>",
                        core.messages().renderLines(viewer, allowed ? "menu.minion.fuel-lore" : "menu.minion.fuel-off",
                                "time", core.messages().duration(viewer, data.fuel())), data.fuelled()), click -> {
            if (!alive() || !owner()) return;
            if (!allowed) {
                error();
                core.messages().send(viewer, "fuel.not-available");
                return;
            }
            Material held = viewer.getInventory().getItemInMainHand().getType();
            // refuel is given only the held material. A non-positive result means it is not usable
            // fuel, and the hand stays untouched.
            long added = core.minionService().refuel(data, held);
            if (added <= 0) {
                error();
                core.messages().send(viewer, "fuel.wrong-item");
                return;
            }
            // Exactly one item leaves the main-hand stack, and only after refuel has reported
            // added time.
            viewer.getInventory().getItemInMainHand().setAmount(viewer.getInventory().getItemInMainHand().getAmount() - 1);
            success();
            core.messages().send(viewer, "fuel.added", "time", core.messages().duration(viewer, added));
            refresh();
        });
    }

    private void drawChest() {
        String where = data.chest() == null ? core.messages().plainOf("menu.minion.chest-none") : data.chest().describe();
        set(layout.slot("chest", 29),
                layout.icon("chest", data.sellChest() ? Material.ENDER_CHEST : Material.CHEST, "<aqua><bold>Cassa collegata</bold>",
                        core.messages().renderLines(viewer, data.sellChest() ? "menu.minion.chest-void" : "menu.minion.chest-lore", "chest", where),
                        data.sellChest()), click -> {
            if (!alive() || !owner()) return;
            // A right-click unlinks only when a chest is linked. A right-click with no chest falls
            // through to linking, like a left-click.
            if (click.isRightClick() && data.chest() != null) {
                data.chest(null, false);
                // The data was changed directly, so it is flagged with the registry here, as in
                // the selling toggle.
                core.minions().markDirty(data);
                success();
                core.messages().send(viewer, "chest.unlinked");
                refresh();
                return;
            }
            // Links the minion or block in the viewer's sight. On failure the existing link is
            // kept and an error is shown.
            if (!linkWhatIsInFront()) {
                error();
                core.messages().send(viewer, "chest.not-looking");
                return;
            }
            success();
            // Reads sellChest() after linking, because linking decides whether the new target is a
            // sell chest.
            core.messages().send(viewer, data.sellChest() ? "chest.linked-void" : "chest.linked", "chest", data.chest().describe());
            refresh();
        });
    }

    private void drawSelling() {
        // Auto-selling needs both the global setting and the license limit.
        boolean allowed = core.settings().autoSell() && core.license().limits().autoSell();
        set(layout.slot("selling", 31),
                layout.icon("selling", data.selling() ? Material.GOLD_INGOT : Material.IRON_INGOT,
                        data.selling() ? "<green><bold>Vende quello che produce</bold>" : "<gray><bold>Tiene quello che produce</bold>",
                        core.messages().renderLines(viewer, allowed ? "menu.minion.selling-lore" : "menu.minion.selling-off"), data.selling()), click -> {
            if (!alive() || !owner()) return;
            if (!allowed) {
                error();
                core.messages().send(viewer, "sell.not-available");
                return;
            }
            // The toggle is refused while the linked chest is a sell chest, so the selling flag
            // cannot be changed in that mode.
            if (data.sellChest()) {
                error();
                core.messages().send(viewer, "sell.void-chest");
                return;
            }
            // Toggles with no chat message. The new state is shown only by the icon after refresh.
            data.selling(!data.selling());
            core.minions().markDirty(data);
            success();
            refresh();
        });
    }

    private void drawRadius(JobDefinition job, int level) {
        set(layout.slot("radius", 33),
                layout.icon("radius", Material.ENDER_EYE, "<light_purple><bold>Raggio</bold>",
                        core.messages().renderLines(viewer, "menu.minion.radius-lore",
                                "radius", String.valueOf(job.radiusAt(level)),
                                "seconds", String.valueOf(core.settings().radiusParticleSeconds())), false), click -> {
            // The radius preview checks only that the minion is live, not ownership, so any viewer
            // of the menu can use it.
            if (!alive()) return;
            click();
            close();
            // Uses the level captured when this icon was built. That value matches the data
            // because every change calls refresh().
            core.entities().showRadius(viewer, data, job.radiusAt(level));
        });
    }

    private void drawPickup(JobDefinition job) {
        set(layout.slot("pickup", 35), layout.icon("pickup", Material.BARRIER, "<red><bold>Raccogli</bold>",
                core.messages().renderLines(viewer, "menu.minion.pickup-lore"), false), click -> {
            if (!alive() || !owner()) return;
            // The menu closes before the confirmation prompt, and the callback runs later, so it
            // checks again that the minion still exists.
            close();
            core.confirmations().ask(viewer, "pickup.confirm", () -> {
                if (!core.minions().isLive(data)) {
                    core.messages().send(viewer, "minion.gone");
                    return;
                }
                MinionService.PickupResult result = core.minionService().pickup(viewer, data);
                // Each PickupResult maps to its own message. Ownership is not checked again inside
                // the callback; a NOT_YOURS result from the service covers that.
                switch (result) {
                    case OK -> core.messages().send(viewer, "pickup.done", "job", core.minionService().jobName(job));
                    case NOT_YOURS -> core.messages().send(viewer, "minion.not-yours");
                    case NO_ROOM -> core.messages().send(viewer, "pickup.no-room");
                    case UNKNOWN_JOB -> core.messages().send(viewer, "place.unknown-job");
                    case CANCELLED -> core.messages().send(viewer, "pickup.cancelled");
                }
            }, "job", core.minionService().jobName(job));
        });
    }

    /** Links the minion, or else the block, the player is looking at within six blocks. */
    private boolean linkWhatIsInFront() {
        // The entity is tried first, so a minion in sight within six blocks wins over the block
        // behind it.
        Entity entity = viewer.getTargetEntity(6);
        if (entity != null) {
            // If the entity has no minion id or no registered minion, control falls through to the
            // block check below.
            UUID id = core.entities().idOf(entity);
            if (id != null) {
                MinionData other = core.minions().byId(id);
                if (other != null) {
                    return core.deposit().linkMinion(data, other);
                }
            }
        }
        // Returns null when no block lies within six blocks, which makes the whole link fail.
        Block block = viewer.getTargetBlockExact(6);
        return block != null && core.deposit().link(data, block);
    }

    /**
     * Unlike alive(), a failed ownership check leaves the menu open and only shows an error.
     */
    private boolean owner() {
        if (core.minionService().isOwner(viewer, data)) return true;
        if (viewer.hasPermission("shadowminions.bypass.protection")) return true;
        error();
        core.messages().send(viewer, "minion.not-yours");
        return false;
    }
}
