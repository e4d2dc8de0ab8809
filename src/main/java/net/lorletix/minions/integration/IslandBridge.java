package net.lorletix.minions.integration;

import java.lang.reflect.Method;
import java.util.UUID;

import net.lorletix.minions.MinionsCore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Le isole, senza avere ShadowSkyBlock tra le dipendenze.
 *
 * L'IslandProvider si chiede ai servizi di Bukkit, senza importarne una
 * classe; i suoi metodi si chiamano via reflection. Ogni chiamata sta in
 * try/catch: una risposta rotta vale "non so".
 */
public final class IslandBridge {

    private static final String PROVIDER = "net.lorletix.skyblock.api.IslandProvider";

    private final MinionsCore core;
    private Object provider;
    private Method mIslandAt;
    private Method mIslandOf;
    private Method mLevelOf;
    private Method mCanBuild;
    private Method mIsSkyblockWorld;
    private boolean announced;

    public IslandBridge(MinionsCore core) {
        this.core = core;
    }

    /** Cerca il provider e mappa i metodi. Ripetibile: aggancia e slega l'aggancio. */
    public void detect() {
        provider = null;
        if (!core.settings().islandsEnabled()) return;
        Plugin sky = Bukkit.getPluginManager().getPlugin("ShadowSkyBlock");
        if (sky == null || !sky.isEnabled()) return;

        try {
            Class<?> contract = Class.forName(PROVIDER, false, sky.getClass().getClassLoader());
            RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(contract);
            if (reg == null || reg.getProvider() == null) return;

            provider = reg.getProvider();
            mIslandAt = contract.getMethod("islandAt", Location.class);
            mIslandOf = contract.getMethod("islandOf", UUID.class);
            mLevelOf = contract.getMethod("levelOf", String.class);
            mCanBuild = contract.getMethod("canBuild", UUID.class, Location.class);
            mIsSkyblockWorld = contract.getMethod("isSkyblockWorld", Location.class);

            if (!announced) {
                announced = true;
                core.logger().info("Isole: collegato a ShadowSkyBlock."
                        + " Il tetto di minion cresce con il livello dell'isola,"
                        + " e chi scava resta dentro la sua.");
            }
        } catch (Throwable differentShape) {
            provider = null;
        }
    }

    public boolean available() {
        return provider != null;
    }

    /** Etichetta di stato. */
    public String status() {
        if (!core.settings().islandsEnabled()) return "spente da config";
        return provider == null ? "nessuna modalita' con isole" : "ShadowSkyBlock";
    }

    /** L'id dell'isola in questo punto, oppure null. */
    public String islandAt(Location where) {
        Object o = call(mIslandAt, where);
        return o == null ? null : String.valueOf(o);
    }

    public String islandOf(UUID owner) {
        Object o = call(mIslandOf, owner);
        return o == null ? null : String.valueOf(o);
    }

    /** Il livello dell'isola, 0 se non c'e'. */
    public long levelOf(String islandId) {
        if (islandId == null) return 0L;
        Object o = call(mLevelOf, islandId);
        return o instanceof Number n ? n.longValue() : 0L;
    }

    /** Comodita': il livello dell'isola di un giocatore, non di un punto. */
    public long levelOfPlayer(UUID owner) {
        String id = islandOf(owner);
        return id == null ? 0L : levelOf(id);
    }

    /** E' un mondo di isole, questo? */
    public boolean isIslandWorld(Location where) {
        Object o = call(mIsSkyblockWorld, where);
        return o instanceof Boolean b && b;
    }

    /**
     * {@code player} puo' costruire qui, secondo ShadowSkyBlock? {@code null}
     * se non sa dire.
     */
    public Boolean canBuild(UUID player, Location where) {
        if (provider == null || player == null || where == null) return null;
        Object o = call(mCanBuild, player, where);
        return o instanceof Boolean b ? b : null;
    }

    /** Una chiamata all'API rotta non deve mai fare danno al plugin. */
    private Object call(Method method, Object... args) {
        if (provider == null || method == null) return null;
        try {
            return method.invoke(provider, args);
        } catch (Throwable broken) {
            return null;
        }
    }
}
