/*
 * Answers the public ShadowMinionsAPI by reading from the shared MinionsCore: the minion registry
 * for counts and lookups by block position, the job definitions, item creation and the licence
 * state. It holds no state of its own beyond the core it was built with. The owner queries,
 * countOfType and the location lookups answer null input with 0, null or false before touching the
 * core.
 */
package net.lorletix.minions.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;
import net.lorletix.minions.work.JobDefinition;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Implementazione unica dell'API, registrata come servizio di Bukkit.
 */
public final class MinionsProvider implements ShadowMinionsAPI {

    /**
     * Returned by apiVersion.
     */
    private static final int API_VERSION = 1;

    private final MinionsCore core;

    public MinionsProvider(MinionsCore core) {
        this.core = core;
    }

    @Override
    public String id() {
        return "shadowminions";
    }

    @Override
    public int apiVersion() {
        return API_VERSION;
    }

    @Override
    public int ownedCount(UUID owner) {
        return owner == null ? 0 : core.minions().ownedCount(owner);
    }

    /**
     * Il tetto che quel giocatore può avere. Se è online lo calcola il servizio
     * dei minion; altrimenti vale il limite predefinito ristretto dalla licenza.
     */
    @Override
    public int limitOf(UUID owner) {
        // Online players get their limit from the minion service. For an offline player, the
        // configured default limit passed through the licence limits is used instead.
        if (owner == null) return 0;
        Player player = Bukkit.getPlayer(owner);
        if (player == null) {
            return core.license().limits().effectiveMinionLimit(core.settings().defaultLimit());
        }
        return core.minionService().limitFor(player);
    }

    @Override
    public int countOfType(String jobId) {
        return jobId == null ? 0 : core.minions().countOfType(jobId);
    }

    @Override
    public int total() {
        return core.minions().size();
    }

    @Override
    public long producedBy(UUID owner) {
        if (owner == null) return 0L;
        // Sums produced() over every minion the owner has, as a long; an owner with no minions
        // gets 0.
        long produced = 0L;
        for (MinionData minion : core.minions().ownedBy(owner)) produced += minion.produced();
        return produced;
    }

    @Override
    public int countAtLeastLevel(UUID owner, int level) {
        if (owner == null) return 0;
        int count = 0;
        for (MinionData minion : core.minions().ownedBy(owner)) {
            // The test is inclusive: a level-3 minion counts when level is 3.
            if (minion.level() >= level) count++;
        }
        return count;
    }

    @Override
    public String jobAt(Location location) {
        MinionData minion = at(location);
        return minion == null ? null : minion.type();
    }

    @Override
    public int levelAt(Location location) {
        MinionData minion = at(location);
        return minion == null ? 0 : minion.level();
    }

    @Override
    public boolean isMinion(Location location) {
        return at(location) != null;
    }

    private MinionData at(Location location) {
        // A location without a world is treated like a null one and finds no minion.
        if (location == null || location.getWorld() == null) return null;
        return core.minions().at(BlockPos.of(location));
    }

    @Override
    public List<String> jobIds() {
        // Returns a new list, so callers can change it without touching the job registry.
        return new ArrayList<>(core.jobs().ids());
    }

    @Override
    public boolean hasJob(String jobId) {
        return core.jobs().has(jobId);
    }

    @Override
    public String jobName(String jobId) {
        JobDefinition job = core.jobs().definition(jobId);
        return job == null ? null : job.displayName();
    }

    /**
     * Crea l'oggetto di un minion, con il livello ristretto tra 1 e il massimo
     * del mestiere. Niente se il mestiere non c'è.
     */
    @Override
    public ItemStack createMinion(String jobId, int level) {
        JobDefinition job = core.jobs().definition(jobId);
        if (job == null) return null;
        // Clamps the level into 1..maxLevel. Example: with maxLevel 10, a level of 0 gives 1, 15
        // gives 10 and 7 stays 7.
        int clamped = Math.max(1, Math.min(job.maxLevel(), level));
        return core.items().create(job, clamped);
    }

    @Override
    public boolean isMinionItem(ItemStack item) {
        return core.items().isMinion(item);
    }

    @Override
    public String jobOfItem(ItemStack item) {
        return core.items().typeOf(item);
    }

    @Override
    public boolean premium() {
        return core.license().isPremium();
    }
}
