// Stand-in for Paper: a provider registered for a service.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {

    public T getProvider() { return provider; }
}
