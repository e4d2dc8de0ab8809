package net.lorletix.minions.integration;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Il ponte verso i plugin della suite, senza dipendere dalle loro classi.
 *
 * <p>La classe dell'API si carica per nome col classloader del plugin, il fornitore si chiede al
 * registro dei servizi di Bukkit e da li' in poi i metodi si chiamano con la riflessione. Cosi' la
 * Minions puo' partire senza gli altri plugin della suite e agganciarli quando ci sono.
 */
public final class SuiteApi {

    private final String pluginName;
    private final Object instance;
    private final Class<?> type;
    private final Logger logger;
    /**
     * Holds the resolved methods, keyed "name/arity", and also the "warned:" markers that warnOnce
     * writes.
     */
    private final Map<String, Method> cache = new ConcurrentHashMap<>();

    private SuiteApi(String pluginName, Object instance, Class<?> type, Logger logger) {
        this.pluginName = pluginName;
        this.instance = instance;
        this.type = type;
        this.logger = logger;
    }

    /**
     * Aggancia il plugin se c'e'. Torna null, senza scomporsi, in ogni altro caso: assente, spento,
     * senza il servizio registrato o con una classe che non si riesce a caricare.
     */
    public static SuiteApi attach(String pluginName, String className, Logger logger) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        if (plugin == null || !plugin.isEnabled()) {
            return null;
        }
        // Catching Throwable makes linkage errors from a changed class end in null, as well as a
        // missing class.
        try {
            // La classe si cerca col classloader del plugin, senza inizializzarla.
            Class<?> type = Class.forName(className, false, plugin.getClass().getClassLoader());
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(type);
            if (registration == null || registration.getProvider() == null) {
                return null;
            }
            return new SuiteApi(pluginName, registration.getProvider(), type, logger);
        } catch (Throwable differentShape) {
            // Classe assente o di forma diversa: nessun aggancio.
            return null;
        }
    }

    public String pluginName() {
        return pluginName;
    }

    /**
     * The plugin is looked up again on every call, and "?" is returned once it is no longer
     * loaded.
     */
    public String version() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        return plugin == null ? "?" : plugin.getPluginMeta().getVersion();
    }

    /**
     * Chiama un metodo per nome. Torna null se il plugin non lo ha, se la firma non torna, o se
     * esplode. Logga una volta sola per metodo, e mai in modo rumoroso.
     */
    public Object call(String name, Class<?>[] signature, Object... args) {
        // Methods are cached by name and parameter count, e.g. "isSellChest/1". The types in
        // signature are used only on the first lookup.
        String key = name + "/" + signature.length;
        Method method = cache.get(key);
        if (method == null) {
            try {
                method = type.getMethod(name, signature);
                method.setAccessible(true);
                cache.put(key, method);
            } catch (Throwable notFound) {
                warnOnce(key, "metodo " + name + " non trovato");
                return null;
            }
        }
        // A failed invoke warns under key + "!", so a missing method and a failing call each log
        // once, separately.
        try {
            return method.invoke(instance, args);
        } catch (Throwable failed) {
            warnOnce(key + "!", "la chiamata a " + name + " e' fallita: " + failed.getClass().getSimpleName());
            return null;
        }
    }

    /** Comodita': chiama e legge come numero, e a zero se non c'e'. */
    public double asDouble(String name, Class<?>[] signature, Object... args) {
        Object value = call(name, signature, args);
        // A null answer, a failed call and a real zero all read as 0.0.
        return value instanceof Number number ? number.doubleValue() : 0.0D;
    }

    /** Comodita': chiama e legge come vero/falso. */
    public boolean asBool(String name, Class<?>[] signature, Object... args) {
        Object value = call(name, signature, args);
        // Anything but Boolean.TRUE reads as false, including null.
        return value instanceof Boolean flag && flag;
    }

    /** Comodita': chiama e legge come stringa, e a stringa vuota se e' assente. */
    public String asString(String name, Class<?>[] signature, Object... args) {
        Object value = call(name, signature, args);
        return value == null ? "" : String.valueOf(value);
    }

    /** Comodita': chiama e legge come lista. Mai null: o la lista, o una lista vuota. */
    @SuppressWarnings("unchecked")
    public <T> List<T> asList(String name, Class<?>[] signature, Object... args) {
        Object value = call(name, signature, args);
        return value instanceof List<?> list ? (List<T>) list : List.of();
    }

    private void warnOnce(String key, String message) {
        // putIfAbsent checks and marks in one atomic step, so concurrent callers log at most once
        // per key.
        if (cache.putIfAbsent("warned:" + key, NO_METHOD) != null) {
            return;
        }
        // This is logged at FINE, so it stays hidden unless the logger is set to show fine
        // messages.
        logger.fine(pluginName + ": " + message);
    }

    /**
     * Placeholder value for the "warned:" markers. ConcurrentHashMap refuses null values, so a
     * real Method is needed.
     */
    private static final Method NO_METHOD;
    static {
        Method found = null;
        try {
            found = Object.class.getMethod("toString");
        } catch (NoSuchMethodException ignored) {
            // Non succede: Object ha sempre toString.
        }
        NO_METHOD = found;
    }
}
