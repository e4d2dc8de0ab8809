// Stand-in for Paper: a plug-in as the server sees it.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin extends LifecycleEventOwner {

    String getName();

    boolean isEnabled();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    PluginDescriptionFile getDescription();

    FileConfiguration getConfig();

    void saveConfig();

    void saveDefaultConfig();

    void reloadConfig();

    void saveResource(String resourcePath, boolean replace);

    InputStream getResource(String filename);

    void onLoad();

    void onEnable();

    void onDisable();

    LifecycleEventManager<Plugin> getLifecycleManager();
}
