package net.lorletix.minions.lib.hikari.metrics;

public interface MetricsTrackerFactory {

   /**
    * Called for each pool with its name and statistics to build that pool's tracker.
    */
   IMetricsTracker create(String poolName, PoolStats poolStats);
}
