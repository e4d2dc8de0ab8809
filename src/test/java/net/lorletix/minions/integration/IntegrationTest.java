/*
 * Tests each bridge to another plug-in by adding a fake provider under that plug-in's name before
 * this one loads, using boot in place of the base class's start. Fake registers its provider in
 * the services manager on enable, so the bridge finds it by API type. Providers keep their own
 * state in arrays, fields or lists that the cases read back afterwards. place puts a minion down
 * and serve runs one turn a given number of milliseconds past its last. The cases cover prices,
 * sell chests, regions, build protection, islands, custom items, load budgets, quest and pass
 * progress, control stats and a rival plug-in's warning.
 */
package net.lorletix.minions.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import net.lorletix.battlepass.api.ShadowBattlePassAPI;
import net.lorletix.control.api.SuiteControl;
import net.lorletix.crazychest.api.ShadowCrazyChestAPI;
import net.lorletix.customizer.api.ShadowCustomizerAPI;
import net.lorletix.economy.api.ShadowEconomyAPI;
import net.lorletix.minions.PluginTest;
import net.lorletix.minions.ShadowMinionsPlugin;
import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;
import net.lorletix.optimizer.api.ShadowOptimizerAPI;
import net.lorletix.quests.api.ShadowQuestsAPI;
import net.lorletix.regions.api.RegionProvider;
import net.lorletix.skyblock.api.IslandProvider;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.Console;

/**
 * Each bridge with a small plug-in of the test under the name it looks up, whose provider does
 * the work on its own data.
 */
class IntegrationTest extends PluginTest {

    /** A test's plug-in: offers its provider under the API type when enabled. */
    static final class Fake<T> extends JavaPlugin {
        /**
         * The API type is the services key under which the bridge looks the provider up.
         */
        private final Class<T> api;
        private final T provider;

        Fake(Class<T> api, T provider) {
            this.api = api;
            this.provider = provider;
        }

        @Override
        public void onEnable() {
            // Registered on enable, so the provider exists only once the fake is added to the
            // server.
            Bukkit.getServicesManager().register(api, provider, this, ServicePriority.Normal);
        }
    }

    /** Sheds load: one minion a turn, and keeps the bodies it is handed. */
    private final List<Entity> kept = new ArrayList<>();
    /**
     * A budget of 1 whatever the cap, with load reported on every call, so a turn with two due
     * minions has to put one off.
     */
    private final ShadowOptimizerAPI optimizer = new ShadowOptimizerAPI() {
        public int minionBudget(Location where, int cap) { return 1; }
        public boolean underLoad() { return true; }
        // Keeps each entity handed over, so the test can count bodies and read their tags.
        public void keepAlive(Entity entity) { kept.add(entity); }
    };

    /** Each case starts the server itself, with its plug-ins in place. */
    @Override
    protected void start() { }

    /**
     * Mutes the server's output and runs the given additions before loading the plug-in, so the
     * fakes are enabled first. The plug-in's start-up log is captured and returned.
     */
    private String boot(Runnable plugins) {
        console = Console.start(dir);
        console.server().setOutput(new PrintStream(OutputStream.nullOutputStream()));
        plugins.run();
        return console.server().capture(() ->
                core = ((ShadowMinionsPlugin) console.load(ShadowMinionsPlugin.class)).core());
    }

    private <T> void add(String name, Class<T> api, T provider) {
        console.add(new Fake<>(api, provider), name);
    }

    /** Mario places a minion of the job on a stone at x 64 z, after the verbs given. */
    private MinionData place(String job, int x, int z, String... verbs) {
        // Extra verbs run first, such as joining or placing a barrel or chest beside the spot.
        run(verbs);
        run("setblock " + x + " 63 " + z + " STONE", "/smn give Mario " + job, "use Mario " + x + " 63 " + z);
        // The minion is looked up one block above the clicked stone.
        return core.minions().at(BlockPos.of(console.world().getBlockAt(x, 64, z)));
    }

    private void serve(MinionData minion, long millis) {
        // One turn on the main thread, millis past the last one.
        onMain(() -> core.minionService().serve(minion, minion.lastWorkAt() + millis));
    }

    @Test
    void economyFormatsThePriceInTheJobsMenu() {
        boot(() -> add("ShadowEconomy", ShadowEconomyAPI.class, new ShadowEconomyAPI() {
            public String defaultCurrency() { return "gemme"; }
            // The amount is cut to whole units, so a price of 2500.0 shows as 2500 followed by the
            // currency name.
            public String format(double amount, String currency) { return (long) amount + " " + currency; }
        }));
        String menu = run("join Mario", "as Mario /smn jobs", "screen Mario");
        assertTrue(menu.contains("Prezzo 2500 gemme"), menu);
    }

