package net.lorletix.minions.core.config;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns the plugin's YAML files in the data folder: config.yml, minions.yml,
 * the language files under {@code lang/} and the optional menu files under
 * {@code menus/}. Every problem found while reading them is collected in one
 * list, cleared by each {@link #load()}.
 */
public final class ConfigService {

    /** The language shipped in the jar, used when a viewer's own is not loaded. */
    public static final String DEFAULT_LANGUAGE = "it";

    private final JavaPlugin plugin;
    /** Kept in order and without repeats, because menu files are read again on every open. */
    private final Set<String> problems = new LinkedHashSet<>();
    private final Map<String, ConfigFile> menus = new ConcurrentHashMap<>();
    private volatile ConfigFile main;
    private volatile ConfigFile minions;
    private volatile Map<String, ConfigurationSection> languages = Map.of();

    public ConfigService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.main = empty("config.yml");
        this.minions = empty("minions.yml");
    }

    /** Copies the missing defaults out of the jar, then reads every file again. */
    public void load() {
        synchronized (problems) {
            problems.clear();
        }
        menus.clear();
        String language = "lang/" + DEFAULT_LANGUAGE + ".yml";
        for (String name : List.of("config.yml", "minions.yml", language)) {
            if (!new File(plugin.getDataFolder(), name).exists()) {
                try {
                    plugin.saveResource(name, false);
                } catch (IllegalArgumentException missing) {
                    problem(name + ": manca nel jar, valgono i valori predefiniti");
                }
            }
        }
        main = read("config.yml");
        minions = read("minions.yml");

        Map<String, ConfigurationSection> found = new TreeMap<>();
        File[] files = new File(plugin.getDataFolder(), "lang").listFiles((dir, file) -> file.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                YamlConfiguration yaml = yaml(file, "lang/" + file.getName());
                if (yaml != null) {
                    found.put(file.getName().substring(0, file.getName().length() - 4), yaml);
                }
            }
        }
        languages = found;
    }

    /** One line per problem found since the last load. */
    public List<String> problems() {
        synchronized (problems) {
            return List.copyOf(problems);
        }
    }

    public ConfigFile main() {
        return main;
    }

    public ConfigFile minions() {
        return minions;
    }

    /** {@code menus/<name>.yml}, or an empty file when it does not exist, so the menu's defaults apply. */
    public ConfigFile menu(String name) {
        return menus.computeIfAbsent(name, key -> read("menus/" + key + ".yml"));
    }

    /** The readable language files, by language code (the file name without {@code .yml}). */
    public Map<String, ConfigurationSection> languages() {
        return languages;
    }

    private ConfigFile read(String name) {
        YamlConfiguration yaml = yaml(new File(plugin.getDataFolder(), name), name);
        return yaml == null ? empty(name) : new ConfigFile(name, yaml, this::problem);
    }

    /** The parsed file, or null when it is missing or unreadable; only the unreadable case is reported. */
    private YamlConfiguration yaml(File file, String name) {
        if (!file.isFile()) {
            return null;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
            return yaml;
        } catch (Exception unreadable) {
            String reason = String.valueOf(unreadable.getMessage()).replaceAll("\\s+", " ").trim();
            problem(name + ": YAML illeggibile (" + reason + "), valgono i valori predefiniti");
            return null;
        }
    }

    private ConfigFile empty(String name) {
        return new ConfigFile(name, new YamlConfiguration(), this::problem);
    }

    private void problem(String line) {
        synchronized (problems) {
            problems.add(line);
        }
    }
}
