package net.lorletix.minions.minion;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.api.event.MinionLevelUpEvent;
import net.lorletix.minions.api.event.MinionPickupEvent;
import net.lorletix.minions.api.event.MinionPlaceEvent;
import net.lorletix.minions.api.event.MinionProduceEvent;
import net.lorletix.minions.integration.ObjectiveBridge;
import net.lorletix.minions.work.Job;
import net.lorletix.minions.work.JobContext;
import net.lorletix.minions.work.JobDefinition;
import net.lorletix.minions.work.Yield;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Orchestrazione del ciclo di vita di un minion: turno, produzione, livelli,
 * piazzamento e recupero.
 *
 * <p>Qui si trovano produzione, consumo del carburante, riempimento dello
 * stoccaggio, ripresa a tempo o dopo il prelievo, livelli con capacità e raggio,
 * permessi di costruzione e limite di posizionamento. Per il catch-up offline si
 * rimanda a {@link OfflineProduction}.</p>
 */
public final class MinionService {

    /** Ripresa quando il chunk non è caricato. */
    private static final long UNLOADED_RETRY = 30_000L;
    /** Ripresa per un minion pieno o senza nulla da fare. */
    private static final long IDLE_RETRY = 30_000L;
    /** Pausa più lunga quando manca il permesso di costruire. */
    private static final long DENIED_RETRY = 60_000L;

    private static final String LIMIT_PREFIX = "shadowminions.limit.";

    private final MinionsCore core;

    public MinionService(MinionsCore core) {
        this.core = core;
    }

    // =======================================================================
    // Turno
    // =======================================================================

    /**
     * Serve un minion: calcola la maturazione offline, produce, deposita, attribuisce
     * punti, cambia stato e ricalcola il turno.
     *
     * @return il momento in ms epoch del prossimo turno
     */
    public long serve(MinionData minion, long now) {
        JobDefinition definition = core.jobs().definition(minion.type());
        Job job = core.jobs().engineOf(definition);
        if (definition == null || job == null) {
            stop(minion, "stop.unknown-job");
            // With no known job, the minion is stopped and retried after 300000 ms (5 minutes).
            return now + 300_000L;
        }

        // Chunk non caricato: riprova più tardi senza consumare il tempo maturato.
        if (!minion.position().loaded()) {
            // This returns before mature, so lastWorkAt is untouched and the time while unloaded
            // is caught up later.
            return now + UNLOADED_RETRY;
        }

        int level = effectiveLevel(minion, definition);
        long interval = Levels.intervalMillis(definition.intervalMillis(), level,
                definition.speedPerLevel());
        OfflineProduction.Result maturity = mature(minion, definition, interval, now);

        // Nessun ciclo maturato: si aspetta il prossimo.
        if (!maturity.any()) {
            // Nothing is consumed here, so time shorter than one interval carries over to the next
            // turn.
            return dueFrom(minion, interval, now);
        }

        int radius = definition.radiusAt(level);
        JobContext ctx = new JobContext(core, minion, definition, level, radius, now, true);

        // Senza permesso di costruire il tempo maturato si consuma senza produrre
        // né bruciare carburante, e il minion si ferma.
        if (job.touchesBlocks() && !core.protection().canWork(minion, radius)) {
            // consume advances lastWorkAt, so the time spent while denied is never caught up
            // later.
            consume(minion, maturity);
            stop(minion, "stop.no-permission");
            return now + DENIED_RETRY;
        }

        if (!hasRoom(minion, definition)) {
            consume(minion, maturity);
            // The reason is read before stop overwrites it. Otherwise the transition could not be
            // detected.
            boolean alreadyStopped = "stop.full".equals(minion.stopReason());
            stop(minion, "stop.full");
            // Avvisa il proprietario solo alla transizione, non a ogni nuovo tentativo.
            if (!alreadyStopped) {
                warnFull(minion);
            }
            return now + IDLE_RETRY;
        }

        if (!job.ready(ctx)) {
            // Niente da fare non significa essere in panne: ritenta con calma.
            consume(minion, maturity);
            stop(minion, "stop.nothing-to-do");
            return now + IDLE_RETRY;
        }

        // cycles includes fuel cycles and normal cycles, already limited by maxCyclesPerTurn.
        Yield produced = job.run(ctx, maturity.cycles());
        Deposit.Result delivered = core.deposit().deliver(minion, produced, true);

        // Fuel is burned only on this producing path. The stop paths above consume time but leave
        // fuel untouched.
        consume(minion, maturity);
        minion.burnFuel(maturity.fuelUsed());
        // Conta come prodotto soltanto ciò che è stato davvero depositato.
        minion.addProduced(delivered.stored());

        // Un minion fermo che ha consegnato senza riempirsi torna attivo.
        boolean wasStopped = minion.stopped();
        if (delivered.full()) {
            // Anche qui l'avviso arriva alla transizione: il turno seguente lo trova già fermo.
            if (!"stop.full".equals(minion.stopReason())) warnFull(minion);
            stop(minion, "stop.full");
        } else if (wasStopped) {
            // The reason is cleared directly because stop only sets a reason. markDirty below
            // persists the change.
            minion.stopReason(null);
            core.entities().nameplate(minion, definition);
        }

        grantXp(minion, definition, produced.actions());
        core.minions().markDirty(minion);
        core.entities().swing(minion);
        announce(minion, produced, maturity.cycles(), delivered);

        return dueFrom(minion, interval, now);
    }

