package net.lorletix.minions.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Cerca altri plugin di minion attivi sullo stesso server e avvisa nel log.
 *
 * Si chiede al Plugin Manager di Bukkit per nome, non alle classi.
 */
public final class RivalPlugins {

    /** I nomi dei plugin di minion noti. */
    private static final String[] KNOWN = {
            "SuperiorSkyblockMinions",
            "IridiumSkyblock",
            "Minions",
            "UltimateMinions",
            "AdvancedMinions",
            "MyMinions",
            "SlimefunMinions"
    };

    private RivalPlugins() {
    }

    /** Il nome di ogni rivale attivo, con la versione; lista vuota se non ce ne sono. */
    public static List<String> detect() {
        List<String> found = new ArrayList<>();
        for (String name : KNOWN) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
            if (plugin == null || !plugin.isEnabled()) continue;
            found.add(name + " " + plugin.getPluginMeta().getVersion());
        }
        return found;
    }

    /**
     * Un avviso asciutto nel log. Non spegne niente: a
     * spegnere ci pensa chi gestisce il server, tra i due.
     */
    public static void warnIfAny(Logger log) {
        List<String> found = detect();
        if (found.isEmpty()) return;

        log.warning("=================================================");
        log.warning(" Su questo server c'e' gia' un plugin di minion:");
        for (String name : found) {
            log.warning("   - " + name);
        }
        log.warning("");
        log.warning(" Tutti e due ascoltano il clic sugli armor stand e");
        log.warning(" depositano nelle casse. Finche' restano insieme si");
        log.warning(" possono vedere pannelli che si aprono al posto");
        log.warning(" sbagliato e depositi contati due volte.");
        log.warning("");
        log.warning(" ShadowMinions non spegne niente da solo: scegli tu");
        log.warning(" quale tenere e togli l'altro da plugins/.");
        log.warning("=================================================");
    }
}
