package net.lorletix.minions.integration;

import net.lorletix.minions.MinionsCore;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Ottimizzazione, senza avere ShadowOptimizer in compile scope.
 *
 * Con ShadowOptimizer accanto, quanti minion servire per tick lo decide lui,
 * e le entita' dei minion, marcate col loro tag, gli si chiede di proteggerle.
 * Senza, vale il tetto del config.
 */
public final class OptimizerBridge {

    private static final String API = "net.lorletix.optimizer.api.ShadowOptimizerAPI";

    private static final Class<?>[] NONE = new Class<?>[0];
    private static final Class<?>[] LOCATION_INT = {Location.class, int.class};
    private static final Class<?>[] STRING_ONLY = {String.class};
    private static final Class<?>[] ENTITY_ONLY = {Entity.class};

    /** Il tag delle entita' di ShadowMinions, passato a ShadowOptimizer perche' le protegga. */
    public static final String ENTITY_TAG = "shadowminions";

    private final MinionsCore core;
    private SuiteApi api;
    private boolean announced;
    private boolean protectionAsked;

    public OptimizerBridge(MinionsCore core) {
        this.core = core;
    }

    public void detect() {
        if (!core.settings().optimizerEnabled()) {
            api = null;
            return;
        }
        api = SuiteApi.attach("ShadowOptimizer", API, core.logger());
        if (api == null) return;

        if (!announced) {
            announced = true;
            core.logger().info("Ottimizzazione: collegato a ShadowOptimizer."
                    + " Quanti minion servire per tick sotto carico lo decide lui.");
        }

        protectEntities();
    }

    public boolean available() {
        return api != null;
    }

    public String status() {
        if (!core.settings().optimizerEnabled()) return "spenta da config";
        return api == null ? "assente (si usa il tetto del config)" : "ShadowOptimizer";
    }

    /** Protegge i mob dei minion dalla pulizia di ShadowOptimizer, una volta. */
    private void protectEntities() {
        if (protectionAsked || api == null) return;
        protectionAsked = true;
        api.call("protectTaggedEntities", STRING_ONLY, ENTITY_TAG);
    }

    /**
     * Quanti minion servire in questo tick in questo punto, con {@code cap} come
     * tetto proprio. Vince il piu' restrittivo tra il tetto e il budget di
     * ShadowOptimizer.
     *
     * Senza ShadowOptimizer e' il cap cosi' com'e', cosi' il chiamante non deve
     * sapere se c'e'.
     */
    public int allowedThisTick(Location where, int cap) {
        if (api == null || cap <= 0) return Math.max(0, cap);

        Object budget = api.call("minionBudget", LOCATION_INT, where, cap);
        if (!(budget instanceof Number)) {
            // Ripiego se minionBudget non risponde con un numero.
            budget = api.call("spawnerBudget", LOCATION_INT, where, cap);
        }
        if (budget instanceof Number n) {
            int allowed = n.intValue();
            if (allowed < 0) return 0;
            return Math.min(cap, allowed);
        }
        return cap;
    }

    /** Il server sta faticando? */
    public boolean serverUnderLoad() {
        return api != null && api.asBool("underLoad", NONE);
    }

    /** Chiede a ShadowOptimizer di tenere viva questa entita'. */
    public void keep(Entity entity) {
        if (api == null || entity == null) return;
        api.call("keepAlive", ENTITY_ONLY, entity);
    }
}
