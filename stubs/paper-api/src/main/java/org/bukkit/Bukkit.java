// Stand-in for Paper: the static door to the one running server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /**
     * Any server already set is replaced in this stub, unlike Bukkit, which throws
     * UnsupportedOperationException when a server is already set.
     */
    public static void setServer(Server running) { server = running; }

    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static RegionScheduler getRegionScheduler() { return server.getRegionScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static World getWorld(UUID id) { return server.getWorld(id); }
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) { return server.createInventory(owner, size, title); }
    public static PlayerProfile createProfile(UUID id, String name) { return server.createProfile(id, name); }
}