    @Test
    void voidChestSellsWhatItTakesAndTheStorageKeepsTheRest() {
        // The sell chest has room for 64 items, held in a one-element array so the provider can
        // change it.
        int[] room = {64};
        boot(() -> add("ShadowCrazyChest", ShadowCrazyChestAPI.class, new ShadowCrazyChestAPI() {
            // Only a barrel counts as a sell chest, so the barrel beside the minion makes it a
            // selling one.
            public boolean isSellChest(Location chest) { return chest.getBlock().getType() == Material.BARREL; }
            public Object sellInto(UUID owner, Location chest, ItemStack items) {
                // A stack larger than the room left is refused with false; otherwise the room
                // shrinks and a sale worth 2 per item is returned.
                if (items.getAmount() > room[0]) return false;
                room[0] -= items.getAmount();
                return items.getAmount() * 2.0;
            }
        }));
        MinionData minion = place("minatore", 3, 3, "join Mario", "setblock 4 64 3 BARREL");
        assertTrue(minion.sellChest() && minion.selling());

        // The room runs down to 0, and what is refused after that, 6 cobblestone, stays in the
        // minion's storage.
        serve(minion, 700_000L);
        assertEquals(0, room[0]);
        assertEquals(6, minion.storage().amountOf("COBBLESTONE"));
    }

    @Test
    void regionsRefusePlacementAndStopAnOwnerWhoMayNoLongerBuild() {
        int[] border = {10};
        // Building is allowed only where x is below border, read on each call, so lowering it
        // later takes the right away.
        boot(() -> add("ShadowRegions", RegionProvider.class, (player, where) -> where.getBlockX() < border[0]));
        // x 12 is past the border of 10, so the placement is refused and no minion exists.
        assertTrue(run("join Mario", "setblock 12 63 0 STONE", "/smn give Mario minatore", "use Mario 12 63 0")
                .contains("Qui non puoi piazzare minion"));
        assertEquals(0, core.minions().size());

        MinionData minion = place("minatore", 3, 0);
        // A border of 0 denies x 3, so the next serve stops the minion for lack of permission.
        border[0] = 0;
        serve(minion, 100_000L);
        assertEquals("stop.no-permission", minion.stopReason());
    }

    @Test
    void worldGuardRefusesPlacementWhereItDeniesBuilding() {
        // The border is set before WorldGuard is added: building is denied at x 12 and allowed at
        // x 3.
        WorldGuard.border = 10;
        boot(() -> console.add(new WorldGuardPlugin(), "WorldGuard"));
        assertTrue(run("join Mario", "setblock 12 63 0 STONE", "/smn give Mario minatore", "use Mario 12 63 0")
                .contains("Qui non puoi piazzare minion"));
        assertEquals(0, core.minions().size());
        assertNotNull(place("minatore", 3, 0));
    }

    @Test
    void islandsStopAMinionWhoseAreaCrossesTheEdge() {
        // Islands are named by floorDiv of x by 10, so x 0 to 9 is one island and x 10 to 19 the
        // next.
        boot(() -> add("ShadowSkyBlock", IslandProvider.class, where -> "isola" + Math.floorDiv(where.getBlockX(), 10)));
        run("join Mario");
        MinionData inside = place("minatore", 5, 0);
        // At x 9, any reach past the minion's own column lands on the next island.
        MinionData edge = place("minatore", 9, 0);
        serve(inside, 100_000L);
        serve(edge, 100_000L);
        assertNull(inside.stopReason());
        // 100 000 ms gave the inside minion 10 cobblestone and no stop.
        assertEquals(10, inside.storage().amountOf("COBBLESTONE"));
        assertEquals("stop.no-permission", edge.stopReason());
    }

