// Stand-in for Paper: a configuration read from a YAML file (snakeyaml).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {

    private final ConfigurationSection defaults = new ConfigurationSection();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** The file's configuration; a file that is missing gives an empty one, and so does one that cannot be read, with an error in the log. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getServer().getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public YamlConfigurationOptions options() { return options; }

    /** Sets the value that a path has while it is not set. */
    public void addDefault(String path, Object value) { defaults.set(path, value); }

    /** Whether the path is set in this configuration itself, defaults aside. */
    public boolean isSet(String path) { return get(path) != null; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }

    /** The value as text, else the default's, else null. */
    public String getString(String path) { return getString(path, defaults.getString(path, null)); }

    /** Writes the values as YAML, after the header as comment lines; with copyDefaults, the defaults not set are set first. */
    public void save(File file) throws IOException {
        if (options.copyDefaults()) {
            for (String path : defaults.getKeys(true)) {
                Object value = defaults.get(path);
                if (!(value instanceof ConfigurationSection) && get(path) == null) set(path, value);
            }
        }
        StringBuilder text = new StringBuilder();
        if (options.header() != null) options.header().lines().forEach(line -> text.append("# ").append(line).append('\n'));
        DumperOptions style = new DumperOptions();
        style.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        text.append(new Yaml(style).dump(plain()));
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) Files.createDirectories(folder.toPath());
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    /** Replaces the contents with the file's; bad YAML, or a top level that is not a map, is an InvalidConfigurationException. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        Object input;
        try {
            input = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("The top level of the file is not a map");
        map.clear();
        if (input != null) fill((Map<?, ?>) input);
    }
}
