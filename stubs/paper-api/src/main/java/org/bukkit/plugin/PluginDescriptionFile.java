// Stand-in for Paper: a plug-in's plugin.yml - name, main class, version, dependencies and permissions.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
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
    private final List<String> depend;
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(String name, String version, String mainClass) {
        this.name = name;
        this.version = version;
        this.main = mainClass;
        this.depend = List.of();
    }

    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // Bukkit rejects a bad plugin.yml with InvalidDescriptionException; this stub throws
        // IllegalArgumentException and checks only that name and main are present.
        if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml must name the plug-in and its main class");
        }
        name = String.valueOf(map.get("name"));
        main = String.valueOf(map.get("main"));
        // A missing version becomes the text "null" here, while Bukkit refuses the file.
        version = String.valueOf(map.get("version"));
        // Only depend and permissions are read; keys such as softdepend, loadbefore and commands
        // are ignored.
        depend = list(map.get("depend"));
        if (map.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, body) -> declare(String.valueOf(node), body));
        }
    }

    /** A node with its default (op when not given). */
    private void declare(String node, Object body) {
        Map<?, ?> fields = body instanceof Map<?, ?> m ? m : Map.of();
        PermissionDefault value = fields.get("default") == null ? null : PermissionDefault.getByName(String.valueOf(fields.get("default")));
        permissions.add(new Permission(node, value == null ? PermissionDefault.OP : value));
    }

    private static List<String> list(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> items) items.forEach(item -> result.add(String.valueOf(item)));
        return result;
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getDepend() { return depend; }
    public List<Permission> getPermissions() { return permissions; }
    public String getFullName() { return name + " v" + version; }
}
