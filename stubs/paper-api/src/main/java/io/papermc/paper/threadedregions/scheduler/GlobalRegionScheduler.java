// Stand-in for Paper: the global region scheduler; without Folia its tasks run on the main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {

    private final Server server;

    public GlobalRegionScheduler(Server server) { this.server = server; }

    public void execute(Plugin plugin, Runnable run) { server.schedule(plugin, task -> run.run(), 1, 0, null, null); }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return server.schedule(plugin, task, 1, 0, null, null); }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        return server.schedule(plugin, task, delayTicks, 0, null, null);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1) throw new IllegalArgumentException("Initial delay ticks may not be <= 0");
        if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
        return server.schedule(plugin, task, initialDelayTicks, periodTicks, null, null);
    }

    public void cancelTasks(Plugin plugin) { server.cancelTasks(plugin); }
}