    /** Calcola quanto è maturato dall'ultimo turno, carburante compreso. */
    private OfflineProduction.Result mature(MinionData minion, JobDefinition definition,
                                            long interval, long now) {
        long elapsed = Math.max(0L, now - minion.lastWorkAt());
        // When offline catch-up is not allowed, the cap is one interval. For example, interval
        // 10000 and elapsed 35000 gives available 10000 and discarded 25000.
        long capMillis = !definition.offlineAllowed()
                ? interval
                : OfflineProduction.capMillis(core.license().limits()
                        .effectiveOfflineHours(core.settings().offlineHours()));

        boolean fuelCounts = core.settings().fuelEnabled()
                && definition.fuelAllowed()
                && core.license().limits().fuel();
        // When fuel does not count, every cycle runs at the normal interval.
        long fuelRemaining = fuelCounts ? minion.fuel() : 0L;
        // For example, interval 20000 and fuelIntervalMultiplier 0.5 give 10000 ms per fuel cycle.
        // The result is never below 1000 ms.
        long fuelInterval = Math.max(Levels.FLOOR_MILLIS,
                Math.round(interval * core.settings().fuelIntervalMultiplier()));

        return OfflineProduction.compute(elapsed, interval, fuelInterval, fuelRemaining,
                capMillis, core.settings().maxCyclesPerTurn());
    }

    /** Fa avanzare il tempo di lavoro del maturato e dello scartato. */
    private void consume(MinionData minion, OfflineProduction.Result maturity) {
        // Discarded time is advanced too, so time beyond the cap is dropped instead of being
        // recounted every turn.
        minion.advance(maturity.consumed() + maturity.discarded());
    }

    /**
     * Calcola il prossimo turno: un intervallo dopo l'ultimo lavoro, ma mai prima
     * di un periodo della coda da adesso.
     */
    private long dueFrom(MinionData minion, long interval, long now) {
        // One tick is 50 ms. For example, a queue period of 20 ticks puts the floor at now + 1000
        // ms.
        long floor = now + core.settings().queuePeriodTicks() * 50L;
        return Math.max(floor, minion.lastWorkAt() + interval);
    }

    /**
     * Il minion ha spazio nello stoccaggio? Chi vende direttamente, o ha un
     * contenitore di vendita collegato, non accumula nello stoccaggio.
     */
    private boolean hasRoom(MinionData minion, JobDefinition definition) {
        // A job with recipes and nothing in produce never needs storage room.
        if (definition.produce().isEmpty() && !definition.recipes().isEmpty()) {
            return true;
        }
        if (minion.selling() || (minion.chest() != null && minion.sellChest())) {
            return true;
        }
        // Un contenitore caricato assorbe il prodotto.
        if (minion.chest() != null && minion.chest().loaded()) {
            return true;
        }
        return !minion.storage().isFull();
    }

    // =======================================================================
    // Stato, livello, energia, effetti
    // =======================================================================

