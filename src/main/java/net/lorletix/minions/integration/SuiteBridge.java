/*
 * Finds the ShadowControl panel service by loading its class by name with the panel plugin's
 * classloader, asking Bukkit's services registry for the provider, and then calling its methods by
 * reflection. The query methods all go through callWith. They answer null, false, an empty list or
 * zero until enable() has attached the panel, after disable(), or whenever a call fails. The
 * enable-event listener also re-runs detection on the core's integrations when a watched suite
 * plugin comes up later.
 */
package net.lorletix.minions.integration;

import java.lang.reflect.Method;
import java.util.List;

import net.lorletix.minions.MinionsCore;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Collega la Minions al pannello ShadowControl, letto per riflessione dal registro dei servizi, e
 * rifa' la ricerca delle integrazioni quando si accende un plugin della suite.
 *
 * <p>Attraverso il pannello si chiede se un plugin della suite e' installato, attivo, a che
 * versione e se ha aggiornamenti.
 */
public final class SuiteBridge implements Listener {

    /**
     * Only ever loaded by name, so the panel's classes are never needed at compile time.
     */
    private static final String SERVICE = "net.lorletix.control.api.SuiteControl";

    /**
     * Event names outside this list return early, before the switch.
     */
    private static final List<String> WATCHED = List.of(
            "ShadowEconomy", "ShadowRegions", "ShadowControl",
            "ShadowCustomizer", "ShadowOptimizer", "ShadowCrazyChest",
            "ShadowSkyBlock", "ShadowQuests", "ShadowBattlePass");

    private final MinionsCore core;

    /**
     * Shared by attachControl and callWith; controlType can stay set while control is null, so
     * callWith checks both.
     */
    private Object control;
    private Class<?> controlType;

    public SuiteBridge(MinionsCore core) {
        this.core = core;
    }

    public void enable() {
        attachControl();
    }

    public void disable() {
        control = null;
    }

    private void attachControl() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("ShadowControl");
        if (plugin == null || !plugin.isEnabled()) {
            control = null;
            return;
        }
        try {
            // Passing false for initialize means the service class's static initializers do not
            // run during the lookup.
            controlType = Class.forName(SERVICE, false, plugin.getClass().getClassLoader());
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(controlType);
            // A class that loads but has no registered provider leaves control null, so the bridge
            // reports itself unavailable.
            control = registration == null ? null : registration.getProvider();
            if (control != null) {
                core.logger().info("Suite: collegato al pannello ShadowControl.");
            }
        } catch (Throwable differentShape) {
            // Classe del servizio assente o diversa: niente pannello.
            control = null;
        }
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        String name = event.getPlugin().getName();
        if (!WATCHED.contains(name)) {
            return;
        }
        // ShadowQuests and ShadowBattlePass both feed the same objectives detection; ShadowControl
        // redoes the panel attach instead.
        switch (name) {
            case "ShadowEconomy" -> core.economy().detect();
            case "ShadowRegions" -> core.regions().detect();
            case "ShadowCustomizer" -> core.customizer().detect();
            case "ShadowOptimizer" -> core.optimizer().detect();
            case "ShadowCrazyChest" -> core.voidChests().detect();
            case "ShadowSkyBlock" -> core.islands().detect();
            case "ShadowQuests", "ShadowBattlePass" -> core.objectives().detect();
            case "ShadowControl" -> attachControl();
            default -> {
            }
        }
    }

    public boolean available() {
        return control != null;
    }

    public String status() {
        // The panel's own version comes from a no-argument reflective call.
        return control == null ? "assente" : "ShadowControl " + call("controlVersion");
    }

    public boolean installed(String pluginId) {
        Object answer = call("installed", String.class, pluginId);
        // Anything other than a Boolean true, including null from a failed call, reads as false.
        return answer instanceof Boolean flag && flag;
    }

    public boolean running(String pluginId) {
        Object answer = call("running", String.class, pluginId);
        return answer instanceof Boolean flag && flag;
    }

    public String versionOf(String pluginId) {
        Object answer = call("versionOf", String.class, pluginId);
        // Unlike the boolean queries, a missing answer stays null here rather than becoming a
        // default string.
        return answer == null ? null : String.valueOf(answer);
    }

    public String latestOf(String pluginId) {
        Object answer = call("latestOf", String.class, pluginId);
        return answer == null ? null : String.valueOf(answer);
    }

    public boolean updateAvailable(String pluginId) {
        Object answer = call("updateAvailable", String.class, pluginId);
        return answer instanceof Boolean flag && flag;
    }

    @SuppressWarnings("unchecked")
    public List<String> installedIds() {
        Object answer = call("installedIds");
        // The cast does not check the element types; a non-List answer gives an immutable empty
        // list.
        return answer instanceof List<?> list ? (List<String>) list : List.of();
    }

    public long lastCheck() {
        Object answer = call("lastCheck");
        // Any Number is narrowed with longValue, so a Double is truncated; no answer gives 0.
        return answer instanceof Number number ? number.longValue() : 0L;
    }

    /**
     * With no arguments, as in call("controlVersion"), the signature is an empty array and so are
     * the invocation arguments.
     */
    private Object call(String name, Class<?>... signature) {
        return callWith(name, signature, new Object[0]);
    }

    /**
     * Wraps one parameter type and one argument into arrays of length one.
     */
    private Object call(String name, Class<?> signature, Object argument) {
        return callWith(name, new Class<?>[]{signature}, new Object[]{argument});
    }

    private Object callWith(String name, Class<?>[] signature, Object[] args) {
        if (control == null || controlType == null) {
            return null;
        }
        try {
            // The method is looked up again on each call, with no caching. Any Throwable, whether
            // a missing method or an exception thrown by the invoked method, yields null.
            Method method = controlType.getMethod(name, signature);
            return method.invoke(control, args);
        } catch (Throwable differentShape) {
            // Metodo assente o chiamata fallita: nessuna risposta.
            return null;
        }
    }
}
