// Stand-in for Paper: a section of a configuration - values by dotted path, nested maps as sections.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();

    /** Stand-in: fills the section from a loaded map, nested maps becoming sections. */
    protected void fill(Map<?, ?> values) {
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) {
                ConfigurationSection section = new ConfigurationSection();
                section.fill(child);
                map.put(String.valueOf(key), section);
            } else {
                map.put(String.valueOf(key), value);
            }
        });
    }

    /** The keys in file order; deep lists every nested key as a dotted path, after its section's own key. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection child) child.getKeys(true).forEach(nested -> keys.add(key + "." + nested));
        });
        return keys;
    }

    /** The value at a dotted path, or null. */
    public Object get(String path) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof ConfigurationSection child)) return null;
            section = child;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    /** Sets the value at a dotted path, making the sections on the way; null removes it. */
    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof ConfigurationSection)) section.map.put(parts[i], new ConfigurationSection());
            section = (ConfigurationSection) section.map.get(parts[i]);
        }
        if (value == null) section.map.remove(parts[parts.length - 1]);
        else section.map.put(parts[parts.length - 1], value);
    }

    /** Stand-in: the values as plain nested maps, to write out as YAML. */
    protected Map<String, Object> plain() {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> values.put(key, value instanceof ConfigurationSection child ? child.plain() : value));
        return values;
    }

    /** The value as text (any scalar), or def when it is absent or a section. */
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    /** The value when it is a number, else def. */
    public long getLong(String path, long def) { return get(path) instanceof Number number ? number.longValue() : def; }

    @Override public String toString() { return "ConfigurationSection" + map.keySet(); }
}
