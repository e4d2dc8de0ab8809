// Stand-in for Paper: the services registry - providers by service class, the highest priority first.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = new ArrayList<>(providers.getOrDefault(service, List.of()));
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        list.sort(Comparator.comparing((RegisteredServiceProvider<?> each) -> each.getPriority()).reversed());
        providers.put(service, List.copyOf(list));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> result = new ArrayList<>();
        for (RegisteredServiceProvider<?> each : providers.getOrDefault(service, List.of())) result.add((RegisteredServiceProvider<T>) each);
        return result;
    }

    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    public boolean isProvidedFor(Class<?> service) { return getRegistration(service) != null; }

    public List<Class<?>> getKnownServices() { return List.copyOf(providers.keySet()); }

    public synchronized void unregisterAll(Plugin plugin) { remove(each -> each.getPlugin() == plugin); }

    public synchronized void unregister(Class<?> service, Object provider) {
        remove(each -> each.getService() == service && each.getProvider() == provider);
    }

    public synchronized void unregister(Object provider) { remove(each -> each.getProvider() == provider); }

    private void remove(java.util.function.Predicate<RegisteredServiceProvider<?>> which) {
        for (Map.Entry<Class<?>, List<RegisteredServiceProvider<?>>> entry : providers.entrySet()) {
            List<RegisteredServiceProvider<?>> kept = new ArrayList<>(entry.getValue());
            kept.removeIf(which);
            if (kept.isEmpty()) providers.remove(entry.getKey());
            else providers.put(entry.getKey(), List.copyOf(kept));
        }
    }
}
