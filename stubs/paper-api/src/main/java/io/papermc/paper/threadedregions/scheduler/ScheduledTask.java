// Stand-in for Paper: a task handed out by the global, region, entity and async schedulers.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {

    Plugin getOwningPlugin();

    /** Stops further runs; a run in progress finishes. */
    void cancel();

    boolean isCancelled();
}
