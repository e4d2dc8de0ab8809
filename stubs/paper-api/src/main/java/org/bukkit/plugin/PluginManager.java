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
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Class<? extends Event> type, EventPriority priority, boolean ignoreCancelled,
                           Plugin plugin, Listener listener, Method method) {}

    private final Server server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> enabledOrder = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    public PluginManager(Server server) { this.server = server; }

    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) if (plugin.getName().equalsIgnoreCase(name)) return plugin;
        return null;
    }

    /** Stand-in: the permissions the plug-ins declared, by lower-case node. */
    public Map<String, Permission> getPermissionMap() { return permissions; }

    // ------------------------------------------------------------------ loading

    /** Stand-in: loads a plug-in jar - plugin.yml names the main class, which gets a class loader of its own. */
    public JavaPlugin loadPlugin(File jar) throws Exception {
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar)) {
            if (file.getEntry("plugin.yml") == null) throw new IllegalArgumentException(jar + " has no plugin.yml");
            try (InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
                description = new PluginDescriptionFile(in);
            }
        }
        URLClassLoader loader = new JarLoader(jar.toURI().toURL(), plugins);
        Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
        return add(main.getDeclaredConstructor().newInstance(), description, loader);
    }

    /** A jar's class loader: the server's classes, then its own jar, then the classes of the other loaded plug-ins, as Paper does. */
    private static final class JarLoader extends URLClassLoader {
        static { registerAsParallelCapable(); }

        private final List<JavaPlugin> plugins;

        JarLoader(URL jar, List<JavaPlugin> plugins) {
            super(new URL[]{jar}, Server.class.getClassLoader());
            this.plugins = plugins;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            try {
                return super.loadClass(name, resolve);
            } catch (ClassNotFoundException notOwn) {
                for (JavaPlugin plugin : plugins) {
                    ClassLoader other = plugin.getClass().getClassLoader();
                    if (other == this) continue;
                    try {
                        return other instanceof JarLoader jar ? jar.own(name) : other.loadClass(name);
                    } catch (ClassNotFoundException notThere) {
                        // the next plug-in
                    }
                }
                throw notOwn;
            }
        }

        /** The server's classes and this jar's only, so that two plug-ins never ask each other in a loop. */
        private Class<?> own(String name) throws ClassNotFoundException { return super.loadClass(name, false); }
    }

    /** Stand-in: loads the plug-in whose main class is on the classpath, with the plugin.yml resource that names it. */
    public JavaPlugin loadPlugin(Class<? extends JavaPlugin> main) throws Exception {
        Enumeration<URL> found = main.getClassLoader().getResources("plugin.yml");
        while (found.hasMoreElements()) {
            try (InputStream in = found.nextElement().openStream()) {
                PluginDescriptionFile description = new PluginDescriptionFile(in);
                if (description.getMain().equals(main.getName())) return add(main.getDeclaredConstructor().newInstance(), description, main.getClassLoader());
            }
        }
        throw new IllegalArgumentException("No plugin.yml on the classpath names " + main.getName());
    }

    /** Stand-in: takes in a built plug-in as if it had been loaded; its data folder is plugins/name. */
    public <T extends JavaPlugin> T add(T plugin, PluginDescriptionFile description, ClassLoader loader) {
        if (getPlugin(description.getName()) != null) throw new IllegalArgumentException("A plugin named " + description.getName() + " is already loaded");
        plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()), loader);
        for (Permission permission : description.getPermissions()) permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission);
        plugins.add(plugin);
        plugin.getLogger().info("Loading " + description.getFullName());
        return plugin;
    }

    // ------------------------------------------------------------------ enabling

    /** Stand-in: enables every loaded plug-in not yet enabled, each after those it depends on; one missing a dependency stays off. */
    public void enablePlugins() {
        List<JavaPlugin> pending = new ArrayList<>();
        for (JavaPlugin plugin : plugins) if (!enabledOrder.contains(plugin)) pending.add(plugin);
        while (!pending.isEmpty()) {
            JavaPlugin next = pending.stream().filter(each -> !waits(each, pending)).findFirst().orElse(pending.get(0));
            pending.remove(next);
            List<String> missing = new ArrayList<>();
            for (String dependency : next.getDescription().getDepend()) if (getPlugin(dependency) == null || !getPlugin(dependency).isEnabled()) missing.add(dependency);
            if (missing.isEmpty()) enable(next);
            else server.getLogger().severe(next.getName() + " stays disabled: missing dependency " + missing);
        }
    }

    private static boolean waits(JavaPlugin plugin, List<JavaPlugin> pending) {
        List<String> needs = plugin.getDescription().getDepend();
        return pending.stream().anyMatch(other -> other != plugin && needs.contains(other.getName()));
    }

    /** Enables the plug-in, fires PluginEnableEvent, then runs its COMMANDS lifecycle handlers. */
    private void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        enabledOrder.add(plugin);
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, plugin.getDescription().getFullName() + " failed to enable", t);
            disablePlugin(plugin);
            return;
        }
        if (!plugin.isEnabled()) return;
        callEvent(new PluginEnableEvent(plugin));
        server.registerCommands(plugin);
    }

    /** Runs onDisable, then drops the plug-in's tasks, services and listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + ((JavaPlugin) plugin).getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, plugin.getName() + " failed to disable", t);
        }
        server.cancelTasks(plugin, null);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /** Stand-in: disables the plug-ins in the reverse of the order they were enabled in. */
    public void disablePlugins() {
        List<JavaPlugin> order = new ArrayList<>(enabledOrder);
        for (int i = order.size() - 1; i >= 0; i--) disablePlugin(order.get(i));
    }

    // ------------------------------------------------------------------ events

    /** Registers the listener's @EventHandler methods; each event class must declare a static getHandlerList. */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("A disabled plug-in cannot register listeners");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe("Skipped " + method + ": an @EventHandler takes exactly one event");
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            if (!hasHandlerList(type)) {
                plugin.getLogger().severe("Skipped " + method.getName() + ": " + type.getName() + " declares no static getHandlerList()");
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

    /** Runs the event through the handlers by priority; a synchronous event only on the main thread, an async one never there. */
    public void callEvent(Event event) {
        if (event.isAsynchronous() == server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + (event.isAsynchronous() ? " is asynchronous and cannot be fired on the main thread" : " must be fired on the main thread"));
        }
        for (Handler handler : handlers) {
            if (!handler.type().isInstance(event) || !handler.plugin().isEnabled()) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failure) {
                handler.plugin().getLogger().log(Level.SEVERE, "A handler of " + handler.plugin().getName() + " failed on " + event.getEventName(), failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }
}
