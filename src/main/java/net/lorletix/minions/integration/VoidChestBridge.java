package net.lorletix.minions.integration;

import java.util.UUID;

import net.lorletix.minions.MinionsCore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * Fa vendere ai minion nelle VoidChest di ShadowCrazyChest invece di riempirle, quando il plugin
 * pubblica la sua API.
 *
 * <p>Se l'API non si trova, i minion collegati a una cassa la riempiono normalmente. La ricerca
 * prova piu' nomi di classe e prende il primo che si aggancia.
 */
public final class VoidChestBridge {

    /**
     * The names are tried in order, and the first class that resolves to a registered service is
     * used.
     */
    private static final String[] CANDIDATES = {
            "net.lorletix.crazychest.api.ShadowCrazyChestAPI",
            "com.shadow.crazychest.api.ShadowCrazyChestAPI"
    };

    private static final Class<?>[] LOCATION_ONLY = {Location.class};
    private static final Class<?>[] UUID_LOCATION_ITEM = {UUID.class, Location.class, ItemStack.class};

    private final MinionsCore core;
    private SuiteApi api;
    /**
     * Both flags last as long as the bridge, so repeated detect calls log each message only once.
     */
    private boolean announced;
    private boolean explainedAbsence;

    public VoidChestBridge(MinionsCore core) {
        this.core = core;
    }

    public void detect() {
        // With the setting off the API is dropped, so every query falls back to normal filling.
        if (!core.settings().voidChestEnabled()) {
            api = null;
            return;
        }
        api = null;
        for (String className : CANDIDATES) {
            api = SuiteApi.attach("ShadowCrazyChest", className, core.logger());
            if (api != null) {
                break;
            }
        }
        if (api != null) {
            if (!announced) {
                announced = true;
                core.logger().info("Deposito: collegato alla VoidChest di ShadowCrazyChest. "
                        + "Un minion collegato a una VoidChest vende invece di riempire.");
            }
            return;
        }
        explainAbsenceOnce();
    }

    /**
     * Avvisa una volta sola quando ShadowCrazyChest e' installato ma la sua API non si trova.
     */
    private void explainAbsenceOnce() {
        if (explainedAbsence) {
            return;
        }
        // If the plugin is not installed, nothing is logged and the flag stays unset, so a later
        // install still gets the message.
        if (Bukkit.getPluginManager().getPlugin("ShadowCrazyChest") == null) {
            return;
        }
        explainedAbsence = true;
        core.logger().info("Deposito: ShadowCrazyChest c'e' ma non pubblica ancora la sua API. "
                + "Le VoidChest non vengono riconosciute: i minion collegati a una cassa la riempiono "
                + "normalmente. Tutto il resto funziona.");
    }

    public boolean available() {
        return api != null;
    }

    public String status() {
        if (!core.settings().voidChestEnabled()) {
            return "spento da config";
        }
        return api == null ? "assente (deposito normale)" : "ShadowCrazyChest";
    }

    public boolean isSellChest(Location chest) {
        if (api == null || chest == null) {
            return false;
        }
        // Returns false when the API is missing or the call fails.
        return api.asBool("isSellChest", LOCATION_ONLY, chest);
    }

    /**
     * Cerca di far vendere il contenuto dalla VoidChest al posto di metterlo in cassa.
     *
     * Torna l'incasso se la VoidChest risponde con un numero, 0 se risponde solo di averlo preso,
     * e -1 se non l'ha preso o non c'e' risposta.
     */
    public double sellInto(UUID owner, Location chest, ItemStack items) {
        if (api == null || owner == null || chest == null || items == null) {
            return -1.0D;
        }
        // A numeric answer is the earnings, and it can be 0. A true answer means the items were
        // taken with no amount. Only -1 means the items were not taken.
        Object answer = api.call("sellInto", UUID_LOCATION_ITEM, owner, chest, items);
        if (answer instanceof Number number) {
            return number.doubleValue();
        }
        if (answer instanceof Boolean taken) {
            return taken ? 0.0D : -1.0D;
        }
        return -1.0D;
    }
}
