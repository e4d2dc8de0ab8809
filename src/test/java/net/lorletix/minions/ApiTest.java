/*
 * Checks what outside code and an admin observe: a second plug-in fetches the minions API from the
 * services manager and queries counts, limits, positions, jobs and items. Another test places two
 * minions, lets one work, and compares the /smn stats lines. It then restarts the console on the
 * same data directory and captures the start-up banner. Each test drives the server through run
 * commands and uses onMain for calls that need the main thread.
 */
package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.UUID;

import net.lorletix.minions.api.ShadowMinionsAPI;
import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.Console;

/** What another plug-in and an admin are told: the API, /smn stats and the start banner. */
class ApiTest extends PluginTest {

    /** Another plug-in: takes the API from the services manager when it is enabled. */
    public static final class Caller extends JavaPlugin {
        /**
         * Stays null until onEnable runs, so the tests read it only after the plug-in has been
         * added.
         */
        ShadowMinionsAPI api;

        @Override
        public void onEnable() {
            // Looks the API up the way any other plug-in would, through the Bukkit services
            // registration.
            api = Bukkit.getServicesManager().getRegistration(ShadowMinionsAPI.class).getProvider();
        }
    }

    /** Mario places a minion of {@code job} (at {@code level}) at x 64 0. */
    private MinionData place(String job, int level, int x) {
        // The stone at x becomes the block that gets clicked, and the minion ends up one block
        // above it, at y 64.
        run("setblock " + x + " 63 0 STONE", "setblock " + (x + 1) + " 63 0 STONE",
                "as Mario /smn give Mario " + job + " " + level, "use Mario " + x + " 63 0 UP");
        return core.minions().at(new BlockPos(console.world().getUID(), x, 64, 0));
    }

    @Test
    void anotherPluginGetsTheRightAnswers() {
        // Adding the plug-in enables it, so the API field is filled by the time it is read here.
        ShadowMinionsAPI api = console.add(new Caller(), "Caller").api;
        run("join Mario op");
        UUID mario = console.player("Mario").getUniqueId();
        run("as Mario /smn give Mario minatore 3");
        // The item given by /smn give must already be recognized as a minion of its job while it
        // is still in the hand.
        assertEquals("minatore", api.jobOfItem(console.player("Mario").getInventory().getItemInMainHand()));
        MinionData miner = place("minatore", 3, 0);
        // Serving with a clock one minute past the last work gives the minion time to work, so the
        // production checks below see a non-zero amount.
        onMain(() -> core.minionService().serve(miner, miner.lastWorkAt() + 60_000L));

        assertEquals(1, api.total());
        assertEquals(1, api.ownedCount(mario));
        assertEquals(0, api.ownedCount(UUID.randomUUID()));
        assertEquals(1, api.countOfType("minatore"));
        assertEquals(0, api.countOfType("pastore"));
        // The free licence caps the 5 of config.yml, online or not.
        assertEquals(3, api.limitOf(mario));
        assertEquals(3, api.limitOf(UUID.randomUUID()));
        // The API's per-owner total must equal what the only minion recorded.
        assertEquals(miner.produced(), api.producedBy(mario));
        assertTrue(miner.produced() > 0);
        assertEquals(1, api.countAtLeastLevel(mario, 3));
        assertEquals(0, api.countAtLeastLevel(mario, 4));

        // A point with fractions inside block 0, 64, 0 must resolve to the minion, while the
        // neighbouring block at x 1 is empty air.
        Location inside = new Location(console.world(), 0.7, 64.2, 0.3);
        Location beside = new Location(console.world(), 1, 64, 0);
        assertEquals("minatore", api.jobAt(inside));
        assertEquals(3, api.levelAt(inside));
        assertTrue(api.isMinion(inside));
        assertNull(api.jobAt(beside));
        assertEquals(0, api.levelAt(beside));
        assertFalse(api.isMinion(beside));

        // Ids come back in the order minions.yml defines the jobs.
        assertEquals(List.of("minatore", "minatore_ferro", "boscaiolo", "contadino", "pescatore",
                "guerriero", "pastore", "fonditore"), api.jobIds());
        assertTrue(api.hasJob("pastore"));
        assertFalse(api.hasJob("stregone"));
        assertEquals("<green><bold>Pastore</bold></green>", api.jobName("pastore"));
        assertNull(api.jobName("stregone"));

        ItemStack made = api.createMinion("fonditore", 99);
        assertTrue(api.isMinionItem(made));
        assertEquals("fonditore", api.jobOfItem(made));
        // A request for level 99 comes back at level 10, so creation caps the level instead of
        // refusing it.
        assertEquals(10, core.items().levelOf(made));
        assertNull(api.createMinion("stregone", 1));
        assertFalse(api.isMinionItem(new ItemStack(Material.FURNACE)));
        assertFalse(api.premium());
    }

    @Test
    void statsAndBannerReportTheRealFigures() {
        run("join Mario op");
        MinionData miner = place("minatore", 1, 0);
        // Placed at x 300, far from the first minion, so the stats count two regions.
        place("boscaiolo", 1, 300);
        onMain(() -> core.minionService().serve(miner, miner.lastWorkAt() + 10_000L));
        // Rescheduling to time 0 and waiting 12 ticks lets the queue run the miner once, giving
        // the "serviti 1" figure.
        onMain(() -> { core.queue().reschedule(miner, 0L); return null; });
        console.server().awaitTicks(12);

        String stats = run("as Mario /smn stats");
        for (String line : new String[] {"Minion 2 | mestieri 8 | prodotti 1", "Coda 2 in 2 regioni | serviti 1 | rimandati 0",
                "Database H2 file locale (data/minions.mv.db) | da salvare 2", "Economia assente | regioni nessun plugin",
                "Mestieri piu' usati: "}) {
            assertTrue(stats.contains("[Mario] " + line), stats);
        }
        assertTrue(stats.contains("boscaiolo x1") && stats.contains("minatore x1"), stats);

        console.stop();
        // The restart reuses the same directory, so the banner counts the two minions saved before
        // the stop.
        console = Console.start(dir);
        // Normal output is silenced, so only the captured load output is checked.
        console.server().setOutput(new PrintStream(OutputStream.nullOutputStream()));
        String banner = console.server().capture(() -> console.load(ShadowMinionsPlugin.class));
        for (String line : new String[] {"Licenza    GRATUITA - max 3 minion a testa, livello 3, 2h da assente",
                "Minion     2 registrati in 2 regioni", "Mestieri   8 definiti su 7 motori",
                "Assenza    fino a 2 ore accumulabili", "Economia   assente"}) {
            assertTrue(banner.contains("|  " + line), banner);
        }
    }
}
