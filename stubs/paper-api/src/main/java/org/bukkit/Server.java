// Stand-in for Paper: the plain server behind the API - one world, players, plug-ins, commands and a 20-tick main thread.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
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
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLogger;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.Task;

public class Server {

    /** A command label and what answers to it. */
    public record Registered(Plugin plugin, String label, String description, BasicCommand command) {}

    private final File folder;
    private volatile PrintStream out = System.out;
    private final StringBuilder capture = new StringBuilder();
    private int capturing;
    private final Logger logger;
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final World world = new World("world");
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, Registered> commands = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { print("[Console] " + message); }
        @Override public void sendMessage(Component message) { print("[Console] " + plain(message)); }
        @Override public boolean hasPermission(String node) { return true; }
        @Override public boolean isOp() { return true; }
    };

    // --- main thread and tasks ---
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
    private final BukkitScheduler bukkitScheduler = new BukkitScheduler(this);

    public Server(File folder) {
        this.folder = folder.getAbsoluteFile();
        this.logger = new PluginLogger(this, null);
    }

    // ------------------------------------------------------------------ host

    /** Starts the main thread and makes this the server that {@link Bukkit} answers for. */
    public void start() {
        Bukkit.setServer(this);
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
        logger.info("Starting stand-in server for Minecraft " + getMinecraftVersion() + " in " + folder);
    }

    /** Disables every plug-in in reverse order and stops the threads. */
    public void stop() {
        if (!running) return;
        call(() -> { for (Player p : new ArrayList<>(online.values())) quit(p); pluginManager.disablePlugins(); return null; });
        running = false;
        jobs.add(() -> { });
        try { mainThread.join(5000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        pool.shutdownNow();
        logger.info("Server stopped");
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    public File getWorldContainer() { return folder; }
    public File getPluginsFolder() { return new File(folder, "plugins"); }
    public void setOutput(PrintStream stream) { out = stream; }

    /** Prints one line to the console output (and into any running capture). */
    public void print(String line) {
        synchronized (capture) {
            out.println(line);
            out.flush();
            if (capturing > 0) capture.append(line).append('\n');
        }
    }

    /** Runs the action and returns every line printed meanwhile, from any thread. */
    public String capture(Runnable action) {
        int start;
        synchronized (capture) { if (capturing++ == 0) capture.setLength(0); start = capture.length(); }
        try {
            action.run();
        } finally {
            synchronized (capture) { capturing--; }
        }
        synchronized (capture) { return capture.substring(start); }
    }

    /** Runs the job on the main thread and waits for its result. */
    public <T> T call(Callable<T> job) {
        if (isPrimaryThread() || !running) {
            try { return job.call(); } catch (RuntimeException | Error e) { throw e; } catch (Exception e) { throw new RuntimeException(e); }
        }
        FutureTask<T> task = new FutureTask<>(job);
        jobs.add(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error r) throw r;
            throw new RuntimeException(cause);
        }
    }

    /** Waits until the main thread has finished the given number of further ticks. */
    public void awaitTicks(int count) {
        if (isPrimaryThread() || !running) return;
        synchronized (tickLock) {
            long target = ticks + count;
            while (ticks < target && running) {
                try { tickLock.wait(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        }
    }

    public long currentTick() { return ticks; }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            next += 50_000_000L;
            long now = System.nanoTime();
            if (next < now - 1_000_000_000L) next = now;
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
        Runnable job;
        while ((job = jobs.poll()) != null) job.run();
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

    /** Schedules a main-thread task; delay and period are in ticks, period 0 runs once. */
    public Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, Entity entity, Runnable retired) {
        checkEnabled(plugin);
        Task task = new Task(plugin, body, period, entity, retired, false);
        task.due(ticks + Math.max(1, delay));
        live.add(task);
        synchronized (due) { due.add(task); }
        return task;
    }

    /** Schedules a task on the async pool; delay and period in the given unit, period 0 runs once. */
    public Task scheduleAsync(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, TimeUnit unit) {
        checkEnabled(plugin);
        Task task = new Task(plugin, body, period, null, null, true);
        live.add(task);
        Runnable run = () -> { if (!task.runOnce()) { live.remove(task); task.stopRepeating(); } };
        task.future(period > 0 ? pool.scheduleAtFixedRate(run, delay, period, unit) : pool.schedule(run, delay, unit));
        return task;
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : live) {
            if (task.getOwningPlugin() == plugin) { task.cancel(); live.remove(task); }
        }
    }

    private static void checkEnabled(Plugin plugin) {
        if (plugin == null) throw new IllegalArgumentException("Plugin may not be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
    }

    // ------------------------------------------------------------------ players

    /** A player joins (offline-mode UUID from the name) at the world spawn. */
    public Player join(String name, boolean op) {
        if (online.containsKey(name.toLowerCase(Locale.ROOT))) return online.get(name.toLowerCase(Locale.ROOT));
        Player player = new Player(this, name, world.getSpawnLocation());
        player.setOp(op);
        online.put(name.toLowerCase(Locale.ROOT), player);
        world.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player, Component.text(name + " joined the game")));
        return player;
    }

    public void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player, Component.text(player.getName() + " left the game")));
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        player.remove();
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ commands

    /** Fires the plug-in's COMMANDS lifecycle handlers, registering into this server. */
    public void registerCommands(Plugin plugin) {
        Commands registrar = (label, description, aliases, command) -> {
            Set<String> taken = new LinkedHashSet<>();
            String namespace = plugin.getName().toLowerCase(Locale.ROOT);
            List<String> labels = new ArrayList<>();
            labels.add(label);
            if (aliases != null) labels.addAll(aliases);
            for (String each : labels) {
                String lower = each.toLowerCase(Locale.ROOT);
                commands.put(namespace + ":" + lower, new Registered(plugin, lower, description, command));
                taken.add(namespace + ":" + lower);
                Registered holder = commands.get(lower);
                if (holder == null || holder.plugin() == plugin) {
                    commands.put(lower, new Registered(plugin, lower, description, command));
                    taken.add(lower);
                }
            }
            return Set.copyOf(taken);
        };
        ReloadableRegistrarEvent<Commands> event = new ReloadableRegistrarEvent<>() {
            @Override public Commands registrar() { return registrar; }
            @Override public Cause cause() { return Cause.INITIAL; }
        };
        plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, event);
    }

    public Map<String, Registered> getCommands() { return commands; }

    private CommandSourceStack source(CommandSender sender) {
        Player player = sender instanceof Player p ? p : null;
        Location location = player != null ? player.getLocation() : world.getSpawnLocation();
        return new CommandSourceStack() {
            @Override public Location getLocation() { return location; }
            @Override public CommandSender getSender() { return sender; }
            @Override public Entity getExecutor() { return player; }
        };
    }

    private Registered lookup(String label, CommandSender sender) {
        Registered found = commands.get(label.toLowerCase(Locale.ROOT));
        if (found == null || !found.plugin().isEnabled() || !found.command().canUse(sender)) return null;
        return found;
    }

    /** Runs a command line (without the leading slash) for the sender. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String trimmed = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = trimmed.trim().split("\\s+", 2);
        Registered found = lookup(parts[0], sender);
        if (found == null) {
            sender.sendMessage("Unknown or incomplete command: /" + trimmed);
            return false;
        }
        String[] args = parts.length < 2 || parts[1].isBlank() ? new String[0] : parts[1].trim().split("\\s+");
        try {
            found.command().execute(source(sender), args);
        } catch (Throwable t) {
            logger.log(java.util.logging.Level.SEVERE, "Exception while executing command /" + trimmed, t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** The suggestions a client would be shown for the partial command line. */
    public Collection<String> suggest(CommandSender sender, String partial) {
        String trimmed = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = trimmed.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            for (String label : commands.keySet()) {
                if (label.startsWith(trimmed.toLowerCase(Locale.ROOT)) && lookup(label, sender) != null) labels.add(label);
            }
            labels.sort(null);
            return labels;
        }
        Registered found = lookup(trimmed.substring(0, space), sender);
        if (found == null) return List.of();
        return found.command().suggest(source(sender), trimmed.substring(space + 1).split(" ", -1));
    }

    // ------------------------------------------------------------------ API

    public String getName() { return "Paper stand-in"; }
    public String getVersion() { return "1.21.4-R0.1-SNAPSHOT (stand-in, MC: 1.21.4)"; }
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    public String getMinecraftVersion() { return "1.21.4"; }
    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return bukkitScheduler; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }
    public RegionScheduler getRegionScheduler() { return regionScheduler; }
    public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    public Player getPlayerExact(String name) { return name == null ? null : online.get(name.toLowerCase(Locale.ROOT)); }

    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null || name == null) return exact;
        for (Player player : online.values()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return player;
        }
        return null;
    }

    public Player getPlayer(UUID id) {
        for (Player player : online.values()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new standin.Offline(this, id, null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : new standin.Offline(this, offlineId(name), name);
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) { return getPlayerExact(name); }

    public World getWorld(String name) { return world.getName().equalsIgnoreCase(name) ? world : null; }
    public World getWorld(UUID id) { return world.getUID().equals(id) ? world : null; }
    public List<World> getWorlds() { return List.of(world); }

    public Inventory createInventory(InventoryHolder owner, int size) { return createInventory(owner, size, InventoryType.CHEST.defaultTitle()); }
    public Inventory createInventory(InventoryHolder owner, int size, String title) { return createInventory(owner, size, Component.text(title)); }
    public Inventory createInventory(InventoryHolder owner, InventoryType type) { return createInventory(owner, type, type.defaultTitle()); }
    public Inventory createInventory(InventoryHolder owner, InventoryType type, Component title) { return new Inventory(owner, type, type.getDefaultSize(), title); }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return new Inventory(owner, InventoryType.CHEST, size, title);
    }

    public PlayerProfile createProfile(UUID id, String name) {
        if (id == null && name == null) throw new IllegalArgumentException("Name and ID may not both be null");
        return new PlayerProfile(id, name);
    }

    public static String plain(Component component) {
        return component == null ? "" : net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public String toString() { return getName() + " " + getVersion() + " in " + folder; }
}
