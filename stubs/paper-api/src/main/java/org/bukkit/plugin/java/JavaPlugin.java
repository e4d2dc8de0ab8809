// Stand-in for Paper: the base class of a plug-in - its data folder, embedded resources and lifecycle.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin implements Plugin {

    private final LifecycleEventManager<Plugin> lifecycle = new LifecycleEventManager<>();
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private boolean enabled;

    public JavaPlugin() {}

    /** Stand-in: called once by the server when it takes the plug-in in. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = new PluginLogger(server, description.getName());
    }

    @Override public final String getName() { return description.getName(); }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public final PluginMeta getPluginMeta() { return description; }
    @Override public final LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycle; }

    /** The plugin.yml the plug-in was taken in with. */
    @Override public final PluginDescriptionFile getDescription() { return description; }

    /** Stand-in: sets the enabled flag, then runs onEnable or onDisable. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable();
        else onDisable();
    }

    public void onEnable() {}

    public void onDisable() {}

    /** Copies an embedded resource into the data folder (kept when it exists, unless replace). */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("No resource path given");
        String path = resourcePath.replace('\\', '/');
        File target = new File(dataFolder, path);
        try (InputStream in = resource(path)) {
            if (in == null) throw new IllegalArgumentException("No resource " + path + " inside " + getName());
            target.getParentFile().mkdirs();
            if (target.exists() && !replace) {
                logger.warning("Not saving " + path + ": " + target + " is already there");
                return;
            }
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Saving " + path + " to " + target + " failed", e);
        }
    }

    /** An embedded resource (from the plug-in's own jar only, for a jar plug-in), or null. */
    private InputStream resource(String path) throws IOException {
        URL url = classLoader instanceof URLClassLoader own ? own.findResource(path) : classLoader.getResource(path);
        if (url == null) return null;
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        return connection.getInputStream();
    }

    @Override public String toString() { return description == null ? getClass().getName() : description.getFullName(); }
}
