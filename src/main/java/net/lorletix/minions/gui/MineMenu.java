/*
 * Pages through one owner's minions; the viewer is either that owner (own true) or someone viewing
 * another player's minions. The list is reloaded from the minion registry in the constructor and
 * again on every build(), so a redrawn page reflects minions placed or removed since. Each entry
 * shows level, position, fill, stored amount, total produced and state. A shift-click opens that
 * minion's own menu with this one as parent, and a plain click calls teleport(), which checks
 * permissions and the world before moving the viewer.
 */
package net.lorletix.minions.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.core.gui.MenuLayout;
import net.lorletix.minions.core.gui.PaginatedMenu;
import net.lorletix.minions.minion.MinionData;
import net.lorletix.minions.work.JobDefinition;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Lists the minions owned by the viewer (or another player, for admins).
 * Click teleports to a minion, shift-click opens its own menu.
 */
public final class MineMenu extends PaginatedMenu {

    private final UUID owner;
    private final boolean own;
    /**
     * Not final because refreshList replaces it; total() and drawEntry read whichever copy the
     * latest refresh left.
     */
    private List<MinionData> minions;

    public MineMenu(MinionsCore core, Player viewer, UUID owner, boolean own) {
        super(core, viewer, new MenuLayout(core.configs().menu("mine"), core.messages()));
        this.owner = owner;
        this.own = own;
        refreshList();
    }

    private void refreshList() {
        this.minions = new ArrayList<>(core.minions().ownedBy(owner));
    }

    @Override
    protected Component title() {
        return layout.title(own
                ? "<gradient:#7B2FF7:#F107A3><bold>I miei minion</bold></gradient>"
                : "<gradient:#7B2FF7:#F107A3><bold>Minion di un giocatore</bold></gradient>");
    }

    @Override
    protected int rows() {
        return layout.rows(6);
    }

    @Override
    protected int total() {
        return minions.size();
    }

    @Override
    protected void build() {
        // Refreshed before drawPage, so total() and the entry indexes match the same current list.
        refreshList();
        drawPage();
        button("back", Material.ARROW, "<gray>Indietro", rows() * 9 - 5, null, click -> {
            click();
            back();
        });
        fillEmpty(layout.filler());
    }

    @Override
    protected void drawEntry(int index, int slot) {
        MinionData data = minions.get(index);
        JobDefinition job = core.jobs().definition(data.type());
        if (job == null) {
            return; // type no longer installed: leave the slot empty
        }
        // The fill ratio becomes a rounded whole percent: 0.456 gives 45.6, which rounds to 46.
        int percent = (int) Math.round(data.storage().fillRatio() * 100);
        // For a stopped minion its stopReason is used as the message key for the state text; a
        // working one shows state.working.
        List<Component> lore = core.messages().renderLines(viewer, "menu.mine.entry-lore",
                "level", String.valueOf(data.level()),
                "position", data.position().describe(),
                "fill", String.valueOf(percent),
                "stored", String.valueOf(data.storage().total()),
                "capacity", String.valueOf(data.storage().capacity()),
                "produced", String.valueOf(data.produced()),
                "state", data.stopped()
                        ? core.messages().plainOf(data.stopReason())
                        : core.messages().plainOf("state.working"));
        set(slot, layout.icon("entry", job.icon(), job.displayName(), lore, data.stopped()),
                click -> {
                    if (click.isShiftClick()) {
                        click();
                        new MinionMenu(core, viewer, data).parent(this).open();
                        return;
                    }
                    // Any click that is not a shift-click, for example a plain left or right
                    // click, leads here.
                    teleport(data);
                });
    }

    private void teleport(MinionData data) {
        if (!viewer.hasPermission("shadowminions.teleport")) {
            error();
            core.messages().send(viewer, "command.no-permission", "perm", "shadowminions.teleport");
            return;
        }
        // Another player's minion also needs the admin permission, on top of the teleport
        // permission checked first.
        if (!own && !viewer.hasPermission("shadowminions.admin")) {
            error();
            core.messages().send(viewer, "minion.not-yours");
            return;
        }
        Location where = data.position().location();
        // A null location is reported as a missing world, and the viewer is not moved.
        if (where == null) {
            error();
            core.messages().send(viewer, "teleport.no-world");
            return;
        }
        success();
        close();
        Location target = where.clone().add(0, 1, 0);
        // The direction from target to where is (0, -1, 0), so the viewer lands one block above
        // the minion, looking straight down at it.
        target.setDirection(where.toVector().subtract(target.toVector()));
        // The teleport is queued on the viewer's entity scheduler, so the done message below may
        // reach the player before the move has finished.
        core.scheduler().entity(viewer, () -> viewer.teleportAsync(target));
        core.messages().send(viewer, "teleport.done", "position", data.position().describe());
    }

    @Override
    protected ItemStack emptyIcon() {
        return layout.emptyIcon(core.messages().plainOf("menu.mine.empty"));
    }
}
