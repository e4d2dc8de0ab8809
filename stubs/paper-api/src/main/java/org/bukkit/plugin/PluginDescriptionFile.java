// Stand-in for Paper: a plug-in's plugin.yml - name, main class, version, dependencies and permissions.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String main;
    private final String version;
    private final String description;
    private final String apiVersion;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(String name, String version, String mainClass) {
        this.name = name;
        this.version = version;
        this.main = mainClass;
        this.description = null;
        this.apiVersion = null;
        this.authors = List.of();
        this.depend = List.of();
        this.softDepend = List.of();
    }

    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        name = required(map, "name");
        main = required(map, "main");
        version = String.valueOf(map.get("version") == null ? "" : map.get("version"));
        description = map.get("description") == null ? null : String.valueOf(map.get("description"));
        apiVersion = map.get("api-version") == null ? null : String.valueOf(map.get("api-version"));
        List<String> names = list(map.get("authors"));
        if (map.get("author") != null) names.add(0, String.valueOf(map.get("author")));
        authors = names;
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
        PermissionDefault fallback = map.get("default-permission") == null ? PermissionDefault.OP
                : PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
        if (map.get("permissions") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) declare(String.valueOf(entry.getKey()), entry.getValue(), fallback);
        }
    }

    private void declare(String node, Object body, PermissionDefault fallback) {
        Map<?, ?> fields = body instanceof Map<?, ?> m ? m : Map.of();
        PermissionDefault value = fields.get("default") == null ? fallback : PermissionDefault.getByName(String.valueOf(fields.get("default")));
        Map<String, Boolean> children = new LinkedHashMap<>();
        Object raw = fields.get("children");
        if (raw instanceof List<?> nodes) nodes.forEach(child -> children.put(String.valueOf(child), true));
        if (raw instanceof Map<?, ?> nodes) {
            for (Map.Entry<?, ?> child : nodes.entrySet()) {
                if (child.getValue() instanceof Map<?, ?>) declare(String.valueOf(child.getKey()), child.getValue(), fallback);
                children.put(String.valueOf(child.getKey()), !(child.getValue() instanceof Boolean b) || b);
            }
        }
        permissions.add(new Permission(node, fields.get("description") == null ? null : String.valueOf(fields.get("description")),
                value == null ? fallback : value, children));
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) throw new IllegalArgumentException(key + " is not defined in plugin.yml");
        return String.valueOf(value);
    }

    private static List<String> list(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> items) items.forEach(item -> result.add(String.valueOf(item)));
        else if (value != null) result.add(String.valueOf(value));
        return result;
    }

    @Override public String getName() { return name; }
    @Override public String getMainClass() { return main; }
    public String getMain() { return main; }
    @Override public String getVersion() { return version; }
    @Override public String getDescription() { return description; }
    @Override public List<String> getAuthors() { return authors; }
    @Override public String getAPIVersion() { return apiVersion; }
    @Override public List<String> getPluginDependencies() { return depend; }
    @Override public List<String> getPluginSoftDependencies() { return softDepend; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public List<Permission> getPermissions() { return permissions; }
    public String getFullName() { return name + " v" + version; }
}
