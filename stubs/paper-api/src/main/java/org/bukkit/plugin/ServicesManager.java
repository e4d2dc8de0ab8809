// Stand-in for Paper: the services registry - providers by service class, the highest priority first.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        providers.sort(Comparator.comparing((RegisteredServiceProvider<?> each) -> each.priority()).reversed());
    }

    /** The highest priority provider of the service (the first registered among equals), or null. */
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (RegisteredServiceProvider<?> each : providers) if (each.service() == service) return (RegisteredServiceProvider<T>) each;
        return null;
    }

    public synchronized void unregisterAll(Plugin plugin) { providers.removeIf(each -> each.plugin() == plugin); }
}
