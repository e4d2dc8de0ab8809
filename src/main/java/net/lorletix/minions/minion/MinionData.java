/*
 * Mutable record of one placed minion, shared by the delivery, scheduling and persistence code.
 * Its id, position and owner are fixed at construction, while type, progress, fuel, storage, chest
 * link, timestamps and stop reason change as it works. Level is kept at least 1, and xp, fuel and
 * produced are kept non-negative by the constructor and setters. Deposit reads chest, sellChest
 * and selling to choose where a yield goes, and clears the stop reason of a linked minion when it
 * hands it material.
 */
package net.lorletix.minions.minion;

import java.util.UUID;

/**
 * One placed minion.
 */
public final class MinionData {

    private final UUID id;
    private final BlockPos position;
    private final UUID owner;

    private String type;
    private int level;
    private long xp;
    private long fuel;
    private Storage storage;
    /**
     * Position of the linked container, or of another minion when linked through
     * Deposit.linkMinion; delivery checks core.minions().at(chest) first to tell the two apart.
     * Null means no link.
     */
    private BlockPos chest;
    private boolean sellChest;
    private boolean selling;

    private long placedAt;
    private long lastWorkAt;
    private long produced;
    private String stopReason;

    /* Scheduling bookkeeping, transient. */
    private transient long nextDue;
    private transient int scanCursor;
    private transient boolean dirty;

    public MinionData(UUID id, BlockPos position, UUID owner, String type, int level, long xp, long fuel,
                      Storage storage, BlockPos chest, boolean sellChest, boolean selling,
                      long placedAt, long lastWorkAt, long produced) {
        this.id = id;
        this.position = position;
        this.owner = owner;
        this.type = type;
        // A stored level of 0 or below is read back as 1, matching the level setter.
        this.level = Math.max(1, level);
        this.xp = Math.max(0, xp);
        this.fuel = Math.max(0, fuel);
        this.storage = storage;
        this.chest = chest;
        this.sellChest = sellChest;
        this.selling = selling;
        this.placedAt = placedAt;
        this.lastWorkAt = lastWorkAt;
        this.produced = Math.max(0, produced);
    }

    /** A minion just placed — no experience, no fuel, empty storage, no chest. */
    public static MinionData fresh(BlockPos position, UUID owner, String type, int level, int capacity, long now) {
        // placedAt and lastWorkAt both start at now, so worked time is counted from placement.
        return new MinionData(UUID.randomUUID(), position, owner, type, level, 0, 0,
                Storage.empty(capacity), null, false, false, now, now, 0);
    }

    /* ===== identity ===== */

    public UUID id() { return id; }
    public BlockPos position() { return position; }
    public UUID owner() { return owner; }

    /* ===== what it is ===== */

    public String type() { return type; }
    public void type(String type) { this.type = type; }

    public int level() { return level; }
    public void level(int level) { this.level = Math.max(1, level); }

    public long xp() { return xp; }
    public void xp(long xp) { this.xp = Math.max(0, xp); }
    /**
     * Zero or negative gains are ignored, so xp only rises here; lowering it needs xp(long), which
     * clamps at 0.
     */
    public void addXp(long gained) { if (gained > 0) this.xp += gained; }

    /* ===== fuel ===== */

    /** Milliseconds of work still available. */
    public long fuel() { return fuel; }
    public void fuel(long fuel) { this.fuel = Math.max(0, fuel); }
    /**
     * Non-positive amounts are ignored; the outer max keeps fuel at 0 or above.
     */
    public void addFuel(long millis) { if (millis > 0) this.fuel = Math.max(0, this.fuel + millis); }

    /** Spends work time; never goes negative. */
    public void burnFuel(long millis) { this.fuel = Math.max(0, this.fuel - Math.max(0, millis)); }

    /** Whether there is anything left to spend. */
    public boolean fuelled() { return this.fuel > 0; }

    /* ===== where its material goes ===== */

    public Storage storage() { return storage; }
    public void storage(Storage storage) { this.storage = storage; }

    public BlockPos chest() { return chest; }
    public void chest(BlockPos chest, boolean sellChest) {
        this.chest = chest;
        // The void-chest flag can only be true while a chest is linked, so passing null both
        // unlinks and clears it. Deposit.intoChest unlinks a vanished container this way:
        // chest(null, false).
        this.sellChest = chest != null && sellChest;
    }

    /** Whether the linked chest is a void chest, which sells what it receives. */
    public boolean sellChest() { return sellChest; }

    /** Whether the output is sold directly. */
    public boolean selling() { return selling; }
    public void selling(boolean selling) { this.selling = selling; }

    /* ===== time ===== */

    public long placedAt() { return placedAt; }
    public void placedAt(long placedAt) { this.placedAt = placedAt; }

    public long lastWorkAt() { return lastWorkAt; }
    public void lastWorkAt(long lastWorkAt) { this.lastWorkAt = lastWorkAt; }

    /** Pushes the clock by exactly the time spent working. */
    public void advance(long workedMillis) { this.lastWorkAt += Math.max(0, workedMillis); }

    public long produced() { return produced; }
    public void addProduced(long simulated) { if (simulated > 0) this.produced += simulated; }

    /* ===== state ===== */

    public String stopReason() { return stopReason; }
    public void stopReason(String stopReason) { this.stopReason = stopReason; }
    /**
     * Any non-null reason counts as stopped. Deposit.intoMinion clears the reason
     * "stop.nothing-to-do" to null and reschedules the minion when it receives material.
     */
    public boolean stopped() { return stopReason != null; }

    /* ===== transient scheduling ===== */

    public long nextDue() { return nextDue; }
    public void nextDue(long nextDue) { this.nextDue = nextDue; }

    public int scanCursor() { return scanCursor; }
    public void scanCursor(int scanCursor) { this.scanCursor = scanCursor; }

    /** Set when the record must be rewritten. */
    public boolean dirty() { return dirty; }
    public void dirty(boolean dirty) { this.dirty = dirty; }
}
