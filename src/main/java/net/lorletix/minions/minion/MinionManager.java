package net.lorletix.minions.minion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.storage.MinionRepository;

/**
 * Cache in memoria di tutti i minion.
 *
 * Indici per blocco, per id, per proprietario, per tipo e per chunk. Le
 * modifiche vengono accodate e il flush le salva in blocco nel repository.
 *
 * Tutto lo stato e' in memoria; il database serve come persistenza.
 */
public final class MinionManager {

    private final MinionsCore core;

    /**
     * byPosition is the authoritative index. Owner and chunk sets hold only positions and are
     * resolved through it, skipping positions no longer present.
     */
    private final Map<BlockPos, MinionData> byPosition = new ConcurrentHashMap<>();
    private final Map<UUID, MinionData> byId = new ConcurrentHashMap<>();
    private final Map<UUID, Set<BlockPos>> byOwner = new ConcurrentHashMap<>();
    /**
     * Counters are never removed when they reach zero; countsByType leaves out counts of zero or
     * below.
     */
    private final Map<String, AtomicInteger> byType = new ConcurrentHashMap<>();
    /** Per chunk (mondo + chunk): il load di un chunk pesca qui in O(1). */
    private final Map<String, Set<BlockPos>> byChunk = new ConcurrentHashMap<>();

    /** Entry che hanno modifiche da scrivere, indicizzate per posizione. */
    private final Map<BlockPos, MinionData> pending = new ConcurrentHashMap<>();
    /** Id rimossi da cancellare dal database. */
    private final Set<UUID> pendingDeletes = ConcurrentHashMap.newKeySet();

    public MinionManager(MinionsCore core) {
        this.core = core;
    }

    private MinionRepository repository() {
        return core.repository();
    }

    // --------------------------------------------------------- CARICAMENTO

    /** Carica tutti i minion dal database nella cache. */
    public void load() {
        // pendingDeletes is deliberately kept, so deletions queued before a reload still reach the
        // database.
        byPosition.clear();
        byId.clear();
        byOwner.clear();
        byType.clear();
        byChunk.clear();
        pending.clear();

        for (MinionData data : repository().loadAll()) {
            index(data);
        }
        core.logger().info("Caricati " + byPosition.size() + " minion da "
                + core.database().description() + ".");
    }

    private void index(MinionData data) {
        // Loaded entries are not marked dirty, so loading alone causes no writes.
        byPosition.put(data.position(), data);
        byId.put(data.id(), data);
        if (data.owner() != null) {
            byOwner.computeIfAbsent(data.owner(), k -> ConcurrentHashMap.newKeySet())
                    .add(data.position());
        }
        byChunk.computeIfAbsent(data.position().chunkKey(), k -> ConcurrentHashMap.newKeySet())
                .add(data.position());
        counter(data.type()).incrementAndGet();
    }

    private AtomicInteger counter(String type) {
        return byType.computeIfAbsent(type, k -> new AtomicInteger());
    }

    // --------------------------------------------------------- LETTURA

    public MinionData at(BlockPos pos) {
        return byPosition.get(pos);
    }

    public MinionData byId(UUID id) {
        return id == null ? null : byId.get(id);
    }

    public boolean known(BlockPos pos) {
        return byPosition.containsKey(pos);
    }

    public int size() {
        return byPosition.size();
    }

    public Collection<MinionData> all() {
        return byPosition.values();
    }

    /** Numero di minion di un owner. */
    public int ownedCount(UUID owner) {
        Set<BlockPos> set = byOwner.get(owner);
        return set == null ? 0 : set.size();
    }

    /** Minion di un owner, dal piu' recente. */
    public List<MinionData> ownedBy(UUID owner) {
        Set<BlockPos> set = byOwner.get(owner);
        if (set == null || set.isEmpty()) return List.of();

        List<MinionData> out = new ArrayList<>(set.size());
        for (BlockPos pos : set) {
            MinionData data = byPosition.get(pos);
            if (data != null) out.add(data);
        }
        // Newest first: this sorts by descending placedAt.
        out.sort((a, b) -> Long.compare(b.placedAt(), a.placedAt()));
        return out;
    }

    /** Tutti i minion in un chunk. */
    public List<MinionData> inChunk(UUID world, int chunkX, int chunkZ) {
        Set<BlockPos> set = byChunk.get(BlockPos.chunkKey(world, chunkX, chunkZ));
        if (set == null || set.isEmpty()) return List.of();
        List<MinionData> out = new ArrayList<>(set.size());
        for (BlockPos pos : set) {
            MinionData data = byPosition.get(pos);
            if (data != null) out.add(data);
        }
        return out;
    }

    /** Conteggio per tipo. */
    public int countOfType(String type) {
        AtomicInteger count = byType.get(type);
        // A counter pushed below zero by unmatched decrements reads as 0.
        return count == null ? 0 : Math.max(0, count.get());
    }

