// Stand-in for Paper: the handler list each event class declares; the stand-in's bus keeps the handlers itself.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class HandlerList {

    public static void unregisterAll(Listener listener) { Bukkit.getPluginManager().unregister(listener); }

    public static void unregisterAll(Plugin plugin) { Bukkit.getPluginManager().unregister(plugin); }

    public void unregister(Listener listener) { unregisterAll(listener); }

    public void unregister(Plugin plugin) { unregisterAll(plugin); }
}
