// Stand-in for Paper: a task of the Bukkit scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {
}
