package net.lorletix.minions.minion;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.minions.MinionsCore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Permessi di costruzione e protezioni di zona.
 *
 * <p>Due controlli diversi:</p>
 *
 * <ul>
 *   <li>posizionamento: il giocatore deve poter costruire nel punto scelto, in un
 *       mondo consentito ({@link #canPlace});</li>
 *   <li>lavoro: l'area di produzione contro il plugin di isole e quello di
 *       region ({@link #canWork}), con esito in cache per non interrogarli a
 *       ogni ciclo.</li>
 * </ul>
 *
 * <p>Senza diritto il minion resta piazzato ma fermo.</p>
 */
public final class Protection {

    /** Quanto a lungo vale un esito senza interrogare di nuovo i plugin di zona. */
    private static final long CACHE_MILLIS = 30_000L;

    private final MinionsCore core;
    /** Minion → {scadenza epoch, lavoro consentito}. */
    private final Map<UUID, long[]> cache = new ConcurrentHashMap<>();

    public Protection(MinionsCore core) {
        this.core = core;
    }

    /**
     * Il minion può lavorare nella propria area? Controlla la base e, con un
     * plugin di isole, i quattro angoli dell'area attorno.
     */
    public boolean canWork(MinionData minion, int radius) {
        if (minion == null || minion.owner() == null) {
            // A minion with no owner is allowed, and the result is not cached.
            return true;
        }
        long now = System.currentTimeMillis();
        long[] cached = cache.get(minion.id());
        // Within 30 s the cached verdict is reused, whatever radius is passed.
        if (cached != null && cached[0] > now) {
            return cached[1] == 1L;
        }

        boolean allowed = decide(minion, radius);
        // Both allow and deny are cached. A change in permissions takes effect after expiry or
        // after forget.
        cache.put(minion.id(), new long[]{now + CACHE_MILLIS, allowed ? 1L : 0L});
        return allowed;
    }

    private boolean decide(MinionData minion, int radius) {
        Location base = minion.position().location();
        if (base == null) {
            // Mondo non caricato: niente è verificabile.
            return false;
        }

        // L'isola può dire di no in modo definitivo; <code>null</code> significa
        // che non si pronuncia e lascia decidere le region.
        if (core.islands().available()) {
            Boolean answer = core.islands().canBuild(minion.owner(), base);
            if (answer != null && !answer) {
                // An explicit false from the island plugin is final. The region plugin is not
                // consulted.
                return false;
            }
            // The island boundary is checked even when the island plugin gives no answer.
            if (!sameIsland(base, radius)) {
                return false;
            }
            if (answer != null) {
                // Costruzione permessa e area tutta entro la stessa isola: le
                // region non hanno nulla da aggiungere.
                return true;
            }
        }

        Player owner = Bukkit.getPlayer(minion.owner());
        if (owner != null && owner.isOnline()) {
            // With an online owner, the region plugin decides on the base block only.
            return core.regions().canBuild(owner, base);
        }

        // Proprietario offline: le region non si possono interrogare senza un
        // giocatore, quindi si lascia lavorare.
        return true;
    }

    /** L'area del minion resta entro la stessa isola della base? */
    private boolean sameIsland(Location base, int radius) {
        String here = core.islands().islandAt(base);
        if (here == null) {
            // Base fuori da ogni isola: nessun confine da controllare.
            return true;
        }
        // Only the four corners at the base's Y are probed. Points along the edges are not
        // checked.
        int[][] corners = {{-radius, -radius}, {-radius, radius}, {radius, -radius}, {radius, radius}};
        for (int[] corner : corners) {
            Location probe = base.clone().add(corner[0], 0, corner[1]);
            // here is non-null, so a corner outside every island (null) counts as a different
            // island.
            if (!here.equals(core.islands().islandAt(probe))) {
                return false;
            }
        }
        return true;
    }

    /** Il giocatore può piazzare un minion lì? Negato nei mondi non consentiti. */
    public boolean canPlace(Player player, Location where) {
        // Missing input denies placement.
        if (player == null || where == null) {
            return false;
        }
        if (where.getWorld() != null
                && !core.settings().worldAllowed(where.getWorld().getName())) {
            return false;
        }
        return core.regions().canBuild(player, where);
    }

    /** Dimentica il verdetto di un minion (dopo un recupero o una modifica). */
    public void forget(MinionData minion) {
        if (minion != null) {
            cache.remove(minion.id());
        }
    }

    public void clear() {
        cache.clear();
    }

    public int cachedCount() {
        return cache.size();
    }
}
