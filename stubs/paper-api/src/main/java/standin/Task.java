// Stand-in for Paper: one scheduled task of the stand-in server, on the main thread or on the async pool.
package standin;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class Task implements ScheduledTask, Comparable<Task> {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final Plugin plugin;
    private final Consumer<ScheduledTask> body;
    private final long period;
    private final Entity entity;
    private final Runnable retired;
    private final boolean async;
    private final long order = SEQUENCE.incrementAndGet();
    private final int id = (int) order;
    private long due;
    private ExecutionState state = ExecutionState.IDLE;
    private Future<?> future;

    public Task(Plugin plugin, Consumer<ScheduledTask> body, long period, Entity entity, Runnable retired, boolean async) {
        this.plugin = plugin;
        this.body = body;
        this.period = period;
        this.entity = entity;
        this.retired = retired;
        this.async = async;
    }

    public long due() { return due; }
    public void due(long tick) { due = tick; }
    public long period() { return period; }
    public int id() { return id; }
    public boolean async() { return async; }
    public synchronized void future(Future<?> running) { future = running; if (state == ExecutionState.CANCELLED) running.cancel(false); }

    public synchronized void stopRepeating() { if (future != null) future.cancel(false); }

    @Override public Plugin getOwningPlugin() { return plugin; }
    @Override public boolean isRepeatingTask() { return period > 0; }
    @Override public synchronized ExecutionState getExecutionState() { return state; }

    @Override
    public synchronized CancelledState cancel() {
        switch (state) {
            case IDLE -> {
                state = ExecutionState.CANCELLED;
                if (future != null) future.cancel(false);
                return CancelledState.CANCELLED_BY_CALLER;
            }
            case RUNNING -> {
                if (period <= 0) return CancelledState.RUNNING;
                state = ExecutionState.CANCELLED_RUNNING;
                if (future != null) future.cancel(false);
                return CancelledState.NEXT_RUNS_CANCELLED;
            }
            case CANCELLED -> { return CancelledState.CANCELLED_ALREADY; }
            case CANCELLED_RUNNING -> { return CancelledState.NEXT_RUNS_CANCELLED_ALREADY; }
            default -> { return CancelledState.ALREADY_EXECUTED; }
        }
    }

    /** Runs the task once; true when it must run again after its period. */
    public boolean runOnce() {
        synchronized (this) {
            if (state != ExecutionState.IDLE) return false;
            if (entity != null && entity.isRemoved()) {
                state = ExecutionState.CANCELLED;
                if (retired != null) retired.run();
                return false;
            }
            state = ExecutionState.RUNNING;
        }
        try {
            body.accept(this);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
        }
        synchronized (this) {
            if (state == ExecutionState.CANCELLED_RUNNING) {
                state = ExecutionState.CANCELLED;
                return false;
            }
            state = period > 0 ? ExecutionState.IDLE : ExecutionState.FINISHED;
            return period > 0;
        }
    }

    @Override
    public int compareTo(Task other) {
        return due != other.due ? Long.compare(due, other.due) : Long.compare(order, other.order);
    }
}
