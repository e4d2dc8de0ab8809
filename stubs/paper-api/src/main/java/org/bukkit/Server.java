// Stand-in for Paper: the plain server behind the API - one world (more loaded later on demand), players, plug-ins, commands and a 20-tick main thread.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLogger;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.Task;

/**
 * Unlike Paper's Server interface, a concrete class that owns its own main thread, task queues,
 * players and command table, and is what Bukkit answers for only from start until stop.
 */
public class Server {

    /** Stand-in: a command label and what answers to it. */
    public record Registered(Plugin plugin, BasicCommand command) {}

    private final File folder;
    private volatile PrintStream out = System.out;
    private final StringBuilder capture = new StringBuilder();
    private int capturing;
    private final Logger logger;
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final World world = new World("world");
    private final Map<UUID, World> laterWorlds = new ConcurrentHashMap<>();
    private final Map<String, Player> online = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Unlike Paper's Brigadier tree, commands sit in one flat map keyed by lower-case label, each
     * held both bare and as plugin:label.
     */
    private final Map<String, Registered> commands = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(Component message) { print("[Console] " + plain(message)); }
        @Override public boolean hasPermission(String node) { return true; }
        @Override public boolean isOp() { return true; }
    };

    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final PriorityQueue<Task> due = new PriorityQueue<>();
    private final Set<Task> live = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService pool = new ScheduledThreadPoolExecutor(4, runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final Object tickLock = new Object();
    private volatile long ticks;
    private volatile boolean running;
    private Thread mainThread;

    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler(this);
    private final RegionScheduler regionScheduler = new RegionScheduler(this);
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(this);
    /**
     * Unlike Bukkit's scheduler and its many methods, this one has a single form: the task runs
     * once, one tick later, on the main thread.
     */
    private final BukkitScheduler bukkitScheduler = (plugin, task) -> schedule(plugin, each -> task.run(), 1, 0, null, null, "bukkit");

    public Server(File folder) {
        this.folder = folder.getAbsoluteFile();
        this.logger = new PluginLogger(this, null);
    }

    // ------------------------------------------------------------------ host (stand-in)

    /** Stand-in: starts the main thread and makes this the server that {@link Bukkit} answers for. */
    public void start() {
        Bukkit.setServer(this);
        Entity.resetIds();
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
        logger.info("Starting the stand-in server for Minecraft " + getMinecraftVersion() + " in " + folder);
    }

    /** Stand-in: players leave, plug-ins are disabled in reverse order, the threads stop. */
    public void stop() {
        if (!running) return;
        call(() -> {
            for (Player player : getOnlinePlayers()) {
                online.remove(player.getName().toLowerCase(Locale.ROOT));
                player.remove();
            }
            pluginManager.disablePlugins();
            return null;
        });
        running = false;
        jobs.add(() -> { });
        try {
            mainThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
        logger.info("Server stopped");
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    public File getPluginsFolder() { return new File(folder, "plugins"); }
    public World getWorld() { return world; }

    /** Stand-in: loads one more world (every chunk loaded, no chunk events) and fires WorldLoadEvent; on the main thread. */
    public World loadWorld(String name) {
        World loaded = new World(name);
        laterWorlds.put(loaded.getUID(), loaded);
        pluginManager.callEvent(new org.bukkit.event.world.WorldLoadEvent(loaded));
        return loaded;
    }
    public CommandSender getConsoleSender() { return console; }

    /** Stand-in: where printed lines go (standard output unless set). */
    public void setOutput(PrintStream stream) { out = stream; }

    /** Stand-in: prints one line to the console output, and into any running capture. */
    public void print(String line) {
        synchronized (capture) {
            out.println(line);
            out.flush();
            if (capturing > 0) capture.append(line).append('\n');
        }
    }

    /** Stand-in: runs the action and returns every line printed meanwhile, from any thread. */
    public String capture(Runnable action) {
        int start;
        synchronized (capture) {
            if (capturing++ == 0) capture.setLength(0);
            start = capture.length();
        }
        try {
            action.run();
        } finally {
            synchronized (capture) { capturing--; }
        }
        synchronized (capture) { return capture.substring(start); }
    }

    /** Stand-in: runs the job on the main thread and waits for its result. */
    public <T> T call(Callable<T> job) {
        FutureTask<T> task = new FutureTask<>(job);
        // Before start or after stop no loop drains the jobs, so the job runs at once on the
        // caller's thread instead.
        if (isPrimaryThread() || !running) task.run();
        else jobs.add(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException failure) throw failure;
            if (e.getCause() instanceof Error failure) throw failure;
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Stand-in: waits until the main thread has finished that many more ticks. */
    public void awaitTicks(int count) {
        // On the main thread no tick can pass while it waits here, so it returns at once rather
        // than hang.
        if (isPrimaryThread()) return;
        synchronized (tickLock) {
            long target = ticks + count;
            while (ticks < target && running) {
                try {
                    tickLock.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** 20 ticks a second; between ticks the main thread runs the jobs handed to {@link #call}. */
    private void loop() {
        long next = System.nanoTime();
        while (running) {
            // After a stall of more than a second, next is pulled up to a second behind now, so at
            // most about 20 missed ticks run back to back instead of all of them.
            next = Math.max(next + 50_000_000L, System.nanoTime() - 1_000_000_000L);
            try {
                long wait;
                while (running && (wait = next - System.nanoTime()) > 0) {
                    Runnable job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                    if (job != null) job.run();
                }
            } catch (InterruptedException e) {
                return;
            }
            tick();
        }
        for (Runnable job = jobs.poll(); job != null; job = jobs.poll()) job.run();
    }

    private void tick() {
        long now = ticks + 1;
        List<Task> ready = new ArrayList<>();
        synchronized (due) {
            while (!due.isEmpty() && due.peek().due() <= now) ready.add(due.poll());
        }
        for (Task task : ready) {
            if (task.runOnce()) {
                task.due(now + task.period());
                synchronized (due) { due.add(task); }
            } else {
                live.remove(task);
            }
        }
        synchronized (tickLock) {
            ticks = now;
            tickLock.notifyAll();
        }
    }

    /** Stand-in: a main-thread task after delay ticks (at least 1), then every period ticks unless 0. */
    public Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, Entity entity, Runnable retired, String kind) {
        // Like Paper, a delay under one tick is refused; unlike Paper's fixed-rate methods, which
        // refuse a period under one, 0 is allowed and means a single run.
        if (delay < 1) throw new IllegalArgumentException("The delay is at least one tick");
        if (period < 0) throw new IllegalArgumentException("The period cannot be negative");
        Task task = new Task(enabled(plugin), body, period, entity, retired, kind);
        task.due(ticks + delay);
        live.add(task);
        synchronized (due) { due.add(task); }
        return task;
    }

    /** Stand-in: a task on the async pool after the delay, then every period unless 0. */
    public Task scheduleAsync(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, TimeUnit unit) {
        Task task = new Task(enabled(plugin), body, period, null, null, "async");
        live.add(task);
        Runnable run = () -> {
            if (!task.runOnce()) {
                live.remove(task);
                task.cancel();
            }
        };
        task.future(period > 0 ? pool.scheduleAtFixedRate(run, delay, period, unit) : pool.schedule(run, delay, unit));
        return task;
    }

    /** Stand-in: cancels the plug-in's tasks of one scheduler kind, or of all when kind is null. */
    public void cancelTasks(Plugin plugin, String kind) {
        for (Task task : live) {
            if (task.getOwningPlugin() == plugin && (kind == null || kind.equals(task.kind()))) {
                task.cancel();
                live.remove(task);
            }
        }
    }

    private static Plugin enabled(Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("A disabled plug-in cannot schedule tasks");
        return plugin;
    }

    // ------------------------------------------------------------------ players (stand-in)

    /** Stand-in: a player joins at 0.5 64 0.5, with the offline-mode id of the name. */
    public Player join(String name, boolean op) {
        Player player = online.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name, new Location(world, 0.5, 64, 0.5)));
        player.setOp(op);
        if (!world.allEntities().contains(player)) world.add(player);
        return player;
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ commands (stand-in)

    /** Stand-in: runs the plug-in's COMMANDS lifecycle handlers; a label another plug-in holds is not taken. */
    public void registerCommands(Plugin plugin) {
        Commands registrar = (label, description, aliases, command) -> {
            Set<String> taken = new LinkedHashSet<>();
            List<String> labels = new ArrayList<>(List.of(label));
            if (aliases != null) labels.addAll(aliases);
            for (String each : labels) {
                String lower = each.toLowerCase(Locale.ROOT);
                String namespaced = plugin.getName().toLowerCase(Locale.ROOT) + ":" + lower;
                commands.put(namespaced, new Registered(plugin, command));
                taken.add(namespaced);
                Registered holder = commands.get(lower);
                if (holder == null || holder.plugin() == plugin) {
                    commands.put(lower, new Registered(plugin, command));
                    taken.add(lower);
                }
            }
            return Set.copyOf(taken);
        };
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, event);
    }

    private Registered lookup(String label) {
        Registered found = commands.get(label.toLowerCase(Locale.ROOT));
        return found == null || !found.plugin().isEnabled() ? null : found;
    }

    private static CommandSourceStack source(CommandSender sender) { return () -> sender; }

    /** Stand-in: runs a command line (without the slash) for the sender, as Paper splits it into words. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+", 2);
        Registered found = lookup(parts[0]);
        if (found == null) {
            sender.sendMessage(Component.text("Unknown command: /" + line.trim()));
            return;
        }
        String[] args = parts.length < 2 ? new String[0] : parts[1].split("\\s+");
        try {
            found.command().execute(source(sender), args);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Command /" + line.trim() + " threw", t);
            sender.sendMessage(Component.text("The command failed; see the server log"));
        }
    }

    /** Stand-in: the suggestions for a partial command line: labels, or the command's own for its last word. */
    public Collection<String> suggest(CommandSender sender, String partial) {
        int space = partial.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            commands.forEach((label, found) -> { if (label.startsWith(partial.toLowerCase(Locale.ROOT)) && lookup(label) != null) labels.add(label); });
            labels.sort(null);
            return labels;
        }
        Registered found = lookup(partial.substring(0, space));
        return found == null ? List.of() : found.command().suggest(source(sender), partial.substring(space + 1).split(" ", -1));
    }

    // ------------------------------------------------------------------ API

    public String getMinecraftVersion() { return "1.21.4"; }
    public String getName() { return "Paper"; }
    public String getVersion() { return "stand-in (MC: " + getMinecraftVersion() + ")"; }
    /** Players have offline-mode ids. */
    public boolean getOnlineMode() { return false; }
    public BukkitScheduler getScheduler() { return bukkitScheduler; }
    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }
    public RegionScheduler getRegionScheduler() { return regionScheduler; }
    public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    /**
     * Before start no main thread exists, and after stop it has ended, so then no caller counts as
     * the primary thread.
     */
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    /**
     * Unlike Paper's live unmodifiable view, this returns a snapshot copied under the map's lock.
     */
    public Collection<? extends Player> getOnlinePlayers() { synchronized (online) { return List.copyOf(online.values()); } }
    public Player getPlayerExact(String name) { return name == null ? null : online.get(name.toLowerCase(Locale.ROOT)); }
    public World getWorld(UUID id) { return world.getUID().equals(id) ? world : id == null ? null : laterWorlds.get(id); }

    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    /** The online player, or an offline one with the offline-mode id of the name. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        // Unlike Paper, which may look the name up in its profile cache, the offline-mode id of
        // the name is always used.
        UUID id = offlineId(name);
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return name; }
        };
    }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("A menu holds 9 to 54 slots in rows of 9, not " + size);
        return new Inventory(owner, size, title);
    }

    public PlayerProfile createProfile(UUID id, String name) {
        if (id == null && name == null) throw new IllegalArgumentException("A profile needs an id or a name");
        return new PlayerProfile(id, name);
    }

    /** Stand-in: the plain text of a component. */
    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }
}
