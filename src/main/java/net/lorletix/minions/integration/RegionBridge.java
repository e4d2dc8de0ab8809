/*
 * Answers whether a player may build at a location. It asks a ShadowRegions RegionProvider
 * registered as a Bukkit service, or failing that WorldGuard's region query, and reaches both only
 * through reflection. detect resets the state, tries ShadowRegions first and WorldGuard only if
 * that fails, and records the result in mode. The attach methods fill the cached provider, query
 * and Method fields that canBuild later invokes. A missing plugin, a signature that doesn't match
 * or an exception during a check all resolve to allowing the build.
 */
package net.lorletix.minions.integration;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import net.lorletix.minions.MinionsCore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Chiede a un plugin di regioni (ShadowRegions o WorldGuard) se un giocatore
 * puo' costruire in un punto.
 *
 * Tutto e' morbido: plugin assente, versione diversa, errore = consenti.
 */
public final class RegionBridge {

    /**
     * NONE makes canBuild return true for every player and location.
     */
    public enum Mode { SHADOWREGIONS, WORLDGUARD, NONE }

    private final MinionsCore core;
    private Mode mode = Mode.NONE;

    // ShadowRegions: servizio registrato su Bukkit
    private Object shadowProvider;
    private Method shadowCanBuild;

    // WorldGuard: catena di chiamate tutta via reflection
    private Object worldGuardPlatform;
    /**
     * Created once at attach time and reused for every canBuild check.
     */
    private Object worldGuardQuery;
    private Method worldGuardTestBuild;
    private Method wrapPlayer;
    private Method adaptLocation;
    /**
     * Component type of testBuild's third, array-typed parameter, used to build the empty flag
     * array passed on each call.
     */
    private Class<?> flagArrayType;

    public RegionBridge(MinionsCore core) {
        this.core = core;
    }

    /** Ripetibile: aggancia/sgancia quando cambia il plugin installato. */
    public void detect() {
        // When disabled, only mode is reset; any older provider fields stay set but are never
        // reached, because canBuild checks mode first.
        if (!core.settings().regionsEnabled()) {
            mode = Mode.NONE;
            return;
        }
        // Cleared before re-attaching so that a plugin removed since the last detect no longer
        // answers.
        shadowProvider = null;
        worldGuardQuery = null;
        mode = Mode.NONE;

        // When both plugins are present ShadowRegions wins, and WorldGuard is not even looked up.
        if (attachShadowRegions()) {
            mode = Mode.SHADOWREGIONS;
            core.logger().info("Regioni: collegato a ShadowRegions.");
            return;
        }
        if (attachWorldGuard()) {
            mode = Mode.WORLDGUARD;
            core.logger().info("Regioni: collegato a WorldGuard.");
        }
    }

    private boolean attachShadowRegions() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("ShadowRegions");
        if (plugin == null || !plugin.isEnabled()) return false;

        try {
            // The contract is loaded with ShadowRegions' own class loader and without running its
            // static initialisers.
            Class<?> contract = Class.forName("net.lorletix.regions.api.RegionProvider",
                    false, plugin.getClass().getClassLoader());
            RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(contract);
            // A contract that loads but has no registered provider counts as absent.
            if (reg == null || reg.getProvider() == null) return false;
            shadowProvider = reg.getProvider();
            shadowCanBuild = contract.getMethod("canBuild", Player.class, Location.class);
            return true;
        } catch (Throwable differentShape) {
            shadowProvider = null;
            return false;
        }
    }

    private boolean attachWorldGuard() {
        if (Bukkit.getPluginManager().getPlugin("WorldGuard") == null) return false;

        try {
            // Chain: WorldGuard.getInstance, then getPlatform, getRegionContainer and createQuery;
            // any missing step throws and lands in the catch below.
            Class<?> worldGuard = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object instance = worldGuard.getMethod("getInstance").invoke(null);
            worldGuardPlatform = worldGuard.getMethod("getPlatform").invoke(instance);
            Object container = worldGuardPlatform.getClass()
                    .getMethod("getRegionContainer").invoke(worldGuardPlatform);
            worldGuardQuery = container.getClass()
                    .getMethod("createQuery").invoke(container);

            // testBuild(posizione, giocatore, flag...): si prende la variante a tre argomenti
            worldGuardTestBuild = null;
            // Picks the first public method named testBuild with three parameters: location,
            // player and a flag array.
            for (var m : worldGuardQuery.getClass().getMethods()) {
                if (m.getName().equals("testBuild") && m.getParameterCount() == 3) {
                    worldGuardTestBuild = m;
                    break;
                }
            }
            if (worldGuardTestBuild == null) return false;
            flagArrayType = worldGuardTestBuild.getParameterTypes()[2].getComponentType();

            Class<?> worldGuardPlugin = Class.forName("com.sk89q.worldguard.bukkit.WorldGuardPlugin");
            // wrapPlayer turns a Bukkit player into WorldGuard's player type, and
            // BukkitAdapter.adapt turns a Bukkit Location into a WorldEdit location, which is the
            // form testBuild expects.
            wrapPlayer = worldGuardPlugin.getMethod("wrapPlayer", Player.class);
            Class<?> bukkitAdapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            adaptLocation = bukkitAdapter.getMethod("adapt", Location.class);
            return true;
        } catch (Throwable differentShape) {
            // Only the query is cleared; canBuild requires it together with mode WORLDGUARD.
            worldGuardQuery = null;
            return false;
        }
    }

    public Mode mode() {
        return mode;
    }

    /** Etichetta di stato. */
    public String status() {
        return switch (mode) {
            case SHADOWREGIONS -> "ShadowRegions";
            case WORLDGUARD -> "WorldGuard";
            case NONE -> core.settings().regionsEnabled() ? "nessun plugin di regioni" : "spente da config";
        };
    }

    /**
     * Il giocatore puo' costruire in questo punto? Niente plugin di regioni,
     * o API che non si lascia capire = sempre si'.
     */
    public boolean canBuild(Player player, Location location) {
        // Missing input is treated as allowed, not denied.
        if (player == null || location == null) return true;
        try {
            if (mode == Mode.SHADOWREGIONS && shadowProvider != null) {
                Object result = shadowCanBuild.invoke(shadowProvider, player, location);
                // Only a Boolean false denies; null or any other result type allows.
                return !(result instanceof Boolean allowed) || allowed;
            }
            if (mode == Mode.WORLDGUARD && worldGuardQuery != null) {
                // wrapPlayer belongs to the WorldGuard plug-in instance, not to its class.
                Object local = wrapPlayer.invoke(Bukkit.getPluginManager().getPlugin("WorldGuard"), player);
                Object adapted = adaptLocation.invoke(null, location);
                // An empty flag array adds no extra flags, so testBuild checks the plain build
                // rules.
                Object noFlags = Array.newInstance(flagArrayType, 0);
                Object result = worldGuardTestBuild.invoke(worldGuardQuery, adapted, local, noFlags);
                return !(result instanceof Boolean allowed) || allowed;
            }
            return true;
        } catch (Throwable broken) {
            // Any reflection failure, including an exception thrown inside the region plugin,
            // allows the build.
            return true;
        }
    }
}
