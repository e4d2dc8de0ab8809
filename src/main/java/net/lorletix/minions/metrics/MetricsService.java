package net.lorletix.minions.metrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.integration.RegionBridge;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.DrilldownPie;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

/**
 * Statistiche anonime di utilizzo tramite bStats.
 *
 * <p>I grafici raccontano licenza, storage, deposito, numero di minion e
 * quali plugin sono integrati.
 *
 * <p>L'id va preso su <a href="https://bstats.org">bstats.org</a> e
 * scritto in {@code general.bstats-id}. Finche' resta a zero non parte
 * nulla.
 */
public final class MetricsService {

    private final MinionsCore core;
    private Metrics metrics;

    /** @param core il plugin */
    public MetricsService(MinionsCore core) {
        this.core = core;
    }

    /** Attiva le statistiche, se c'e' un id da usare. */
    public void start() {
        int id = core.settings().bstatsId();
        // A zero or negative id leaves metrics null, so running() stays false and stop() does
        // nothing.
        if (id <= 0) {
            core.logger().info("bStats: non attivo (general.bstats-id "
                    + "non e' impostato). Registra il plugin su bstats.org e "
                    + "scrivi qui l'id per vedere quanti server lo usano.");
            return;
        }
        // Throwable is caught, errors included, so a bStats failure only logs at fine level and
        // never stops the start-up.
        try {
            metrics = new Metrics(core.plugin(), id);
            addCharts();
        } catch (Throwable failure) {
            // un errore di bStats viene solo registrato
            core.logger().fine("bStats non e' partito: " + failure.getMessage());
        }
    }

    private void addCharts() {
        // bStats calls these suppliers at each submission, so each chart reports the value current
        // then, not the value at start.
        metrics.addCustomChart(new SimplePie("versione_licenza", () -> core.license().tier().name().toLowerCase(Locale.ROOT)));
        // A null database reports "nessuno"; otherwise a local file counts as h2.
        metrics.addCustomChart(new SimplePie("storage", () -> core.database() == null ? "nessuno" : core.database().usingLocalFile() ? "h2" : "mysql"));
        metrics.addCustomChart(new SimplePie("folia", () -> core.scheduler().isFolia() ? "si" : "no"));
        // The void chest takes precedence over the economy when both are available.
        metrics.addCustomChart(new SimplePie("deposito", () -> core.voidChests().available()
                ? "voidchest" : core.economy().available() ? "vendita" : "cassa"));
        // numero di minion registrati sul server
        metrics.addCustomChart(new SingleLineChart("minion_registrati", () -> core.minions().size()));
        metrics.addCustomChart(new SimplePie("mestieri_definiti", () -> String.valueOf(core.jobs().size())));
        // integrazioni presenti, raggruppate per quante sono attive
        metrics.addCustomChart(new DrilldownPie("suite", () -> {
            Map<String, Map<String, Integer>> result = new HashMap<>();
            Map<String, Integer> pieces = new HashMap<>();
            pieces.put("economia", core.economy().available() ? 1 : 0);
            pieces.put("regioni", core.regions().mode() != RegionBridge.Mode.NONE ? 1 : 0);
            // Suite is the only integration checked for null before use.
            pieces.put("control", core.suite() != null && core.suite().available() ? 1 : 0);
            pieces.put("crazychest", core.voidChests().available() ? 1 : 0);
            pieces.put("skyblock", core.islands().available() ? 1 : 0);
            pieces.put("customizer", core.customizer().available() ? 1 : 0);
            pieces.put("optimizer", core.optimizer().available() ? 1 : 0);
            pieces.put("obiettivi", core.objectives().available() ? 1 : 0);
            // Count is the number of active integrations. For example, economy and regions active
            // gives "2 plugin", with all eight entries inside.
            int count = 0;
            for (int value : pieces.values()) {
                count += value;
            }
            result.put(count + " plugin", pieces);
            return result;
        }));
    }

    /** @return {@code true} se le statistiche sono partite */
    public boolean running() {
        return metrics != null;
    }

    /** Spegne le statistiche. */
    public void stop() {
        if (metrics == null) return;
        // Shutdown errors are ignored and the field is cleared anyway, so a second call returns at
        // once.
        try { metrics.shutdown(); } catch (Throwable ignored) { }
        metrics = null;
    }
}
