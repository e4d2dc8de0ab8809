// Stand-in for Paper: the async scheduler, backed by a small thread pool.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * A class here, unlike Paper's interface; each task goes to the server's thread pool.
 */
public class AsyncScheduler {

    private final Server server;

    public AsyncScheduler(Server server) { this.server = server; }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return server.scheduleAsync(plugin, task, 0, 0, TimeUnit.MILLISECONDS);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        if (period <= 0) throw new IllegalArgumentException("The period must be positive");
        return server.scheduleAsync(plugin, task, initialDelay, period, unit);
    }

    public void cancelTasks(Plugin plugin) { server.cancelTasks(plugin, "async"); }
}
