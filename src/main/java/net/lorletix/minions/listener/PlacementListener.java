/*
 * Handles right-clicks on a block while holding an item that `core.items()` recognises as a job
 * model. The listener asks `MinionService.place` to put a minion on the block next to the clicked
 * face, then takes one item unless the player is in creative, and reports the outcome through
 * `core.messages()`. A second handler stops ordinary blocks from being placed where a registered
 * minion stands.
 */
package net.lorletix.minions.listener;

import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionService;
import net.lorletix.minions.work.JobDefinition;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Piazzamento: click destro con il modello del mestiere.
 *
 * <p>Con un modello in mano l'interazione vanilla col blocco viene
 * annullata.
 */
public final class PlacementListener implements Listener {

    private final MinionsCore core;

    /** @param core il plugin */
    public PlacementListener(MinionsCore core) {
        this.core = core;
    }

    /**
     * Tasto destro con il modello di un mestiere.
     *
     * @param event l'evento Bukkit
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Bukkit fires this event once per hand, so ignoring the off hand keeps one click from
        // being handled twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block clicked = event.getClickedBlock();
        if (clicked == null) return;

        ItemStack held = event.getItem();
        String type = core.items().typeOf(held);
        if (type == null) return;

        // con un modello in mano niente interazione vanilla
        event.setCancelled(true);

        Player player = event.getPlayer();
        // A refused permission still leaves the event cancelled, so the model item never triggers
        // its vanilla use.
        if (!player.hasPermission("shadowminions.place")) {
            core.messages().send(player, "command.no-permission", "perm", "shadowminions.place");
            return;
        }

        // The minion goes into the neighbouring block on the clicked face; clicking the top face
        // of a block at y 64 targets y 65.
        Block target = clicked.getRelative(event.getBlockFace());
        // The definition is only needed for the job name in the success message.
        JobDefinition job = core.jobs().definition(type);
        MinionService.PlaceResult result = core.minionService().place(player, target, held);

        if (result != MinionService.PlaceResult.OK) {
            refuse(player, result);
            return;
        }

        // Outside creative the held stack shrinks by one, so a stack of 1 is used up.
        if (player.getGameMode() != GameMode.CREATIVE) {
            held.setAmount(held.getAmount() - 1);
        }
        core.messages().send(player, "place.done",
                "job", core.minionService().jobName(job),
                "position", BlockPos.of(target).describe());
    }

    private void refuse(Player player, MinionService.PlaceResult result) {
        switch (result) {
            case UNKNOWN_JOB -> core.messages().send(player, "place.unknown-job");
            case OCCUPIED -> core.messages().send(player, "place.occupied");
            case WORLD_BLOCKED -> core.messages().send(player, "place.world-blocked");
            case NO_PERMISSION -> core.messages().send(player, "place.not-allowed");
            // The limit message shows the owned count and the player's limit as they stand at the
            // moment of refusal.
            case LIMIT -> core.messages().send(player, "place.limit",
                    "owned", String.valueOf(core.minions().ownedCount(player.getUniqueId())),
                    "max", String.valueOf(core.minionService().limitFor(player)));
            case CANCELLED -> core.messages().send(player, "place.cancelled");
            // `refuse` is only called for results other than OK, so any further result is dropped
            // here without a message.
            default -> { }
        }
    }

    /**
     * Niente blocchi piazzati dove si trova un minion.
     *
     * @param event l'evento
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // LOW priority cancels the placement before handlers at later priorities act on it.
        if (!core.minions().known(BlockPos.of(event.getBlock()))) return;
        event.setCancelled(true);
        core.messages().send(event.getPlayer(), "place.blocked-by-minion");
    }
}
