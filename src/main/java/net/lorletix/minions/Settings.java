/*
 * Holds the plugin's typed settings, with each field starting at a built-in default and
 * overwritten only when load reads the main config. load goes through the config section by
 * section using ConfigFile's typed getters, which take a default and, for numbers, a minimum and
 * maximum. Fuel types go through a separate parser that reports and skips bad entries. Most
 * getters return the stored value, but a few add logic: a floor on the save interval, a zero
 * fallback for unknown fuels, a copy of the fuel map and a case-insensitive world check.
 */
package net.lorletix.minions;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.minions.core.config.ConfigFile;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * The typed, validated plugin settings, read from the main config.
 */
public final class Settings {

  // General
  private Duration flushInterval = Duration.ofSeconds(60);
  private Duration confirmTimeout = Duration.ofSeconds(30);
  private int bstatsId;

  // Queue
  private int queuePeriodTicks = 10;
  private int maxServedPerTick = 40;
  private int maxCyclesPerTurn = 4096;

  // Limits
  private int defaultLimit = 5;
  private int islandLevelsPerMinion;
  private int islandBonusCap = 20;
  private boolean countTowardsIslandLevel = true;

  // Offline production
  private int offlineHours = 24;

  // Deposit
  private boolean autoSell = true;
  private String sellCurrency = "money";
  private int chestLinkRadius = 8;
  private boolean autoLinkChest = true;
  private boolean warnWhenFull = true;

  // Fuel
  private boolean fuelEnabled = true;
  private double fuelIntervalMultiplier = 0.5;
  /**
   * Maps fuel material to milliseconds in config order; every stored value is above zero because
   * loadFuels skips the rest.
   */
  private final Map<Material, Long> fuels = new LinkedHashMap<>();

  // Upgrade
  private Material upgradeItem = Material.NETHER_STAR;
  private long upgradeXp = 100;

  // Appearance
  private boolean showRadius = true;
  private int radiusParticleSeconds = 5;
  private boolean showNameplate = true;

  // Protection
  private boolean protectFromExplosions = true;
  private boolean protectFromPistons = true;
  /**
   * Names are stored lower-cased so worldAllowed can match them without regard to case.
   */
  private final Set<String> blockedWorlds = new HashSet<>();

  // Integrations
  private boolean economyEnabled = true;
  private boolean regionsEnabled = true;
  private boolean customizerEnabled = true;
  private boolean optimizerEnabled = true;
  private boolean voidChestEnabled = true;
  private boolean islandsEnabled = true;
  private boolean objectivesEnabled = true;

  /** Reads every value, clamping numbers to their allowed ranges; a null config keeps the current values. */
  public void load(ConfigFile config) {
    if (config == null) {
      return;
    }

    // The defaults passed here repeat the field initialisers, so a key missing on reload falls
    // back to the same value the field started with; change both together.
    flushInterval = config.getDuration("general.save-every", Duration.ofSeconds(60));
    confirmTimeout = config.getDuration("general.confirmation-timeout", Duration.ofSeconds(30));
    bstatsId = config.getInt("general.bstats-id", 0, 0, 9_999_999);

    // Under the clamping described above, a configured 0 becomes 1 and 500 becomes 100.
    queuePeriodTicks = config.getInt("queue.every-ticks", 10, 1, 100);
    maxServedPerTick = config.getInt("queue.max-per-tick", 40, 1, 1_000);
    maxCyclesPerTurn = config.getInt("queue.max-cycles-per-turn", 4_096, 1, 1_000_000);

    defaultLimit = config.getInt("limits.minions-per-player", 5, 0, 10_000);
    islandLevelsPerMinion = config.getInt("limits.island-levels-per-minion", 0, 0, 100_000);
    islandBonusCap = config.getInt("limits.max-island-bonus", 20, 0, 10_000);
    countTowardsIslandLevel = config.getBool("limits.count-towards-island-level", true);

    offlineHours = config.getInt("offline-production.max-hours", 24, 0, 8_760);

    autoSell = config.getBool("deposit.auto-sell", true);
    sellCurrency = config.getString("deposit.currency", "money");
    chestLinkRadius = config.getInt("deposit.link-radius", 8, 1, 32);
    autoLinkChest = config.getBool("deposit.auto-link", true);
    warnWhenFull = config.getBool("deposit.warn-when-full", true);

    fuelEnabled = config.getBool("fuel.enabled", true);
    fuelIntervalMultiplier = config.getDouble("fuel.interval-multiplier", 0.5, 0.1, 1.0);
    loadFuels(config);

    upgradeItem = config.getMaterial("upgrade.item", Material.NETHER_STAR);
    // Unlike the other numbers, no range is passed for the upgrade experience, so any long the
    // config holds is accepted.
    upgradeXp = config.getLong("upgrade.experience", 100);

    showRadius = config.getBool("appearance.show-radius", true);
    radiusParticleSeconds = config.getInt("appearance.particle-seconds", 5, 1, 60);
    showNameplate = config.getBool("appearance.nameplate", true);

    protectFromExplosions = config.getBool("protection.from-explosions", true);
    protectFromPistons = config.getBool("protection.from-pistons", true);
    // Cleared before refilling, so a world removed from the list is no longer blocked after a
    // reload.
    blockedWorlds.clear();
    for (String world : config.getStringList("protection.blocked-worlds")) {
      blockedWorlds.add(world.toLowerCase(Locale.ROOT));
    }

    economyEnabled = config.getBool("integrations.shadoweconomy", true);
    regionsEnabled = config.getBool("integrations.shadowregions", true);
    customizerEnabled = config.getBool("integrations.shadowcustomizer", true);
    optimizerEnabled = config.getBool("integrations.shadowoptimizer", true);
    voidChestEnabled = config.getBool("integrations.shadowcrazychest", true);
    islandsEnabled = config.getBool("integrations.shadowskyblock", true);
    objectivesEnabled = config.getBool("integrations.objectives", true);
  }

