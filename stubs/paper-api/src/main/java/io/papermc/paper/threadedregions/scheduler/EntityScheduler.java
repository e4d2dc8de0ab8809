// Stand-in for Paper: an entity's scheduler; tasks run on the main thread, or retire once the entity is gone.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {

    private final Entity entity;

    public EntityScheduler(Entity entity) { this.entity = entity; }

    public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
        if (entity.isRemoved()) return false;
        Bukkit.getServer().schedule(plugin, task -> run.run(), delay, 0, entity, retired);
        return true;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return entity.isRemoved() ? null : Bukkit.getServer().schedule(plugin, task, 1, 0, entity, retired);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        return entity.isRemoved() ? null : Bukkit.getServer().schedule(plugin, task, delayTicks, 0, entity, retired);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                       long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1) throw new IllegalArgumentException("Initial delay ticks may not be <= 0");
        if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
        return entity.isRemoved() ? null : Bukkit.getServer().schedule(plugin, task, initialDelayTicks, periodTicks, entity, retired);
    }
}
