// Stand-in for Paper: an entity's scheduler; tasks run on the main thread, or retire once the entity is removed.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {

    private final Entity entity;

    public EntityScheduler(Entity entity) { this.entity = entity; }

    /** Null when the entity is already removed. */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }

    /** Null when the entity is already removed. */
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return entity.isRemoved() ? null : Bukkit.getServer().schedule(plugin, task, delayTicks, 0, entity, retired, "entity");
    }
}
