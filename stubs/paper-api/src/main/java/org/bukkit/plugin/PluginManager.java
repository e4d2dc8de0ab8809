// Stand-in for Paper: the plug-ins (loaded from jars, from the classpath, or added as built), and the event bus.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Class<? extends Event> type, EventPriority priority, boolean ignoreCancelled,
                           Plugin plugin, Listener listener, Method method) {}

    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Plugin> enabledOrder = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    public PluginManager(Server server) { this.server = server; }

    // ------------------------------------------------------------------ plug-ins

    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) if (plugin.getName().equals(name)) return plugin;
        for (Plugin plugin : plugins) if (plugin.getName().equalsIgnoreCase(name)) return plugin;
        return null;
    }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { Plugin plugin = getPlugin(name); return plugin != null && plugin.isEnabled(); }
    public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugins.contains(plugin) && plugin.isEnabled(); }

    /** Loads a plug-in jar: plugin.yml names the main class, which gets a class loader of its own. */
    public Plugin loadPlugin(File jar) throws Exception {
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
            description = new PluginDescriptionFile(in);
        } catch (NullPointerException missing) {
            throw new IllegalArgumentException(jar + " has no plugin.yml");
        }
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader());
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        return add(plugin, description, jar, loader);
    }

    /** Stand-in: loads the plug-in whose main class is on the classpath, with the plugin.yml that names it. */
    public Plugin loadPlugin(Class<? extends JavaPlugin> main) throws Exception {
        Enumeration<URL> found = main.getClassLoader().getResources("plugin.yml");
        while (found.hasMoreElements()) {
            try (InputStream in = found.nextElement().openStream()) {
                PluginDescriptionFile description = new PluginDescriptionFile(in);
                if (description.getMain().equals(main.getName())) {
                    return add(main.getDeclaredConstructor().newInstance(), description, null, main.getClassLoader());
                }
            }
        }
        throw new IllegalArgumentException("No plugin.yml on the classpath names " + main.getName());
    }

    /** Stand-in: takes in an already built plug-in as if it had been loaded; its data folder is plugins/name. */
    public <T extends JavaPlugin> T add(T plugin, PluginDescriptionFile description, File file, ClassLoader loader) {
        if (getPlugin(description.getName()) != null) throw new IllegalArgumentException("A plugin named " + description.getName() + " is already loaded");
        plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()), file, loader);
        for (Permission permission : description.getPermissions()) permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission);
        plugins.add(plugin);
        server.getLogger().info("[" + description.getName() + "] Loading " + description.getFullName());
        plugin.onLoad();
        return plugin;
    }

    /** Stand-in: enables every loaded plug-in, each after the plug-ins it depends on; one missing a dependency stays off. */
    public void enablePlugins() {
        List<Plugin> pending = new ArrayList<>();
        for (Plugin plugin : plugins) if (!plugin.isEnabled() && !enabledOrder.contains(plugin)) pending.add(plugin);
        while (!pending.isEmpty()) {
            Plugin next = pending.get(0);
            for (Plugin candidate : pending) {
                if (waitsFor(candidate, pending)) continue;
                next = candidate;
                break;
            }
            pending.remove(next);
            List<String> missing = new ArrayList<>();
            for (String dependency : next.getDescription().getDepend()) if (!isPluginEnabled(dependency)) missing.add(dependency);
            if (missing.isEmpty()) enablePlugin(next);
            else server.getLogger().severe("Could not load '" + next.getName() + "': unknown dependency " + missing);
        }
    }

    private static boolean waitsFor(Plugin plugin, List<Plugin> pending) {
        List<String> needs = new ArrayList<>(plugin.getDescription().getDepend());
        needs.addAll(plugin.getDescription().getSoftDepend());
        for (Plugin other : pending) if (other != plugin && needs.contains(other.getName())) return true;
        return false;
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        enabledOrder.remove(plugin);
        enabledOrder.add(plugin);
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
            return;
        }
        if (!plugin.isEnabled()) return;
        callEvent(new PluginEnableEvent(plugin));
        server.registerCommands(plugin);
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        server.cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        unregister(plugin);
        callEvent(new PluginDisableEvent(plugin));
    }

    /** Disables the plug-ins in the reverse of the order they were enabled in. */
    public void disablePlugins() {
        List<Plugin> order = new ArrayList<>(enabledOrder);
        for (int i = order.size() - 1; i >= 0; i--) disablePlugin(order.get(i));
    }

    /** Stand-in: the permissions the plug-ins declared, by lower-case node. */
    public Map<String, Permission> getPermissionMap() { return permissions; }

    public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    public void addPermission(Permission permission) { permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission); }

    // ------------------------------------------------------------------ events

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + method + "\"");
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            if (!hasHandlerList(type)) {
                server.getLogger().severe("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(type, annotation.priority(), annotation.ignoreCancelled(), plugin, listener, method));
        }
        List<Handler> sorted = new ArrayList<>(handlers);
        sorted.sort(Comparator.comparing(Handler::priority));
        handlers.clear();
        handlers.addAll(sorted);
    }

    private static boolean hasHandlerList(Class<?> type) {
        for (Class<?> each = type; each != null && each != Event.class; each = each.getSuperclass()) {
            try {
                if (Modifier.isStatic(each.getDeclaredMethod("getHandlerList").getModifiers())) return true;
            } catch (NoSuchMethodException notHere) {
                // look in the superclass
            }
        }
        return false;
    }

    /** Stand-in: drops every handler of the listener. */
    public void unregister(Listener listener) { handlers.removeIf(handler -> handler.listener() == listener); }

    /** Stand-in: drops every handler of the plug-in. */
    public void unregister(Plugin plugin) { handlers.removeIf(handler -> handler.plugin() == plugin); }

    /** Runs the event through the handlers, by priority; a synchronous event only on the main thread, an async one never there. */
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (Handler handler : handlers) {
            if (!handler.type().isInstance(event) || !handler.plugin().isEnabled()) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failure) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getDescription().getFullName(), failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }
}
