// Stand-in for Paper: one scheduled task of the stand-in server, on the main thread or on the async pool.
package standin;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class Task implements ScheduledTask, BukkitTask, Comparable<Task> {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final Plugin plugin;
    private final Consumer<ScheduledTask> body;
    private final long period;
    private final Entity entity;
    private final Runnable retired;
    private final String kind;
    private final long order = SEQUENCE.incrementAndGet();
    private long due;
    private boolean running;
    private volatile boolean cancelled;
    private Future<?> future;

    /** Kind is the scheduler: global, region, entity, async or bukkit. */
    public Task(Plugin plugin, Consumer<ScheduledTask> body, long period, Entity entity, Runnable retired, String kind) {
        this.plugin = plugin;
        this.body = body;
        this.period = period;
        this.entity = entity;
        this.retired = retired;
        this.kind = kind;
    }

    public long due() { return due; }
    public void due(long tick) { due = tick; }
    public long period() { return period; }
    public String kind() { return kind; }

    public synchronized void future(Future<?> scheduled) {
        future = scheduled;
        if (cancelled) scheduled.cancel(false);
    }

    @Override public Plugin getOwningPlugin() { return plugin; }
    @Override public boolean isCancelled() { return cancelled; }

    @Override
    public synchronized void cancel() {
        cancelled = true;
        if (future != null) future.cancel(false);
    }

    /** Runs the task once; true when it must run again after its period. An entity task whose entity is gone retires instead. */
    public boolean runOnce() {
        synchronized (this) {
            if (cancelled || running) return false;
            if (entity != null && entity.isRemoved()) {
                cancelled = true;
                if (retired != null) retired.run();
                return false;
            }
            running = true;
        }
        try {
            body.accept(this);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.WARNING, "A " + kind + " task of " + plugin.getName() + " generated an exception", t);
        }
        synchronized (this) {
            running = false;
            // A repeating task that cancels itself inside its body is not run again.
            return period > 0 && !cancelled;
        }
    }

    @Override
    public int compareTo(Task other) {
        return due != other.due ? Long.compare(due, other.due) : Long.compare(order, other.order);
    }
}
