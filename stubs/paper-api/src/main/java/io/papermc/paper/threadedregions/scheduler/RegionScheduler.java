// Stand-in for Paper: the region scheduler; without Folia every region is the main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Paper, each method ignores its location: every task joins the one main-thread queue.
 */
public class RegionScheduler {

    private static final String KIND = "region";

    private final Server server;

    public RegionScheduler(Server server) { this.server = server; }

    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return server.schedule(plugin, task, 1, 0, null, null, KIND);
    }

    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return server.schedule(plugin, task, delayTicks, 0, null, null, KIND);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return server.schedule(plugin, task, initialDelayTicks, periodTicks, null, null, KIND);
    }
}
