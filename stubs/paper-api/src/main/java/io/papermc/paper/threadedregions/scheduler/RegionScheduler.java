// Stand-in for Paper: the region scheduler; without Folia every region is the main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class RegionScheduler {

    private final Server server;

    public RegionScheduler(Server server) { this.server = server; }

    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) { server.schedule(plugin, task -> run.run(), 1, 0, null, null); }

    public void execute(Plugin plugin, Location location, Runnable run) { execute(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, run); }

    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) { return server.schedule(plugin, task, 1, 0, null, null); }

    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) { return server.schedule(plugin, task, 1, 0, null, null); }

    public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        return server.schedule(plugin, task, delayTicks, 0, null, null);
    }

    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return runDelayed(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, task, delayTicks);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
                                       long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1) throw new IllegalArgumentException("Initial delay ticks may not be <= 0");
        if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
        return server.schedule(plugin, task, initialDelayTicks, periodTicks, null, null);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                       long initialDelayTicks, long periodTicks) {
        return runAtFixedRate(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, task,
                initialDelayTicks, periodTicks);
    }
}
