package net.lorletix.minions.integration;

import java.util.List;

import net.lorletix.minions.MinionsCore;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * Aspetto personalizzato e oggetti riconoscibili, grazie a ShadowCustomizer.
 *
 * Con ShadowCustomizer accanto,
 *   - un modello della personalizzazione si puo' disegnare addosso a
 *     un'entita' del minion;
 *   - un mestiere puo' produrre un oggetto della personalizzazione
 *     ("custom:&lt;id&gt;") al posto del materiale vanilla.
 * Si riconosce dal prefisso. Senza ShadowCustomizer si resta sul vanilla.
 */
public final class CustomizerBridge {

    private static final String API = "net.lorletix.customizer.api.ShadowCustomizerAPI";
    private static final Class<?>[] NONE = new Class<?>[0];
    private static final Class<?>[] STRING_ONLY = {String.class};
    private static final Class<?>[] STRING_INT = {String.class, int.class};
    private static final Class<?>[] STRING_LOCATION = {String.class, Location.class};

    public static final String PREFIX = "custom:";

    private final MinionsCore core;
    private SuiteApi api;
    private boolean announced;

    public CustomizerBridge(MinionsCore core) {
        this.core = core;
    }

    public void detect() {
        if (!core.settings().customizerEnabled()) {
            api = null;
            return;
        }
        api = SuiteApi.attach("ShadowCustomizer", API, core.logger());
        if (api != null && !announced) {
            announced = true;
            core.logger().info("Aspetto e item personalizzati: collegato a ShadowCustomizer."
                    + " I mestieri possono produrre " + PREFIX + "<id> e i minion"
                    + " possono avere un modello suo.");
        }
    }

    public boolean available() {
        return api != null;
    }

    /** Etichetta di stato. */
    public String status() {
        if (!core.settings().customizerEnabled()) return "spento da config";
        return api == null ? "assente (si usa il ripiego vanilla)" : "ShadowCustomizer";
    }

    // --- item -------------------------------------------------------------

    /** un identificativo letto dal config riferisce un oggetto della personalizzazione. */
    public static boolean isCustom(String id) {
        return id != null && id.startsWith(PREFIX);
    }

    public static String strip(String id) {
        return isCustom(id) ? id.substring(PREFIX.length()) : id;
    }

    public List<String> itemIds() {
        return api == null ? List.of() : api.asList("itemIds", NONE);
    }

    public boolean hasItem(String id) {
        return api != null && id != null && api.asBool("hasItem", STRING_ONLY, strip(id));
    }

    public ItemStack item(String id, int amount) {
        if (api == null || id == null) return null;
        Object made = api.call("createItem", STRING_INT, strip(id), Math.max(1, amount));
        return made instanceof ItemStack stack ? stack : null;
    }

    // --- modelli ----------------------------------------------------------

    public boolean hasModel(String id) {
        return api != null && id != null && api.asBool("hasMob", STRING_ONLY, strip(id));
    }

    /**
     * Disegna il modello addosso all'entita'. {@code modelId}
     * puo' essere col prefisso, come per {@link #item}.
     */
    public boolean dress(String modelId, Entity entity) {
        if (api == null || modelId == null || entity == null) return false;
        return api.asBool("applyTo", new Class<?>[]{String.class, Entity.class}, strip(modelId), entity);
    }

    /** Fa comparire un modello nel punto dato. */
    public boolean spawn(String modelId, Location where) {
        if (api == null || modelId == null || where == null) return false;
        return api.asBool("spawnMob", STRING_LOCATION, strip(modelId), where);
    }
}
