// Stand-in for Paper: how much a service provider is preferred.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