    private void stop(MinionData minion, String reasonKey) {
        // Già fermo per lo stesso motivo: niente salvataggio né targa da aggiornare.
        if (reasonKey.equals(minion.stopReason())) {
            // stop is idempotent per reason, which avoids repeated saves and nameplate updates.
            return;
        }
        minion.stopReason(reasonKey);
        core.minions().markDirty(minion);
        JobDefinition definition = core.jobs().definition(minion.type());
        if (definition != null) {
            core.entities().nameplate(minion, definition);
        }
    }

    private void warnFull(MinionData minion) {
        if (!core.settings().warnWhenFull()) {
            return;
        }
        Player owner = Bukkit.getPlayer(minion.owner());
        if (owner == null) {
            return;
        }
        JobDefinition definition = core.jobs().definition(minion.type());
        core.messages().send(owner, "minion.full",
                "job", jobName(definition), "position", minion.position().describe());
    }

    private void grantXp(MinionData minion, JobDefinition definition, int actions) {
        // With no actions or no XP per action, nothing is granted and the level is not recomputed.
        long gained = actions * definition.xpPerAction();
        if (gained <= 0L) {
            return;
        }
        minion.addXp(gained);

        int cap = core.license().limits().effectiveLevelCap(definition.maxLevel());
        int before = minion.level();
        // The level is computed with the same license cap as effectiveLevel.
        int after = Levels.levelFor(minion.xp(), definition.xpBase(), definition.xpGrowth(), cap);
        // This method only ever raises the level. It never lowers it.
        if (after <= before) {
            return;
        }

        applyLevel(minion, definition, after);

        Player owner = Bukkit.getPlayer(minion.owner());
        if (owner != null) {
            core.messages().send(owner, "minion.level-up",
                    "job", jobName(definition), "level", String.valueOf(after));
            core.objectives().fire(owner, ObjectiveBridge.LEVELLED, 1L, definition.id());
        }
        Bukkit.getPluginManager().callEvent(new MinionLevelUpEvent(minion, before, after));
    }

    /**
     * Imposta il livello allineando la capacità dello stoccaggio e la targa.
     */
    public void applyLevel(MinionData minion, JobDefinition definition, int level) {
        minion.level(level);
        // Storage capacity follows the new level through definition.storageAt.
        minion.storage().capacity(definition.storageAt(level));
        core.minions().markDirty(minion);
        core.entities().nameplate(minion, definition);
    }

    /** Livello effettivo di lavoro, con il tetto di licenza applicato. */
    public int effectiveLevel(MinionData minion, JobDefinition definition) {
        int cap = core.license().limits().effectiveLevelCap(definition.maxLevel());
        // The result is clamped to the range 1..cap. A stored level of 0 still works as level 1.
        return Math.max(1, Math.min(minion.level(), cap));
    }

    private void announce(MinionData minion, Yield produced, int cycles, Deposit.Result delivered) {
        if (!produced.isEmpty()) {
            Bukkit.getPluginManager().callEvent(new MinionProduceEvent(
                    minion, produced.items(), cycles, delivered.earned()));
        }
        // Progressi misurati su ciò che è rimasto davvero, non su ciò prodotto.
        int total = delivered.stored();
        if (total <= 0) {
            return;
        }
        Player owner = Bukkit.getPlayer(minion.owner());
        if (owner == null) {
            return;
        }
        JobDefinition definition = core.jobs().definition(minion.type());
        core.objectives().fire(owner, ObjectiveBridge.PRODUCED, total,
                definition == null ? minion.type() : definition.id());
    }

    // =======================================================================
    // Posizionamento e recupero
    // =======================================================================

    public enum PlaceResult {
        OK, UNKNOWN_JOB, OCCUPIED, WORLD_BLOCKED, NO_PERMISSION, LIMIT, CANCELLED
    }

