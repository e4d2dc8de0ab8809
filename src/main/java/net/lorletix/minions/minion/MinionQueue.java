package net.lorletix.minions.minion;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.lorletix.minions.MinionsCore;

import org.bukkit.Location;

/**
 * Coda dei minion.
 *
 * <p>Invece di programmare un task per ogni minion, ogni turno controlla soltanto
 * il proprio tempo di scadenza. I minion sono divisi in una coda per regione
 * logica: su Folia ogni coda usa lo scheduler regionale della regione cui
 * appartiene, altrimenti un unico timer globale serve tutte le code.</p>
 *
 * <h3>Perché serve un supervisore</h3>
 * <p>Le code nascono man mano che si aggiungono minion. Un supervisore globale
 * crea ogni 100 tick il timer delle code che ancora non lo hanno, senza toccare
 * quelli già presenti.</p>
 */
public final class MinionQueue {

    /** Ogni quanto verificare che ogni coda abbia il proprio timer. */
    private static final long SUPERVISOR_TICKS = 100L;

    private final MinionsCore core;
    /**
     * Holds one bucket per region key. Buckets are created lazily by add and are only removed by
     * stop.
     */
    private final Map<String, Bucket> buckets = new ConcurrentHashMap<>();

    private final AtomicLong servedTotal = new AtomicLong();
    private final AtomicLong skippedTotal = new AtomicLong();

    private ScheduledTask globalTask;
    private ScheduledTask supervisor;
    private volatile boolean running;

    public MinionQueue(MinionsCore core) {
        this.core = core;
    }

    /** Una coda, con il proprio lock e — su Folia — il proprio task regionale. */
    private static final class Bucket {
        private final String key;
        /**
         * Ordered by nextDue, so peek always returns the minion that is due first in this bucket.
         */
        private final PriorityQueue<MinionData> queue = new PriorityQueue<>(
                Comparator.comparingLong(MinionData::nextDue));
        /** Posizione usata per ancorare il task regionale e il rate limit. */
        private volatile Location anchor;
        private volatile ScheduledTask task;

        private Bucket(String key) {
            this.key = key;
        }
    }

    public void start() {
        running = true;
        startTimers();
        supervisor = core.scheduler().globalTimer(this::startTimers,
                SUPERVISOR_TICKS, SUPERVISOR_TICKS);
    }

    public void stop() {
        running = false;
        if (globalTask != null) {
            globalTask.cancel();
            globalTask = null;
        }
        if (supervisor != null) {
            supervisor.cancel();
        }
        for (Bucket bucket : buckets.values()) {
            if (bucket.task != null) {
                bucket.task.cancel();
            }
            bucket.task = null;
        }
        buckets.clear();
    }

    /**
     * Verifica che ogni coda abbia il proprio timer e crea quelli mancanti.
     * Nulla viene ricostruito se il timer esiste già.
     */
    private void startTimers() {
        if (!running) {
            return;
        }
        long period = core.settings().queuePeriodTicks();
        if (!core.scheduler().isFolia()) {
            if (globalTask == null) {
                // Without Folia, one global timer serves every bucket, so buckets created later
                // need no timer of their own.
                globalTask = core.scheduler().globalTimer(this::serveAll, period, period);
            }
            return;
        }
        for (Bucket bucket : buckets.values()) {
            // A bucket gets no timer until it has an anchor. A new region's minions can wait up to
            // SUPERVISOR_TICKS for the supervisor's next pass.
            if (bucket.task != null || bucket.anchor == null) {
                continue;
            }
            // The lambda captures this bucket, so each regional task only ever serves its own
            // queue.
            bucket.task = core.scheduler().regionTimer(bucket.anchor,
                    () -> serve(bucket), period, period);
        }
    }

    private void serveAll() {
        for (Bucket bucket : buckets.values()) {
            serve(bucket);
        }
    }

