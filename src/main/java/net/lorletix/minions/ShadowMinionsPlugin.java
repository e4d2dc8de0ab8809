/*
 * Starts and stops the minions plugin around one shared MinionsCore. onEnable drives the core
 * through a fixed order: configuration, licence, database, job definitions, stored minions,
 * listeners, commands, the service API, optional integrations, the work queue and the periodic
 * save. It then logs a summary banner. If the database cannot be opened, the plugin disables
 * itself and returns before any later step runs. reloadEverything repeats the configuration and
 * job steps, and the licence also calls it on upgrade. onDisable takes things down roughly in
 * reverse, saving minions before the database is closed.
 */
package net.lorletix.minions;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import net.lorletix.minions.api.MinionsProvider;
import net.lorletix.minions.api.ShadowMinionsAPI;
import net.lorletix.minions.command.MinionsCommand;
import net.lorletix.minions.core.config.ConfigFile;
import net.lorletix.minions.core.gui.MenuManager;
import net.lorletix.minions.core.ui.ConfirmCommand;
import net.lorletix.minions.integration.RivalPlugins;
import net.lorletix.minions.integration.SuiteBridge;
import net.lorletix.minions.license.License;
import net.lorletix.minions.license.LicenseService;
import net.lorletix.minions.license.Limits;
import net.lorletix.minions.listener.InteractListener;
import net.lorletix.minions.listener.PlacementListener;
import net.lorletix.minions.listener.WorldListener;
import net.lorletix.minions.metrics.MetricsService;
import net.lorletix.minions.minion.Heads;
import net.lorletix.minions.minion.MinionData;
import net.lorletix.minions.storage.Database;
import net.lorletix.minions.work.JobDefinition;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Punto d'ingresso. Tutto è costruito una volta sola qui, e ogni classe riceve
 * soltanto quello di cui ha bisogno.
 */
public final class ShadowMinionsPlugin extends JavaPlugin {

    /**
     * Stays null until onEnable runs; onDisable returns at once while it is null.
     */
    private MinionsCore core;
    /**
     * Stays null when onEnable returns early on a database failure, so onDisable checks it before
     * stopping.
     */
    private MetricsService metrics;
    /** Quanti problemi di configurazione sono gia' nel log. */
    private int configProblemsReported;

    @Override
    public void onEnable() {
        // Start time for the boot duration shown in the banner.
        long started = System.currentTimeMillis();
        core = new MinionsCore(this);

        // --- Configurazione ------------------------------------------------
        core.configs().load();
        // Called right after load so that configProblemsReported counts exactly the problems found
        // while loading; reportContentProblems later reports only entries added after that count.
        reportConfigProblems();
        ConfigFile main = core.configs().main();
        core.settings().load(main);
        core.messages().load();

        // --- Licenza -------------------------------------------------------
        // Al passaggio di licenza si rilegge l'intera configurazione.
        core.license().onUpgrade(this::reloadEverything);
        // The upgrade callback is registered before start, so it is already in place from the
        // moment the licence service runs.
        core.license().start();

        // --- Database --------------------------------------------------------
        try {
            // The database reads the licence limits here, which is why the licence has to be
            // started first.
            core.database(new Database(this, main, core.license().limits().mysql()));
        } catch (Exception exception) {
            getLogger().severe("Non si e' potuto aprire il database: " + exception.getMessage());
            getLogger().severe("ShadowMinions non si avvia. Non e' stato scritto niente, "
                    + "e i tuoi minion sono dove erano.");
            // The Database constructor threw, so core.database(...) was never called; onDisable
            // only flushes and closes when core.database() is non-null.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // --- Mestieri --------------------------------------------------------
        core.jobs().load(core.configs().minions());
        // Read only after settings.load, since the timeout comes from the freshly loaded settings.
        core.confirmations().timeout(core.settings().confirmTimeout());
        // Placed after jobs.load because it includes the problems found while parsing the job
        // definitions.
        reportContentProblems();

        // --- Minion ----------------------------------------------------------
        core.minions().load();
        // Needs both minions and jobs loaded, because each minion's capacity is looked up from its
        // job.
        fixStorageCapacities();

        // --- Listener ----------------------------------------------------------
        registerListeners();

        // --- comando -------------------------------------------------------------
        // Registrato con il ciclo di vita di Paper.
        MinionsCommand command = new MinionsCommand(core);
        ConfirmCommand confirm = new ConfirmCommand(core, core.confirmations());
        // The handler runs whenever Paper fires the commands lifecycle event, not at this point;
        // command and confirm are captured by the lambda.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands registrar = event.registrar();
            // register returns the labels that were actually registered, and reportLabels compares
            // the command's aliases against that set.
            reportLabels(command, registrar.register(
                    command.name(), command.descriptionText(), command.aliases(), command));
            // The confirm command is registered with no aliases.
            registrar.register(confirm.name(), confirm.descriptionText(), java.util.List.of(), confirm);
        });