    /** Crea il minion dall'oggetto e lo registra nel mondo. */
    public PlaceResult place(Player player, Block block, ItemStack item) {
        String typeId = core.items().typeOf(item);
        JobDefinition definition = core.jobs().definition(typeId);
        if (definition == null) {
            return PlaceResult.UNKNOWN_JOB;
        }
        // A null block is reported as OCCUPIED.
        if (block == null || !block.getType().isAir()) {
            return PlaceResult.OCCUPIED;
        }

        Location location = block.getLocation();
        if (location.getWorld() != null
                && !core.settings().worldAllowed(location.getWorld().getName())) {
            return PlaceResult.WORLD_BLOCKED;
        }

        BlockPos position = BlockPos.of(block);
        // Only one minion is allowed per block position.
        if (core.minions().known(position)) {
            return PlaceResult.OCCUPIED;
        }

        // The bypass skips the protection check only. The world check above still applies.
        if (!player.hasPermission("shadowminions.bypass.protection")
                && !core.protection().canPlace(player, location)) {
            return PlaceResult.NO_PERMISSION;
        }

        int owned = core.minions().ownedCount(player.getUniqueId());
        int limit = limitFor(player);
        // A negative limit means no limit.
        if (limit >= 0 && owned >= limit) {
            return PlaceResult.LIMIT;
        }

        long now = System.currentTimeMillis();
        // An item level below 1 is raised to 1.
        int level = Math.max(1, core.items().levelOf(item));
        MinionData minion = new MinionData(UUID.randomUUID(), position, player.getUniqueId(),
                definition.id(), level, core.items().xpOf(item), core.items().fuelOf(item),
                Storage.decode(core.items().storageOf(item), definition.storageAt(level)),
                null, false, core.items().sellingOf(item), now, now,
                core.items().producedOf(item));

        MinionPlaceEvent event = new MinionPlaceEvent(minion, player);
        Bukkit.getPluginManager().callEvent(event);
        // Cancellation happens before register, so there is nothing to undo.
        if (event.isCancelled()) {
            return PlaceResult.CANCELLED;
        }

        // Registration comes before spawning and queueing, so the entity and the queue refer to a
        // known minion.
        core.minions().register(minion);
        core.entities().spawn(minion, definition);
        core.deposit().autoLink(minion);
        // Il primo turno arriva dopo un intervallo intero.
        core.queue().add(minion,
                now + Levels.intervalMillis(definition.intervalMillis(), level,
                        definition.speedPerLevel()));

        core.entities().showRadius(player, minion, definition.radiusAt(level));
        core.objectives().fire(player, ObjectiveBridge.PLACED, 1L, definition.id());
        core.license().brand(player);
        return PlaceResult.OK;
    }

    public enum PickupResult { OK, NOT_YOURS, NO_ROOM, UNKNOWN_JOB, CANCELLED }

    /** Consegna l'oggetto corrispondente e rimuove il minion. */
    public PickupResult pickup(Player player, MinionData minion) {
        JobDefinition definition = core.jobs().definition(minion.type());
        if (definition == null) {
            return PickupResult.UNKNOWN_JOB;
        }
        if (!isOwner(player, minion) && !player.hasPermission("shadowminions.bypass.protection")) {
            return PickupResult.NOT_YOURS;
        }
        // At least one free slot is required so the single item given at the end has room.
        if (player.getInventory().firstEmpty() < 0) {
            return PickupResult.NO_ROOM;
        }

        // L'oggetto si compone prima dell'evento, finché il minion è ancora registrato.
        ItemStack item = core.items().from(minion, definition);
        MinionPickupEvent event = new MinionPickupEvent(minion, player);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return PickupResult.CANCELLED;
        }

