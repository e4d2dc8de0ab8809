package net.lorletix.minions.listener;

import java.util.List;

import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.minion.MinionData;
import net.lorletix.minions.work.JobDefinition;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;

/**
 * Mondi e chunk che vengono caricati.
 *
 * <p>Al caricamento di un chunk rifacciamo comparire i minion che stanno
 * in quella zona; al caricamento di un mondo i suoi minion tornano in
 * coda.
 */
public final class WorldListener implements Listener {

    private final MinionsCore core;

    /** @param core il plugin */
    public WorldListener(MinionsCore core) {
        this.core = core;
    }

    /**
     * Ogni chunk caricato richiama i suoi minion.
     *
     * @param event l'evento
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        List<MinionData> found = core.minions().inChunk(
                chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        if (found.isEmpty()) return;

        for (MinionData data : found) {
            JobDefinition job = core.jobs().definition(data.type());
            // A minion whose type has no job definition is not spawned, but it stays registered.
            if (job == null) continue;
            // il rispawn va fatto sulla region del minion
            core.scheduler().region(data.position().location(), () -> {
                // The task runs later on the region thread. The minion may have been removed by
                // then, or an entity may already exist, so both are checked again to avoid a
                // duplicate.
                if (!core.minions().isLive(data)) return;
                if (core.entities().find(data) == null) {
                    core.entities().spawn(data, job);
                }
            });
        }
    }

    /**
     * Al caricamento di un mondo rimettiamo in coda i suoi minion.
     *
     * @param event l'evento
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldLoad(WorldLoadEvent event) {
        // One timestamp serves the whole loop, so every minion of the world becomes due together,
        // one second after the load.
        long now = System.currentTimeMillis();
        int queued = 0;
        for (MinionData data : core.minions().all()) {
            // Minions are matched by world UID, not by world name.
            if (!data.position().world().equals(event.getWorld().getUID())) continue;
            // in coda con un secondo di ritardo
            core.queue().add(data, now + 1000L);
            queued++;
        }
        if (queued > 0) {
            core.logger().info("Il mondo " + event.getWorld().getName()
                    + " e' stato caricato adesso: " + queued
                    + " minion sono tornati in coda.");
        }
    }
}
