package net.lorletix.minions.listener;

import java.util.UUID;

import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.gui.MinionMenu;
import net.lorletix.minions.minion.MinionData;
import net.lorletix.minions.minion.MinionService;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Click sui minion: apre il menu', oppure lo raccoglie con Shift.
 *
 * <p>Blocca anche la manipolazione e, se configurato, i danni ai minion.
 */
public final class InteractListener implements Listener {

    private final MinionsCore core;

    /** @param core il plugin */
    public InteractListener(MinionsCore core) {
        this.core = core;
    }

    /**
     * Click con il destro o, se accovacciati, ritiro del minion.
     *
     * @param event l'evento
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInteract(PlayerInteractAtEntityEvent event) {
        // The event fires once for each hand. Keeping only the main hand stops the menu or the
        // pickup from running twice on one click.
        if (event.getHand() != EquipmentSlot.HAND) return;
        MinionData data = minionOf(event.getRightClicked());
        if (data == null) return;

        // sui minion l'interazione vanilla viene sempre annullata
        event.setCancelled(true);

        Player player = event.getPlayer();
        // Sneaking is checked before the gui permission, so picking up does not need
        // shadowminions.gui. It has its own permission check in pickup.
        if (player.isSneaking()) {
            pickup(player, data);
            return;
        }
        if (!player.hasPermission("shadowminions.gui")) {
            core.messages().send(player, "command.no-permission", "perm", "shadowminions.gui");
            return;
        }
        // Admins may open any player's menu. For pickup, ownership is judged by the result the
        // service returns, not by this bypass.
        if (!core.minionService().isOwner(player, data)
                && !player.hasPermission("shadowminions.admin")) {
            core.messages().send(player, "minion.not-yours");
            return;
        }
        new MinionMenu(core, player, data).open();
    }

    /**
     * Riprende il minion in mano al player.
     *
     * @param player chi agisce
     * @param data   il minion
     */
    private void pickup(Player player, MinionData data) {
        if (!player.hasPermission("shadowminions.pickup")) {
            core.messages().send(player, "command.no-permission",
                    "perm", "shadowminions.pickup");
            return;
        }
        MinionService.PickupResult result = core.minionService().pickup(player, data);
        switch (result) {
            case OK -> core.messages().send(player, "pickup.done",
                    "job", core.minionService().jobName(core.jobs().definition(data.type())));
            case NOT_YOURS -> core.messages().send(player, "minion.not-yours");
            case NO_ROOM -> core.messages().send(player, "pickup.no-room");
            case UNKNOWN_JOB -> core.messages().send(player, "place.unknown-job");
            case CANCELLED -> core.messages().send(player, "pickup.cancelled");
            // Any other result sends no message.
            default -> { }
        }
    }

    /**
     * Niente manipolazione dell'equipaggiamento dei minion.
     *
     * @param event l'evento
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onManipulate(PlayerArmorStandManipulateEvent event) {
        // Only minion entities are protected; other armor stands keep vanilla behaviour.
        if (minionOf(event.getRightClicked()) == null) return;
        event.setCancelled(true);
    }

    /**
     * Se la protezione e' attiva, i minion non subiscono danni.
     *
     * @param event l'evento
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Although the setting is named for explosions, it gates every damage cause, because
        // EntityDamageEvent covers all of them.
        if (!core.settings().protectFromExplosions()) return;
        if (minionOf(event.getEntity()) == null) return;
        event.setCancelled(true);
    }

    private MinionData minionOf(Entity entity) {
        // An entity with no minion id gives null, and so does an id with no registered minion.
        // Every handler treats null as "not a minion".
        UUID id = core.entities().idOf(entity);
        return id == null ? null : core.minions().byId(id);
    }
}