    /**
     * Aggiunge o sposta un minion nella coda della sua regione, con il turno
     * indicato. Chiamabile da qualunque thread.
     */
    public void add(MinionData data, long dueAt) {
        if (data == null) {
            return;
        }
        Bucket bucket = buckets.computeIfAbsent(
                data.position().regionKey(), Bucket::new);
        // The first minion added to a bucket fixes its anchor. Later minions do not move it.
        if (bucket.anchor == null) {
            bucket.anchor = data.position().location();
        }
        // The lock guards only the PriorityQueue. Every access to queue in this class goes through
        // the bucket monitor.
        synchronized (bucket) {
            // remove + add per riordinare in base al nuovo nextDue, cambiato solo fuori dalla coda.
            bucket.queue.remove(data);
            data.nextDue(dueAt);
            bucket.queue.add(data);
        }
    }

    public void remove(MinionData data) {
        if (data == null) {
            return;
        }
        Bucket bucket = buckets.get(data.position().regionKey());
        if (bucket == null) {
            return;
        }
        synchronized (bucket) {
            bucket.queue.remove(data);
        }
    }

    /** Rimette il minion in coda con il nuovo turno. */
    public void reschedule(MinionData data, long dueAt) {
        add(data, dueAt);
    }

    /** Serve ogni minion scaduto della coda, entro il limite fissato per ciclo. */
    private void serve(Bucket bucket) {
        // nextDue is compared against wall-clock milliseconds since the epoch, not ticks.
        long now = System.currentTimeMillis();
        int max = core.settings().maxServedPerTick();

        List<MinionData> due = null;
        synchronized (bucket) {
            // At most max minions are polled per call. The rest stay queued and are due again on
            // the next cycle.
            while (!bucket.queue.isEmpty() && bucket.queue.peek().nextDue() <= now) {
                if (due == null) {
                    due = new ArrayList<>(Math.min(max, 16));
                }
                if (due.size() >= max) {
                    break;
                }
                due.add(bucket.queue.poll());
            }
        }
        // Nothing was due, so the optimizer is not called.
        if (due == null) {
            return;
        }

        // The optimizer runs outside the bucket lock, as does the work below. add re-acquires the
        // lock for each requeue.
        int allowed = core.optimizer().allowedThisTick(bucket.anchor, due.size());
        for (int i = 0; i < due.size(); i++) {
            MinionData minion = due.get(i);
            if (i >= allowed) {
                // Rate-limit: rimette in coda senza consumare il turno di produzione.
                skippedTotal.incrementAndGet();
                // The minion is requeued with its unchanged nextDue, so it is already due again on
                // the next cycle.
                add(minion, minion.nextDue());
                continue;
            }
            long nextDue;
            try {
                nextDue = core.minionService().serve(minion, now);
                servedTotal.incrementAndGet();
            } catch (Exception ex) {
                // Va avanti con gli altri minion, ma segnala l'errore.
                core.errors().report(ex,
                        "turno del minion " + minion.id() + " nella regione " + bucket.key);
                // Riprova più tardi, cosi' un errore ripetuto non si ripresenta a ogni ciclo.
                nextDue = now + 60_000L;
            }
            // Every polled minion goes back into the queue, whether it was served or failed. Only
            // remove takes one out for good.
            add(minion, nextDue);
        }
    }

    // ---- Diagnostica --------------------------------------------------------

    /** Code oggi conosciute; vuote o no. */
    public int bucketCount() {
        return buckets.size();
    }

    public int queued() {
        int total = 0;
        for (Bucket bucket : buckets.values()) {
            synchronized (bucket) {
                total += bucket.queue.size();
            }
        }
        return total;
    }

    public long servedTotal() {
        return servedTotal.get();
    }

    public long skippedTotal() {
        return skippedTotal.get();
    }

    /**
     * Riempie le code con tutti i minion noti (al caricamento). I turni partono
     * sfalsati, altrimenti tutti i minion salvati scadrebbero nello stesso
     * millisecondo e tornerebbero a picchi.
     */
    public void refill(long now) {
        for (MinionData minion : core.minions().all()) {
            // floorMod keeps the offset in 0..29999 even for a negative hash. For example, a hash
            // of -5 gives now + 29995 ms.
            long jitter = Math.floorMod(minion.id().hashCode(), 30_000);
            add(minion, now + jitter);
        }
    }

    /** Etichetta la regione di una posizione, per i messaggi rivolti all'utente. */
    public String regionOf(BlockPos position) {
        // A null position is labelled "-" rather than throwing.
        return position == null ? "-" : position.regionKey();
    }
}