  /**
   * Rebuilds fuels from the keys directly under fuel.types. Each key is trimmed and upper-cased
   * before matching, so " coal" becomes "COAL". Two keys naming the same material, such as coal
   * and COAL, land on one entry, and the later key's value wins.
   */
  private void loadFuels(ConfigFile config) {
    // Cleared before the section check, so a config without fuel.types ends up with no fuels at
    // all.
    fuels.clear();
    ConfigurationSection section = config.section("fuel.types");
    if (section == null) {
      return;
    }
    for (String key : section.getKeys(false)) {
      Material material = Material.matchMaterial(key.trim().toUpperCase(Locale.ROOT));
      if (material == null) {
        // An unknown material is reported with its full path and skipped, so one bad key does not
        // stop the rest from loading.
        config.report("fuel.types." + key, key, "un materiale di Minecraft");
        continue;
      }
      // A non-numeric value reads as the 0L default and is then rejected by the check below.
      long millis = section.getLong(key, 0L);
      if (millis <= 0) {
        config.report("fuel.types." + key, millis, "un numero di millisecondi > 0");
        continue;
      }
      fuels.put(material, millis);
    }
  }

  /**
   * Floors the interval at five seconds: a save-every of 2s yields 5000, while 60s yields 60000.
   */
  public long flushIntervalMillis() { return Math.max(5_000L, flushInterval.toMillis()); }
  public Duration confirmTimeout() { return confirmTimeout; }
  public int bstatsId() { return bstatsId; }

  public int queuePeriodTicks() { return queuePeriodTicks; }
  public int maxServedPerTick() { return maxServedPerTick; }
  public int maxCyclesPerTurn() { return maxCyclesPerTurn; }

  public int defaultLimit() { return defaultLimit; }
  public int islandLevelsPerMinion() { return islandLevelsPerMinion; }
  public int islandBonusCap() { return islandBonusCap; }
  public boolean countTowardsIslandLevel() { return countTowardsIslandLevel; }

  public int offlineHours() { return offlineHours; }

  public boolean autoSell() { return autoSell; }
  public String sellCurrency() { return sellCurrency; }
  public int chestLinkRadius() { return chestLinkRadius; }
  public boolean autoLinkChest() { return autoLinkChest; }
  public boolean warnWhenFull() { return warnWhenFull; }

  public boolean fuelEnabled() { return fuelEnabled; }
  public double fuelIntervalMultiplier() { return fuelIntervalMultiplier; }
  public long fuelValue(Material fuel) {
    // Zero means the material is not a fuel, and it cannot be mistaken for a configured value
    // because loadFuels stores only positive ones.
    Long found = fuels.get(fuel);
    return found == null ? 0L : found;
  }
  /**
   * Returns a copy so callers cannot change the stored map; being a HashMap, the copy does not
   * keep the config order.
   */
  public Map<Material, Long> fuels() { return new HashMap<>(fuels); }

  public Material upgradeItem() { return upgradeItem; }
  public long upgradeXp() { return upgradeXp; }

  public boolean showRadius() { return showRadius; }
  public int radiusParticleSeconds() { return radiusParticleSeconds; }
  public boolean showNameplate() { return showNameplate; }

  public boolean protectFromExplosions() { return protectFromExplosions; }
  public boolean protectFromPistons() { return protectFromPistons; }
  public boolean worldAllowed(String world) {
    // A null name is never allowed; otherwise the lower-cased name is checked against
    // blockedWorlds, so "World_Nether" is blocked by a "world_nether" entry.
    return world != null && !blockedWorlds.contains(world.toLowerCase(Locale.ROOT));
  }

  public boolean economyEnabled() { return economyEnabled; }
  public boolean regionsEnabled() { return regionsEnabled; }
  public boolean customizerEnabled() { return customizerEnabled; }
  public boolean optimizerEnabled() { return optimizerEnabled; }
  public boolean voidChestEnabled() { return voidChestEnabled; }
  public boolean islandsEnabled() { return islandsEnabled; }
  public boolean objectivesEnabled() { return objectivesEnabled; }
}
