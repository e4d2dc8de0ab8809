// Stand-in for Paper: a section of a configuration - values by dotted path, falling back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final String name;
    private final String path;

    /** A root section. */
    protected ConfigurationSection() {
        this.parent = null;
        this.name = "";
        this.path = "";
    }

    protected ConfigurationSection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.name = name;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    public String getName() { return name; }
    public String getCurrentPath() { return path; }
    public ConfigurationSection getParent() { return parent; }

    public MemoryConfiguration getRoot() {
        ConfigurationSection each = this;
        while (each.parent != null) each = each.parent;
        return each instanceof MemoryConfiguration root ? root : null;
    }

    private String full(String relative) { return path.isEmpty() ? relative : path + "." + relative; }

    /** The defaults' section at this path, when the root has defaults. */
    public ConfigurationSection getDefaultSection() {
        MemoryConfiguration root = getRoot();
        if (root == null || root.getDefaults() == null) return null;
        return path.isEmpty() ? root.getDefaults() : root.getDefaults().getConfigurationSection(path);
    }

    private boolean copyDefaults() {
        MemoryConfiguration root = getRoot();
        return root != null && root.options().copyDefaults();
    }

    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        ConfigurationSection defaults = getDefaultSection();
        if (defaults != null && copyDefaults()) collect(defaults, "", deep, result);
        collect(this, "", deep, result);
        return result;
    }

    private static void collect(ConfigurationSection section, String prefix, boolean deep, Map<String, Object> into) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            into.put(prefix + entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof ConfigurationSection child) collect(child, prefix + entry.getKey() + ".", true, into);
        }
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean contains(String path, boolean ignoreDefault) { return (ignoreDefault ? get(path, null) : get(path)) != null; }
    public boolean isSet(String path) { return copyDefaults() ? contains(path) : get(path, null) != null; }

    public Object get(String path) {
        ConfigurationSection defaults = getRoot() == null ? null : getRoot().getDefaults();
        return get(path, defaults == null ? null : defaults.get(full(path), null));
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof ConfigurationSection child)) return def;
            section = child;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new MemorySection(section, parts[i]);
                section.map.put(parts[i], child);
            }
            section = (ConfigurationSection) child;
        }
        String key = parts[parts.length - 1];
        if (value == null) section.map.remove(key);
        else if (value instanceof Map<?, ?> values) section.createSection(key, values);
        else section.map.put(key, value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof ConfigurationSection)) {
                child = new MemorySection(section, parts[i]);
                section.map.put(parts[i], child);
            }
            section = (ConfigurationSection) child;
        }
        ConfigurationSection created = new MemorySection(section, parts[parts.length - 1]);
        section.map.put(parts[parts.length - 1], created);
        return created;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> child) section.createSection(String.valueOf(entry.getKey()), child);
            else section.map.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public String getString(String path) { return getString(path, fallback(path, String.class)); }
    public String getString(String path, String def) { Object value = get(path, def); return value != null && !(value instanceof ConfigurationSection) ? String.valueOf(value) : def; }
    public boolean isString(String path) { return get(path) instanceof String; }
    public int getInt(String path) { return getInt(path, number(fallback(path, Number.class)).intValue()); }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public boolean isInt(String path) { return get(path) instanceof Integer; }
    public long getLong(String path) { return getLong(path, number(fallback(path, Number.class)).longValue()); }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public boolean isLong(String path) { return get(path) instanceof Long || get(path) instanceof Integer; }
    public double getDouble(String path) { return getDouble(path, number(fallback(path, Number.class)).doubleValue()); }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean isDouble(String path) { return get(path) instanceof Double; }
    public boolean getBoolean(String path) { Boolean def = fallback(path, Boolean.class); return getBoolean(path, def != null && def); }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    public boolean isBoolean(String path) { return get(path) instanceof Boolean; }
    public List<?> getList(String path) { return getList(path, fallback(path, List.class)); }
    public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> list ? list : def; }
    public boolean isList(String path) { return get(path) instanceof List; }

    private <T> T fallback(String path, Class<T> type) {
        Object value = getRoot() == null || getRoot().getDefaults() == null ? null : getRoot().getDefaults().get(full(path), null);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    private static Number number(Number value) { return value == null ? 0 : value; }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object item : list) if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) result.add(String.valueOf(item));
        return result;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof Number n) result.add(n.intValue());
                else if (item instanceof String s) try { result.add(Integer.valueOf(s.trim())); } catch (NumberFormatException ignored) { }
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object item : list) if (item instanceof Map<?, ?> m) result.add(m);
        return result;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[path='" + path + "']"; }
}