        // --- API verso terzi -------------------------------------------------------
        ShadowMinionsAPI api = new MinionsProvider(core);
        // The provider is reachable by other plugins through the services manager until onDisable
        // unregisters it.
        Bukkit.getServicesManager().register(ShadowMinionsAPI.class, api, this, ServicePriority.Normal);

        // --- Agganci facoltativi ---------------------------------------------------------
        // Un errore in un aggancio non ferma l'avvio del plugin, ne' gli agganci che seguono.
        for (Runnable hook : new Runnable[] {core.economy()::detect, core.regions()::detect,
                core.customizer()::detect, core.optimizer()::detect, core.voidChests()::detect,
                core.islands()::detect, core.objectives()::detect, () -> {
                    // The suite bridge is stored in the core before its events are registered and
                    // it is enabled, so integrationLine and onDisable see it even if enable later
                    // throws.
                    SuiteBridge suite = new SuiteBridge(core);
                    core.suite(suite);
                    Bukkit.getPluginManager().registerEvents(suite, this);
                    suite.enable();
                }}) {
            // Catches Throwable, not just Exception, so errors as well as exceptions from one hook
            // stay inside the loop and the next hook still runs.
            try {
                hook.run();
            } catch (Throwable t) {
                // Un bug dentro un aggancio non deve fermare il plugin intero.
                getLogger().warning("Un'integrazione facoltativa non si e' avviata: " + t);
            }
        }
        RivalPlugins.warnIfAny(getLogger());

        // --- Avvio del motore ------------------------------------------------------------
        startTasks();

        // Metrics start only after the queue and save timer are running.
        metrics = new MetricsService(core);
        metrics.start();

        banner(System.currentTimeMillis() - started);

