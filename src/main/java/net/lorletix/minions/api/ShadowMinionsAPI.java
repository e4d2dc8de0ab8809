package net.lorletix.minions.api;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * Tutto quello che uno sviluppatore può chiedere a ShadowMinions senza entrare
 * nei sorgenti.
 *
 * <p>Per entrare:
 * <pre>{@code
 * RegisteredServiceProvider<ShadowMinionsAPI> reg =
 *     getServer().getServicesManager().getRegistration(ShadowMinionsAPI.class);
 * if (reg != null) api = reg.getProvider();
 * }</pre>
 */
public interface ShadowMinionsAPI {

    /**
     * This is a fixed identifier. MinionsProvider returns "shadowminions".
     */
    String id();

    /** Versione dell'interfaccia. */
    int apiVersion();

    // --- I minion di un giocatore ------------------------------------------

    int ownedCount(UUID owner);

    /** Quanti minion può avere quel giocatore. */
    int limitOf(UUID owner);

    /**
     * MinionsProvider returns 0 for a null job id.
     */
    int countOfType(String jobId);

    int total();

    /** Quanto hanno prodotto in tutto i suoi minion. */
    long producedBy(UUID owner);

    /** Quanti suoi minion sono almeno a quel livello. */
    int countAtLeastLevel(UUID owner, int level);

    // --- Un minion preso per posizione --------------------------------------

    String jobAt(Location location);

    /**
     * This is 0 when no minion is at that location, or when the location has no world.
     */
    int levelAt(Location location);

    /** Se in quella posizione c'è un minion. */
    boolean isMinion(Location location);

    // --- I mestieri --------------------------------------------------------

    List<String> jobIds();

    boolean hasJob(String jobId);

    /**
     * This is null when the job does not exist.
     */
    String jobName(String jobId);

    // --- Gli oggetti -------------------------------------------------------

    /**
     * Crea l'oggetto di un minion di quel mestiere e livello.
     *
     * @return l'oggetto, oppure {@code null} se il mestiere non c'è
     */
    ItemStack createMinion(String jobId, int level);

    boolean isMinionItem(ItemStack item);

    /**
     * This delegates to the item factory, which decides the result for items that are not minions.
     */
    String jobOfItem(ItemStack item);

    // --- Lo stato ----------------------------------------------------------

    /** Se la licenza attiva è premium. */
    boolean premium();
}