    @Test
    void customItemsComeFromTheCustomizerOrElseTheFallback() throws Exception {
        // Written before boot, with one job whose product is a custom id and whose fallback is a
        // plain material.
        Files.writeString(data().resolve("minions.yml"), "jobs:\n  gioielliere:\n    engine: mining\n"
                + "    targets: [STONE]\n    produce:\n      custom:gemma: 1\n    fallback:\n      custom:gemma: EMERALD\n");
        boot(() -> { });
        MinionData minion = place("gioielliere", 3, 3, "join Mario", "setblock 4 64 3 CHEST");
        serve(minion, 100_000L);
        // With no customizer present, the fallback emerald is delivered, 10 of them.
        assertTrue(run("block 4 64 3").contains("EMERALD x10"));

        // The customizer is added after start, and the next delivery uses it, so the bridge is
        // consulted at delivery time.
        add("ShadowCustomizer", ShadowCustomizerAPI.class,
                (id, amount) -> new ItemStack(Map.of("gemma", Material.DIAMOND).get(id), amount));
        // The stone mined in the first turn is put back so there is something to mine again.
        run("setblock 3 63 3 STONE");
        serve(minion, 100_000L);
        assertTrue(run("block 4 64 3").contains("DIAMOND x10"));
    }

    @Test
    void optimizerBudgetKeepsBodiesAndAnswersLoad() {
        boot(() -> add("ShadowOptimizer", ShadowOptimizerAPI.class, optimizer));
        run("join Mario");
        List<MinionData> placed = List.of(place("minatore", 1, 0), place("minatore", 3, 0));
        // Each placed body was handed to keepAlive: two placements, two entries, tagged with the
        // plug-in's tag.
        assertEquals(2, kept.size());
        assertTrue(kept.get(0).getScoreboardTags().contains("shadowminions"));

        onMain(() -> {
            // Rescheduling both to time 0 makes them due at once; onMain needs a value, hence the
            // null.
            placed.forEach(minion -> core.queue().reschedule(minion, 0L));
            return null;
        });
        // After 1.5 s the queue has run with a budget of 1, so one minion is counted as put off
        // and stats report load.
        String stats = run("wait 1.5", "/smn stats");
        assertTrue(stats.contains("rimandati 1") && stats.contains("sotto carico: sì"), stats);
    }

    @Test
    void placingLevellingAndProducingAdvanceQuestsAndBattlePass() {
        List<String> quests = new ArrayList<>();
        List<String> pass = new ArrayList<>();
        boot(() -> {
            // Quests get type, job and amount, and the pass gets type and job joined by a colon,
            // each recorded as a line.
            add("ShadowQuests", ShadowQuestsAPI.class, (player, type, amount, name) -> quests.add(type + " " + name + " " + amount));
            add("ShadowBattlePass", ShadowBattlePassAPI.class, (player, key, amount) -> pass.add(key + " " + amount));
        });
        run("join Mario");
        // A 600 000 ms turn after placing gives one place, one level and 60 produced, in that
        // order, to both.
        serve(place("minatore", 3, 0), 600_000L);
        assertEquals(List.of("minion_place minatore 1", "minion_level minatore 1", "minion_produce minatore 60"), quests);
        assertEquals(List.of("minion_place:minatore 1", "minion_level:minatore 1", "minion_produce:minatore 60"), pass);
    }

    @Test
    void controlPanelAndLateEnablingShowInStats() {
        boot(() -> { });
        // Current and latest versions per product id; only the minions plug-in differs, so there
        // is one update line and 2 products.
        Map<String, String[]> products = Map.of("shadowminions", new String[] {"1.0.0", "1.1.0"},
                "shadoweconomy", new String[] {"2.0", "2.0"});
        // Control and optimizer are added after boot, yet stats show both, so they are looked up
        // when stats runs.
        add("ShadowControl", SuiteControl.class, new SuiteControl() {
            public String controlVersion() { return "3.2"; }
            public String versionOf(String id) { return products.get(id)[0]; }
            public String latestOf(String id) { return products.get(id)[1]; }
            public boolean updateAvailable(String id) { return !versionOf(id).equals(latestOf(id)); }
            public List<String> installedIds() { return List.copyOf(products.keySet()); }
        });
        add("ShadowOptimizer", ShadowOptimizerAPI.class, optimizer);
        String stats = run("/smn stats");
        assertTrue(stats.contains("Control ShadowControl 3.2 | aggiornamento 1.0.0 -> 1.1.0 | prodotti 2"), stats);
        assertTrue(stats.contains("optimizer ShadowOptimizer"), stats);
    }

    @Test
    void anotherMinionsPluginIsWarnedAboutAtTheStart() {
        // An empty plug-in under another minions name is enough; the start-up log lists it with
        // version 1.0 as a warning.
        String log = boot(() -> console.add(new JavaPlugin() { }, "UltimateMinions"));
        assertTrue(log.contains("[WARNING] [ShadowMinions]    - UltimateMinions 1.0"), log);
    }
}
