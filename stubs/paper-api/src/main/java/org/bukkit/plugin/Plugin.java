// Stand-in for Paper: a plug-in as the server sees it.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

public interface Plugin {

    String getName();

    boolean isEnabled();

    File getDataFolder();

    Logger getLogger();

    PluginMeta getPluginMeta();

    PluginDescriptionFile getDescription();

    LifecycleEventManager<Plugin> getLifecycleManager();
}