        // --- Riaggancio tardivo -------------------------------------------------------------
        // Alcune integrazioni si registrano a server già avviato: dopo 40 tick si
        // ricontrollano e si rimettono in piedi i minion già caricati.
        String snapshot = integrationLine();
        // Runs once, 40 ticks later (about two seconds at 20 ticks per second). Customizer,
        // optimizer and suite are not re-detected here, and the integration line is logged only if
        // its text differs from the snapshot taken before.
        core.scheduler().globalLater(() -> {
            // Bodies are respawned here, after the delay, and not earlier in onEnable.
            spawnLoadedBodies();
            core.economy().detect();
            core.regions().detect();
            core.voidChests().detect();
            core.islands().detect();
            core.objectives().detect();
            String now = integrationLine();
            if (!now.equals(snapshot)) getLogger().info("Integrazioni: " + now);
        }, 40L);
    }

    /** Riporta nel log i problemi trovati nei file di configurazione. */
    private void reportConfigProblems() {
        java.util.List<String> problems = core.configs().problems();
        // Example: if loading produced 3 problems, this stores 3, and a later
        // reportContentProblems with 5 problems in the list logs only entries 3 and 4.
        configProblemsReported = problems.size();
        if (problems.isEmpty()) return;
        getLogger().warning("Problemi di configurazione (" + problems.size() + "):");
        for (String problem : problems) getLogger().warning("  " + problem);
    }

    private void reportContentProblems() {
        java.util.List<String> problems = new java.util.ArrayList<>();
        problems.addAll(core.jobs().problems());
        // Only the config problems found after reportConfigProblems, while the values were read.
        java.util.List<String> config = core.configs().problems();
        // Requires the problem list to be at least as long as configProblemsReported; otherwise
        // subList throws.
        problems.addAll(config.subList(configProblemsReported, config.size()));
        if (problems.isEmpty()) return;
        getLogger().warning("Problemi nei file (" + problems.size() + "):");
        for (String problem : problems) getLogger().warning("  " + problem);
    }

    /**
     * Riallinea la capienza di ogni minion a quella del suo mestiere al livello
     * attuale. I minion senza mestiere restano come sono.
     */
    private void fixStorageCapacities() {
        // Counts minions whose job id no longer has a definition; they are skipped, not removed.
        int orphaned = 0;
        for (MinionData minion : core.minions().all()) {
            JobDefinition job = core.jobs().definition(minion.type());
            if (job == null) { orphaned++; continue; }
            // The capacity is reset from the job at the minion's current level, so a minion at
            // level 3 gets storageAt(3) whatever capacity it was saved with.
            minion.storage().capacity(job.storageAt(minion.level()));
        }
        if (orphaned > 0) {
            getLogger().warning(orphaned + " minion hanno un mestiere che in minions.yml "
                    + "non esiste piu'. Restano nel database con dentro tutto: torneranno a "
                    + "lavorare da soli il giorno in cui quel mestiere tornera'.");
        }
    }

    private void registerListeners() {
        var pluginManager = Bukkit.getPluginManager();
        pluginManager.registerEvents(new MenuManager(), this);
        pluginManager.registerEvents(new PlacementListener(core), this);
        pluginManager.registerEvents(new InteractListener(core), this);
        pluginManager.registerEvents(new WorldListener(core), this);
    }

    private void startTasks() {
        // Riempie la coda e la avvia.
        core.queue().refill(System.currentTimeMillis());
        core.queue().start();

        // The same value is used as the initial delay and as the period of the async save timer.
        long flushPeriod = core.settings().flushIntervalMillis();
        core.scheduler().asyncTimer(() -> {
            // A failing flush is caught here and reported through core.errors() instead of
            // escaping the timer task.
            try { core.minions().flush(); }
            catch (Exception exception) { core.errors().report(exception, "salvataggio periodico"); }
        }, flushPeriod, flushPeriod);
    }

    /** Rimette in piedi i corpi dei minion che si trovano in posizioni già caricate. */
    private void spawnLoadedBodies() {
        int restored = 0;
        for (MinionData minion : core.minions().all()) {
            // Minions whose position is not loaded are skipped here.
            if (!minion.position().loaded()) continue;
            JobDefinition job = core.jobs().definition(minion.type());
            if (job == null) continue;
            // The spawn runs later on the scheduler for that location. By then the minion may have
            // been removed or already spawned, so both conditions are checked again inside the
            // task.
            core.scheduler().region(minion.position().location(), () -> {
                if (core.minions().isLive(minion) && core.entities().find(minion) == null) {
                    core.entities().spawn(minion, job);
                }
            });
            // Counts scheduled spawns, not confirmed ones, so the logged number can exceed the
            // bodies actually spawned.
            restored++;
        }
        if (restored > 0) getLogger().info("Rimessi in piedi " + restored + " minion gia' caricati.");
    }

    /**
     * Dice a chiare lettere con quale nome usare il comando.
     *
     * <p>Gli alias già presi da un altro plugin non danno errore: restano a quel
     * plugin. Allora si avvisa e si nomina il comando che risponde sempre.
     */
    private void reportLabels(MinionsCommand command, java.util.Set<String> taken) {
        java.util.List<String> won = new java.util.ArrayList<>();
        java.util.List<String> lost = new java.util.ArrayList<>();
        for (String alias : command.aliases()) {
            // An alias found in the registered set was won by this plugin; any other alias belongs
            // to another plugin.
            if (taken.contains(alias)) won.add(alias);
            else lost.add(alias);
        }
        // Example: with aliases mn and mi and only mi in the registered set, won is [mi], lost is
        // [mn], and the primary label is mi. With no alias won, the command's own name is used.
        String primary = won.isEmpty() ? command.name() : won.get(0);
        // Messages use this label when they name the command to players.
        core.messages().label(primary);

        getLogger().info("Comando: /" + primary
                + (won.size() > 1 ? " (+" + (won.size() - 1) + " alias)" : ""));
        if (!lost.isEmpty()) {
            getLogger().warning("Alias gia' presi da un altro plugin: /"
                    + String.join(", /", lost)
                    + ". Su questo server usa /" + primary + ", oppure /" + command.name()
                    + ": quelli rispondono sempre.");
        }
    }

    /** Lo stato di tutte le integrazioni in una riga. */
    private String integrationLine() {
        // Compared as plain text in the delayed recheck, so any status change in any integration
        // makes the lines differ.
        return "Economia=" + core.economy().status()
                + " | Regioni=" + core.regions().status()
                + " | VoidChest=" + core.voidChests().status()
                + " | Isole=" + core.islands().status()
                + " | Obiettivi=" + core.objectives().status()
                + " | Customizer=" + core.customizer().status()
                + " | Optimizer=" + core.optimizer().status()
                + " | Control=" + (core.suite() == null ? "assente" : core.suite().status());
    }

    /** Rilegge tutto; chiamato anche al cambio di licenza. */
    public void reloadEverything() {
        // Repeats the configuration and job steps of onEnable. The database, the stored minions,
        // the listeners and the commands are not reloaded.
        core.configs().load();
        reportConfigProblems();
        ConfigFile main = core.configs().main();
        core.settings().load(main);
        core.messages().load();
        core.jobs().load(core.configs().minions());
        core.confirmations().timeout(core.settings().confirmTimeout());
        reportContentProblems();
        // Heads and core.protection() are cleared only after the new settings and jobs are in
        // place.
        Heads.clear();
        core.protection().clear();

        // Job storage sizes may have changed, so every capacity is realigned again.
        fixStorageCapacities();

        // Gli agganci facoltativi si ricontrollano.
        core.economy().detect();
        core.regions().detect();
        core.customizer().detect();
        core.optimizer().detect();
        core.voidChests().detect();
        core.islands().detect();
        core.objectives().detect();
    }

    @Override
    public void onDisable() {
        // A plugin that never reached onEnable has nothing to stop.
        if (core == null) return;

        // Il servizio API va tolto per primo.
        Bukkit.getServicesManager().unregisterAll(this);

        if (core.suite() != null) core.suite().disable();

        if (metrics != null) metrics.stop();

        // Stopping the queue and cancelling scheduled tasks comes before the final flush, so no
        // new queue turn or periodic save is scheduled during it.
        core.queue().stop();
        core.scheduler().cancelAll();

        if (core.database() != null) {
            try {
                // flush returns how many minions were written.
                int saved = core.minions().flush();
                if (saved > 0) getLogger().info("Salvati " + saved + " minion in chiusura.");
            } catch (Exception exception) {
                getLogger().severe("Non si e' potuto salvare in chiusura: " + exception.getMessage());
            }
            // Closed whether the final flush succeeded or failed.
            core.database().close();
        }
        getLogger().info("ShadowMinions fermato correttamente.");
    }

    /**
     * La riga della licenza per il banner. Senza licenza, o con licenza gratuita,
     * mostra i limiti di {@link Limits#FREE}.
     */
    private String licenceLine() {
        LicenseService service = core.license();
        License license = service.license();
        // The switch covers every Tier value, so each tier maps to a label.
        String tier = switch (service.tier()) {
            case CREATOR -> "creatore";
            case PREMIUM -> "Premium";
            case FREE    -> "GRATUITA";
        };
        // A missing licence and a FREE tier both show the fixed Limits.FREE values rather than
        // anything from a licence object.
        if (license == null || service.tier() == LicenseService.Tier.FREE) {
            Limits capped = Limits.FREE;
            return tier + " - max " + capped.maxMinionsPerPlayer() + " minion a testa, livello "
                    + capped.maxLevel() + ", " + capped.offlineHoursCap() + "h da assente";
        }
        // Reached only with a non-null licence on a non-FREE tier, so describe() is not called on
        // null.
        return tier + " - " + license.describe();
    }

    private void banner(long bootMillis) {
        getLogger().info("+-- ShadowMinions " + getPluginMeta().getVersion() + " ----------------");
        getLogger().info("|  Server     " + Bukkit.getMinecraftVersion()
                + " | Java " + System.getProperty("java.version")
                + " | Folia: " + (core.scheduler().isFolia() ? "si" : "no"));
        getLogger().info("|  Licenza    " + licenceLine());
        getLogger().info("|  Storage    " + core.database().description());
        getLogger().info("|  Minion     " + core.minions().size()
                + " registrati in " + core.queue().bucketCount() + " regioni");
        getLogger().info("|  Mestieri   " + core.jobs().size()
                + " definiti su " + core.jobs().engineIds().size() + " motori");
        getLogger().info("|  Coda       un turno ogni " + core.settings().queuePeriodTicks()
                + " tick, max " + core.settings().maxServedPerTick() + " minion per turno");
        // The configured offline hours are passed through the licence limits, so the banner shows
        // the effective value, not the raw setting.
        getLogger().info("|  Assenza    fino a " + core.license().limits().effectiveOfflineHours(
                core.settings().offlineHours()) + " ore accumulabili");
        getLogger().info("|  Economia   " + core.economy().status());
        getLogger().info("|  VoidChest  " + core.voidChests().status());
        getLogger().info("|  Isole      " + core.islands().status());
        getLogger().info("|  Regioni    " + core.regions().status());
        getLogger().info("|  Optimizer  " + core.optimizer().status());
        getLogger().info("|  Suite      " + (core.suite() == null ? "assente" : core.suite().status()));
        getLogger().info("|  Lingue     " + core.messages().languages().size()
                + " | predefinita " + core.messages().defaultLocale());
        getLogger().info("|  Avvio      " + bootMillis + " ms");
        getLogger().info("+-------------------------------------------------");
    }

    /**
     * Gives other classes access to the core built in onEnable; it is null before then.
     */
    public MinionsCore core() {
        return core;
    }
}
