// Stand-in for Paper: a namespace:key name, a plug-in's namespace being its lower-case name.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {

    private final String namespace;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this.namespace = plugin.getName().toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
        // Unlike Bukkit, no check that namespace:key stays under 256 characters.
        if (!namespace.matches("[a-z0-9._-]+") || !this.key.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid key " + this);
    }

    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
