package net.lorletix.minions.lib.hikari.metrics;

/**
 * The empty body relies on every IMetricsTracker method having a default.
 */
@Deprecated
public class MetricsTracker implements IMetricsTracker {}
