package net.lorletix.minions.core.task;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs the plugin's work on Paper's schedulers, which also fit Folia: the
 * global region, the region owning a location, an entity's own scheduler and
 * the async pool. Paper needs delays and periods of at least one tick, so
 * smaller ones are raised to one.
 */
public final class Scheduler {

    private final JavaPlugin plugin;
    private final boolean folia;
    /** Every repeating task, so cancelAll can stop the regional ones that Paper cannot cancel by plugin. */
    private final Set<ScheduledTask> timers = ConcurrentHashMap.newKeySet();

    public Scheduler(JavaPlugin plugin) {
        this.plugin = plugin;
        this.folia = classExists("io.papermc.paper.threadedregions.RegionizedServer");
    }

    public boolean isFolia() {
        return folia;
    }

    public void globalLater(Runnable task, long ticks) {
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), Math.max(1L, ticks));
    }

    public ScheduledTask globalTimer(Runnable task, long delayTicks, long periodTicks) {
        return timer(Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
                Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
    }

    public void async(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run());
    }

    public void asyncTimer(Runnable task, long delayMillis, long periodMillis) {
        timer(Bukkit.getAsyncScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
                Math.max(0L, delayMillis), Math.max(1L, periodMillis), TimeUnit.MILLISECONDS));
    }

    public void region(Location location, Runnable task) {
        Bukkit.getRegionScheduler().run(plugin, location, scheduled -> task.run());
    }

    public void regionLater(Location location, Runnable task, long ticks) {
        Bukkit.getRegionScheduler().runDelayed(plugin, location, scheduled -> task.run(), Math.max(1L, ticks));
    }

    public ScheduledTask regionTimer(Location location, Runnable task, long delayTicks, long periodTicks) {
        return timer(Bukkit.getRegionScheduler().runAtFixedRate(plugin, location, scheduled -> task.run(),
                Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
    }

    /** Does nothing when the entity has already been removed. */
    public void entity(Entity entity, Runnable task) {
        entity.getScheduler().run(plugin, scheduled -> task.run(), null);
    }

    public void entityLater(Entity entity, Runnable task, long ticks) {
        entity.getScheduler().runDelayed(plugin, scheduled -> task.run(), null, Math.max(1L, ticks));
    }

    /** Stops every timer and every pending global and async task of the plugin. */
    public void cancelAll() {
        for (ScheduledTask task : timers) {
            task.cancel();
        }
        timers.clear();
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
    }

    private ScheduledTask timer(ScheduledTask task) {
        // Timers cancelled by their owners (the queue restarts its own) are dropped here.
        timers.removeIf(ScheduledTask::isCancelled);
        timers.add(task);
        return task;
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }
}