    public Map<String, Integer> countsByType() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, AtomicInteger> e : byType.entrySet()) {
            int n = e.getValue().get();
            if (n > 0) out.put(e.getKey(), n);
        }
        return out;
    }

    /** Totale prodotto da tutti i minion (somma dei produced). */
    public long totalProduced() {
        long total = 0;
        for (MinionData data : byPosition.values()) {
            total += data.produced();
        }
        return total;
    }

    // --------------------------------------------------------- SCRITTURA

    /** Registra un nuovo minion piazzato e programma il salvataggio. */
    public void register(MinionData data) {
        // An entry replaced at the same position is removed from byId and from the type count. Its
        // owner set is touched only when the owner changes, since the new entry re-adds the same
        // position. The chunk set needs no change.
        MinionData old = byPosition.put(data.position(), data);
        if (old != null && old != data) {
            byId.remove(old.id());
            counter(old.type()).decrementAndGet();
            if (old.owner() != null && !old.owner().equals(data.owner())) {
                Set<BlockPos> set = byOwner.get(old.owner());
                if (set != null) set.remove(old.position());
            }
        }
        byId.put(data.id(), data);
        if (data.owner() != null) {
            byOwner.computeIfAbsent(data.owner(), k -> ConcurrentHashMap.newKeySet())
                    .add(data.position());
        }
        byChunk.computeIfAbsent(data.position().chunkKey(), k -> ConcurrentHashMap.newKeySet())
                .add(data.position());
        // Registering the same object again does not count it twice.
        if (old != data) counter(data.type()).incrementAndGet();
        markDirty(data);
    }

    /** Rimuove un minion dalla cache e accoda la cancellazione dal DB. */
    public void unregister(MinionData data) {
        if (data == null) return;
        MinionData old = byPosition.remove(data.position());
        // The queued write is dropped so that a later flush cannot write the row back after its
        // delete.
        pending.remove(data.position());
        byId.remove(data.id());
        // byId is cleared even when the position held no entry.
        if (old == null) return;

        counter(old.type()).decrementAndGet();
        if (old.owner() != null) {
            Set<BlockPos> set = byOwner.get(old.owner());
            if (set != null) {
                set.remove(old.position());
                if (set.isEmpty()) byOwner.remove(old.owner());
            }
        }
        Set<BlockPos> chunk = byChunk.get(old.position().chunkKey());
        if (chunk != null) {
            chunk.remove(old.position());
            if (chunk.isEmpty()) byChunk.remove(old.position().chunkKey());
        }
        // The delete is attempted at once in the background; flush also drains any deletes still
        // queued.
        pendingDeletes.add(old.id());
        // La cancellazione effettiva parte subito in async, senza attendere il flush.
        core.scheduler().async(this::drainDeletes);
    }

    /** Segna un minion come modificato: verra' salvato al prossimo flush. */
    public void markDirty(MinionData data) {
        if (data == null) return;
        // Se nel frattempo e' stato rimosso, ignoriamo: non deve resuscitare.
        if (byPosition.get(data.position()) != data) return;
        data.dirty(true);
        pending.put(data.position(), data);
    }

    /** Controlla che l'entry in cache sia ancora quella passata. */
    public boolean isLive(MinionData data) {
        // This compares by identity, not equals, so a replaced entry at the same position counts
        // as not live.
        return data != null && byPosition.get(data.position()) == data;
    }

    // --------------------------------------------------------- FLUSH

    /**
     * Scrive in blocco le modifiche pendenti e le cancellazioni. Torna il
     * numero di entry scritte.
     */
    public int flush() {
        drainDeletes();
        if (pending.isEmpty()) return 0;

        // A snapshot of pending is written; entries marked after the clear wait for the next
        // flush.
        List<MinionData> batch = new ArrayList<>(pending.values());
        pending.clear();

        if (repository().saveAll(batch)) {
            for (MinionData data : batch) {
                // The dirty flag is cleared only after a successful save.
                data.dirty(false);
            }
            return batch.size();
        }

        // Fallito: rimetti in coda per il prossimo giro le entry ancora in cache.
        for (MinionData data : batch) {
            markDirty(data);
        }
        return 0;
    }

    public int pendingCount() {
        // This counts both pending writes and pending deletes.
        return pending.size() + pendingDeletes.size();
    }

    private void drainDeletes() {
        if (pendingDeletes.isEmpty()) return;
        List<UUID> batch = new ArrayList<>(pendingDeletes);
        // Only the snapshot is removed, so ids queued during the delete stay queued. On failure
        // the batch is put back for the next attempt.
        pendingDeletes.removeAll(batch);
        if (!repository().deleteAll(batch)) {
            pendingDeletes.addAll(batch);
        }
    }
}
