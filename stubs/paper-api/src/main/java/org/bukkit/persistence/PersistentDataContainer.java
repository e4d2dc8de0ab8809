// Stand-in for Paper: typed values stored under namespaced keys.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) throw new IllegalArgumentException("No value given for " + key);
        values.put(key, value);
    }

    /** The value under the key, or null; a value stored with another type is an error. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object raw = values.get(key);
        if (raw == null) return null;
        if (!type.getComplexType().isInstance(raw)) {
            throw new IllegalArgumentException("The value under " + key + " is a " + raw.getClass().getSimpleName() + ", not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(raw);
    }

    /** Stand-in: an independent copy. */
    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
