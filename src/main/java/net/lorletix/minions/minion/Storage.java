package net.lorletix.minions.minion;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.lorletix.minions.integration.CustomizerBridge;

/**
 * Simple item bag used as the minion's inventory: a maximum capacity plus a map of
 * normalized item keys to amounts.
 *
 * <p>The whole thing serializes to a compact string (used by the repositories) and back.
 */
public final class Storage {

    private int capacity;
    private final Map<String, Integer> items = new LinkedHashMap<>();

    public Storage(int capacity) {
        // Negative capacities clamp to 0, and such a storage is always full: add stores nothing
        // and fillRatio reports 1.0.
        this.capacity = Math.max(0, capacity);
    }

    /** Empty storage with the given capacity. */
    public static Storage empty(int capacity) {
        return new Storage(capacity);
    }

    public int capacity() {
        return capacity;
    }

    public void capacity(int capacity) {
        this.capacity = Math.max(0, capacity);
    }

    /** Total number of items currently held. */
    public int total() {
        int sum = 0;
        for (int amount : items.values()) {
            sum += amount;
        }
        return sum;
    }

    public int free() {
        return Math.max(0, capacity - total());
    }

    public boolean isEmpty() {
        // This matches total() == 0, because add, remove and decode never leave an entry with an
        // amount of 0 or less.
        return items.isEmpty();
    }

    public boolean isFull() {
        return free() <= 0;
    }

    /** Fraction of capacity used, 0.0-1.0. */
    public double fillRatio() {
        // Zero capacity counts as full. Example: 30 items in capacity 64 gives 0.46875, and
        // decoded contents above capacity still report 1.0.
        return capacity <= 0 ? 1.0 : Math.min(1.0, (double) total() / capacity);
    }

    /** Unmodifiable view of the item map (key -> amount). */
    public Map<String, Integer> contents() {
        return Collections.unmodifiableMap(items);
    }

    public int amountOf(String key) {
        Integer value = items.get(normalize(key));
        return value == null ? 0 : value;
    }

    /**
     * Adds up to {@code amount} of an item, limited by free space.
     *
     * @return the amount that did NOT fit (0 when everything was stored)
     */
    public int add(String key, int amount) {
        if (amount <= 0) {
            return 0;
        }
        String normalized = normalize(key);
        // A null or blank key stores nothing and hands the whole amount back.
        if (normalized.isEmpty()) {
            return amount;
        }
        int space = free();
        if (space <= 0) {
            return amount;
        }
        // Partial fill: with capacity 64 holding 60, add(key, 10) stores 4 and returns 6.
        int stored = Math.min(space, amount);
        items.merge(normalized, stored, Integer::sum);
        return amount - stored;
    }

    /** Removes up to {@code amount}. @return the amount actually removed. */
    public int remove(String key, int amount) {
        if (amount <= 0) {
            return 0;
        }
        String normalized = normalize(key);
        Integer current = items.get(normalized);
        if (current == null) {
            return 0;
        }
        int removed = Math.min(current, amount);
        // Removing the last unit deletes the key, so the map never keeps a zero amount.
        if (removed >= current) {
            items.remove(normalized);
        } else {
            items.put(normalized, current - removed);
        }
        return removed;
    }

    /** Empties everything. */
    public void clear() {
        items.clear();
    }

    // ---------------------------------------------------------------------
    // Serialization: "DIAMOND=12;ROTTEN_FLESH=3;CARROT=5"
    // ---------------------------------------------------------------------

    public String encode() {
        if (items.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(items.size() * 16);
        // Entries come out in first-insertion order of the LinkedHashMap, so encoding the same
        // contents twice gives the same string.
        for (Map.Entry<String, Integer> e : items.entrySet()) {
            if (out.length() > 0) {
                out.append(';');
            }
            out.append(e.getKey()).append('=').append(e.getValue());
        }
        return out.toString();
    }

    public static Storage decode(String data, int capacity) {
        Storage storage = new Storage(capacity);
        if (data == null || data.isBlank()) {
            return storage;
        }
        for (String part : data.split(";")) {
            int eq = part.indexOf('=');
            // Parts with no '=' or an empty key are skipped. Capacity is not checked here, so
            // decoded contents may exceed it.
            if (eq <= 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            try {
                int amount = Integer.parseInt(part.substring(eq + 1).trim());
                if (amount > 0) {
                    // Keys are normalized and duplicates summed: "diamond=2;DIAMOND=3" decodes to
                    // DIAMOND=5.
                    storage.items.merge(normalize(key), amount, Integer::sum);
                }
            } catch (NumberFormatException ignored) {
                // skip a single bad entry rather than discarding the whole storage
            }
        }
        return storage;
    }

    /** Normalizes a key so materials and namespaced custom ids compare consistently. */
    public static String normalize(String key) {
        if (key == null) {
            return "";
        }
        String trimmed = key.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        // Only the custom: prefix is matched case-insensitively. " Custom:Foo " becomes
        // "custom:foo", while "diamond" becomes "DIAMOND".
        if (trimmed.regionMatches(true, 0, CustomizerBridge.PREFIX, 0, CustomizerBridge.PREFIX.length())) {
            return CustomizerBridge.PREFIX
                    + trimmed.substring(CustomizerBridge.PREFIX.length()).toLowerCase(Locale.ROOT);
        }
        return trimmed.toUpperCase(Locale.ROOT);
    }
}
