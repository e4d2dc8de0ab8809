/*
 * Builds and holds the plugin's shared services in one object, which is then handed to those
 * services themselves. The constructor creates the fixed services in a set order, passing most of
 * them this core while it is still being built. The database, its repository and the suite bridge
 * are instead attached later through setters and stay null until then. Callers reach everything
 * through plain getters, and the single Settings instance keeps its field defaults until its load
 * method is called.
 */
package net.lorletix.minions;

import java.util.logging.Logger;

import net.lorletix.minions.core.config.ConfigService;
import net.lorletix.minions.core.diag.ErrorReporter;
import net.lorletix.minions.core.task.Scheduler;
import net.lorletix.minions.core.text.MessageService;
import net.lorletix.minions.core.ui.ConfirmService;
import net.lorletix.minions.integration.CustomizerBridge;
import net.lorletix.minions.integration.EconomyBridge;
import net.lorletix.minions.integration.IslandBridge;
import net.lorletix.minions.integration.ObjectiveBridge;
import net.lorletix.minions.integration.OptimizerBridge;
import net.lorletix.minions.integration.RegionBridge;
import net.lorletix.minions.integration.SuiteBridge;
import net.lorletix.minions.integration.VoidChestBridge;
import net.lorletix.minions.license.LicenseService;
import net.lorletix.minions.minion.Deposit;
import net.lorletix.minions.minion.MinionEntity;
import net.lorletix.minions.minion.MinionItem;
import net.lorletix.minions.minion.MinionManager;
import net.lorletix.minions.minion.MinionQueue;
import net.lorletix.minions.minion.MinionService;
import net.lorletix.minions.minion.Protection;
import net.lorletix.minions.storage.Database;
import net.lorletix.minions.storage.MinionRepository;
import net.lorletix.minions.work.JobRegistry;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The shared services of Minions.
 *
 * <p>Anything that needs a service holds or receives the core, which keeps the
 * wiring in one place. The getters are grouped by the subsystem a service
 * belongs to.
 */
public final class MinionsCore {

  private final JavaPlugin plugin;
  private final Logger logger;
  private final Scheduler scheduler;
  private final ErrorReporter errors;

  private final ConfigService configs;
  private final MessageService messages;
  /**
   * The core hands out this same instance, so a later Settings.load changes the values seen by
   * every holder without replacing the object.
   */
  private final Settings settings = new Settings();
  private final LicenseService license;
  private final ConfirmService confirmations;
  private final JobRegistry jobs = new JobRegistry();

  private final MinionManager minions;
  private final MinionService minionService;
  private final MinionQueue queue;
  private final MinionItem items;
  private final MinionEntity entities;
  private final Protection protection;
  private final Deposit deposit;

  private final EconomyBridge economy;
  private final RegionBridge regions;
  private final CustomizerBridge customizer;
  private final OptimizerBridge optimizer;
  private final VoidChestBridge voidChests;
  private final IslandBridge islands;
  private final ObjectiveBridge objectives;

  /**
   * Set only through the database setter, which keeps repository in step with it; both are null
   * before that call and after it is given null.
   */
  private Database database;
  private MinionRepository repository;
  /**
   * Attached after construction through suite(SuiteBridge) and null until then, so callers of
   * suite() have to allow for null.
   */
  private SuiteBridge suite;

  public MinionsCore(JavaPlugin plugin) {
    this.plugin = plugin;
    this.logger = plugin.getLogger();
    // Logger, scheduler and error reporter come first because they depend only on the plugin.
    this.scheduler = new Scheduler(plugin);
    this.errors = new ErrorReporter(logger);

    // Messages are built from configs, so configs must be assigned first.
    this.configs = new ConfigService(plugin);
    this.messages = new MessageService(configs);
    // From here on each service receives this core before the constructor finishes; a service that
    // calls a getter inside its own constructor sees null for any field assigned further down, for
    // example minions() is still null while LicenseService is being constructed.
    this.license = new LicenseService(this);
    this.confirmations = new ConfirmService(this);

    this.minions = new MinionManager(this);
    this.minionService = new MinionService(this);
    this.queue = new MinionQueue(this);
    this.items = new MinionItem(this, plugin);
    this.entities = new MinionEntity(this, plugin);
    this.protection = new Protection(this);
    this.deposit = new Deposit(this);

    // The bridges are created last, so every field above is already set when they are built, while
    // database, repository and suite are still null.
    this.economy = new EconomyBridge(this);
    this.regions = new RegionBridge(this);
    this.customizer = new CustomizerBridge(this);
    this.optimizer = new OptimizerBridge(this);
    this.voidChests = new VoidChestBridge(this);
    this.islands = new IslandBridge(this);
    this.objectives = new ObjectiveBridge(this);
  }

  public JavaPlugin plugin() { return plugin; }
  public Logger logger() { return logger; }
  public Scheduler scheduler() { return scheduler; }
  public ErrorReporter errors() { return errors; }
  public String version() { return plugin.getPluginMeta().getVersion(); }

  public ConfigService configs() { return configs; }
  public MessageService messages() { return messages; }
  public Settings settings() { return settings; }
  public LicenseService license() { return license; }
  public ConfirmService confirmations() { return confirmations; }
  public JobRegistry jobs() { return jobs; }

  public MinionManager minions() { return minions; }
  public MinionService minionService() { return minionService; }
  public MinionQueue queue() { return queue; }
  public MinionItem items() { return items; }
  public MinionEntity entities() { return entities; }
  public Protection protection() { return protection; }
  public Deposit deposit() { return deposit; }

  public Database database() { return database; }
  public MinionRepository repository() { return repository; }
  /**
   * Each call with a non-null database builds a fresh MinionRepository over it and replaces the
   * previous one; passing null clears both, so repository() never wraps a database other than the
   * one database() returns.
   */
  public void database(Database database) {
    this.database = database;
    this.repository = database == null ? null : new MinionRepository(database);
  }

  public EconomyBridge economy() { return economy; }
  public RegionBridge regions() { return regions; }
  public CustomizerBridge customizer() { return customizer; }
  public OptimizerBridge optimizer() { return optimizer; }
  public VoidChestBridge voidChests() { return voidChests; }
  public IslandBridge islands() { return islands; }
  public ObjectiveBridge objectives() { return objectives; }

  public SuiteBridge suite() { return suite; }
  public void suite(SuiteBridge suite) { this.suite = suite; }
}
