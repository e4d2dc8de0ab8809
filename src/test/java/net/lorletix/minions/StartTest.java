/*
 * Checks the plug-in's life on a fresh server: enabled, its API in the services manager, config
 * and H2 database files created, and each of three command labels answering a player. Then a
 * captured stop disables it and logs its shutdown line.
 */
package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.lorletix.minions.api.ShadowMinionsAPI;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {

    @Test
    void startsRegistersAndStopsSaving() {
        Plugin plugin = core.plugin();
        assertTrue(plugin.isEnabled());
        assertNotNull(Bukkit.getServicesManager().getRegistration(ShadowMinionsAPI.class));
        assertTrue(Files.isRegularFile(data().resolve("config.yml")));
        assertTrue(Files.isRegularFile(data().resolve("data/minions.mv.db")));
        run("join Mario");
        for (String label : new String[] {"shadowminions", "minion", "smn"}) {
            assertTrue(run("as Mario /" + label + " help").contains("[Mario] "), label);
        }

        // console is cleared after the stop, so the base class's stopServer does not stop the
        // server a second time.
        String stop = console.server().capture(console::stop);
        console = null;
        assertFalse(plugin.isEnabled());
        assertTrue(stop.contains("ShadowMinions fermato correttamente."), stop);
    }
}
