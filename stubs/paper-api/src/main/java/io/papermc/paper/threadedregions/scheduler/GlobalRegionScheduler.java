// Stand-in for Paper: the global region scheduler; without Folia its tasks run on the main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {

    private static final String KIND = "global";

    private final Server server;

    public GlobalRegionScheduler(Server server) { this.server = server; }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return server.schedule(plugin, task, delayTicks, 0, null, null, KIND);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        // Paper refuses a period under one tick; here 0 is accepted and runs once.
        return server.schedule(plugin, task, initialDelayTicks, periodTicks, null, null, KIND);
    }

    public void cancelTasks(Plugin plugin) { server.cancelTasks(plugin, KIND); }
}
