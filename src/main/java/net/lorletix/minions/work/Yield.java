package net.lorletix.minions.work;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lorletix.minions.minion.Storage;

/** What a run produced (normalized item key -> amount) and how many actions it took. */
public final class Yield {
    private final Map<String, Integer> items = new LinkedHashMap<>();
    private int actions;

    public Yield(int actions) { this.actions = actions; }

    /** Adds {@code amount} of {@code key}; nothing for a blank key or an amount of 0 or less. */
    public void add(String key, int amount) {
        String normalized = Storage.normalize(key);
        if (amount <= 0 || normalized.isEmpty()) return;
        items.merge(normalized, amount, Integer::sum);
    }

    /** The live map, not a copy: whoever receives it shares it with this yield. */
    public Map<String, Integer> items() { return items; }

    public boolean isEmpty() { return items.isEmpty(); }

    public int actions() { return actions; }

    public void actions(int actions) { this.actions = actions; }
}