        // Removal from the queue comes first, so the minion is not served after it is
        // unregistered.
        core.queue().remove(minion);
        core.entities().despawn(minion);
        core.protection().forget(minion);
        core.minions().unregister(minion);
        player.getInventory().addItem(item);
        return PickupResult.OK;
    }

    /** Ritira nell'inventario quel che lo stoccaggio ha messo da parte. */
    public int collect(Player player, MinionData minion) {
        // A copy is taken because storage is modified while the loop runs.
        Map<String, Integer> snapshot = Map.copyOf(minion.storage().contents());
        if (snapshot.isEmpty()) {
            return 0;
        }

        int given = 0;
        for (Map.Entry<String, Integer> entry : snapshot.entrySet()) {
            List<ItemStack> stacks = Items.stacks(core, entry.getKey(), entry.getValue());
            // Un materiale che non si può più trasformare in oggetti viene scartato.
            if (stacks.isEmpty()) {
                minion.storage().remove(entry.getKey(), entry.getValue());
                continue;
            }
            // Ciò che non entra nell'inventario resta nello stoccaggio.
            int rejected = 0;
            for (ItemStack stack : stacks) {
                for (ItemStack left : player.getInventory().addItem(stack).values()) {
                    rejected += left.getAmount();
                }
            }
            // Accepted is the entry amount minus what the inventory returned. Only that amount
            // leaves storage.
            int accepted = entry.getValue() - rejected;
            if (accepted > 0) {
                minion.storage().remove(entry.getKey(), accepted);
                given += accepted;
            }
        }

        if (given > 0) {
            // Only a minion stopped for being full is resumed. Other stop reasons stay as they
            // are.
            if ("stop.full".equals(minion.stopReason())) {
                minion.stopReason(null);
                JobDefinition definition = core.jobs().definition(minion.type());
                if (definition != null) {
                    core.entities().nameplate(minion, definition);
                }
                // Rescheduling to now makes the freed storage get used on the next queue cycle.
                core.queue().reschedule(minion, System.currentTimeMillis());
            }
            core.minions().markDirty(minion);
        }
        return given;
    }

    // =======================================================================
    // Carburante
    // =======================================================================

    /** Aggiunge carburante al minion e restituisce il valore aggiunto. */
    public long refuel(MinionData minion, Material fuel) {
        if (!core.settings().fuelEnabled()) {
            return 0L;
        }
        JobDefinition definition = core.jobs().definition(minion.type());
        if (definition == null || !definition.fuelAllowed()) {
            return 0L;
        }
        // Il carburante è una funzione soggetta alla licenza.
        if (!core.license().feature("Carburante dei minion", core.license().limits().fuel())) {
            return 0L;
        }
        long value = core.settings().fuelValue(fuel);
        // Materials with no positive value add nothing and do not touch the queue.
        if (value <= 0L) {
            return 0L;
        }
        minion.addFuel(value);
        core.minions().markDirty(minion);
        // Anticipa il turno, cosi' il carburante si usa subito.
        core.queue().reschedule(minion, System.currentTimeMillis());
        return value;
    }

    // =======================================================================
    // Limiti di posizionamento
    // =======================================================================

    /**
     * Massimo di minion del giocatore, con i limiti di licenza applicati. Un
     * valore negativo significa nessun limite.
     */
    public int limitFor(Player player) {
        if (player.hasPermission("shadowminions.bypass.limit")) {
            // -1 (unlimited) is still passed through the license cap.
            return core.license().limits().effectiveMinionLimit(-1);
        }
        int granted = core.settings().defaultLimit();
        if (core.license().limits().permissionLimits()) {
            // The larger of the default and the best permission is used. The island bonus is then
            // added on top.
            granted = Math.max(granted, fromPermissions(player));
            granted += fromIsland(player.getUniqueId());
        }
        return core.license().limits().effectiveMinionLimit(granted);
    }

    private int fromPermissions(Player player) {
        int best = 0;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (!info.getValue()) {
                continue;
            }
            // Lowercasing lets the prefix match regardless of the node's case.
            String node = info.getPermission().toLowerCase(Locale.ROOT);
            if (!node.startsWith(LIMIT_PREFIX)) {
                continue;
            }
            try {
                // For example, "shadowminions.limit.25" gives 25.
                best = Math.max(best,
                        Integer.parseInt(node.substring(LIMIT_PREFIX.length())));
            } catch (NumberFormatException ignored) {
                // Permesso malformato: non concede nulla.
            }
        }
        return best;
    }

    private int fromIsland(UUID player) {
        int per = core.settings().islandLevelsPerMinion();
        if (per <= 0 || !core.islands().available()) {
            return 0;
        }
        long level = core.islands().levelOfPlayer(player);
        if (level <= 0L) {
            return 0;
        }
        // For example, island level 250 with 100 levels per minion gives 2, capped at
        // islandBonusCap.
        return (int) Math.min(core.settings().islandBonusCap(), level / per);
    }

    /** Il giocatore è il proprietario del minion? */
    public boolean isOwner(Player player, MinionData minion) {
        // A null player or a null owner is never treated as the owner.
        return player != null && minion.owner() != null
                && minion.owner().equals(player.getUniqueId());
    }

    public String jobName(JobDefinition definition) {
        return definition == null ? "?" : core.messages().plain(core.messages().parse(definition.displayName()));
    }
}
