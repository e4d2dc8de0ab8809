/*
 * Event reporting one production result for a minion: item counts keyed by string, a cycle count
 * and an earned amount, all fixed at construction. Listeners register through the static
 * HandlerList, which Bukkit requires on each concrete event class.
 */
package net.lorletix.minions.api.event;

import java.util.Map;

import net.lorletix.minions.minion.MinionData;

import org.bukkit.event.HandlerList;

/** Fired when a minion has produced items. */
public final class MinionProduceEvent extends MinionEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Kept as the map the caller passed in, with no copy made, so later changes by the caller or a
     * listener show through items().
     */
    private final Map<String, Integer> items;
    private final int cycles;
    private final double earned;

    public MinionProduceEvent(MinionData minion, Map<String, Integer> items, int cycles, double earned) {
        super(minion);
        this.items = items;
        this.cycles = cycles;
        this.earned = earned;
    }

    public Map<String, Integer> items() {
        return items;
    }

    public int cycles() {
        return cycles;
    }

    public double earned() {
        return earned;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
