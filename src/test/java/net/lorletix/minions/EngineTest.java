/*
 * Tests each work engine by placing a minion of one job on dirt at 0 64 0 after console verbs have
 * built its surroundings. serve is then called with a time one hour past the previous call, and
 * the test checks what reached storage and how the world changed. The minions.yml edit makes
 * regeneration 1 s and adds sugar cane to the farmer's targets. It also appends a job whose engine
 * is unknown. A parameterised case puts the wrong target beside each engine and expects the minion
 * to stop with nothing to do and an empty storage.
 */
package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Sheep;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The work engines, each through a placed minion served by the plug-in's own turn. */
class EngineTest extends PluginTest {
    /**
     * Clock for serve: each call moves it one hour further, so successive serves are an hour apart
     * and every serve is at least an hour after the test began.
     */
    private long later = System.currentTimeMillis();

    /** minions.yml as shipped, with a quick regeneration, cane for the farmer and a job on an unknown engine. */
    @Override
    protected void prepare() throws IOException {
        // The appended text is one more job, stregone, with the engine magia, which loading must
        // reject while the other jobs still load.
        writeShipped("minions.yml", text -> text.replace("regenerate-after: 5s", "regenerate-after: 1s")
                .replace("targets: [WHEAT]", "targets: [WHEAT, SUGAR_CANE]")
                + "\n  stregone:\n    engine: magia\n    produce:\n      STICK: 1\n");
    }

    /** Mario places a minion of {@code job} on 0 64 0 after the verbs that build its surroundings. */
    private MinionData place(String job, String... world) {
        // The dirt at 0 63 0 is the ground the minion is placed on; the surroundings are built
        // before the placement.
        run("join Mario op", "/smn give Mario " + job, "setblock 0 63 0 DIRT");
        run(world);
        // Using the top face of 0 63 0 puts the minion at 0 64 0.
        run("use Mario 0 63 0 UP");
        // Looked up by position; null when nothing stands there.
        return core.minions().at(new BlockPos(console.world().getUID(), 0, 64, 0));
    }

    /** Serves the minion an hour after its last turn. */
    private MinionData serve(MinionData minion) {
        later += 3_600_000L;
        // Runs on the main thread and returns the minion, so place and serve nest in one
        // expression.
        onMain(() -> core.minionService().serve(minion, later));
        return minion;
    }

    private int stored(MinionData minion, String item) {
        return minion.storage().amountOf(item);
    }

    private String block(int x, int y, int z) {
        // The reply contains ': MATERIAL' or the crop age, which the tests match.
        return run("block " + x + " " + y + " " + z);
    }

    private Entity summon(String type) {
        run("summon " + type + " 2 64 0");
        // The first entity of that type in the world; orElseThrow fails the test when none was
        // spawned.
        return console.world().allEntities().stream()
                .filter(e -> e.getType() == EntityType.valueOf(type)).findFirst().orElseThrow();
    }

    @Test
    void miningDigsStoneThatComesBack() {
        MinionData minion = serve(place("minatore", "setblock 2 64 0 STONE"));
        // Stone two blocks away is mined into cobblestone and left as air; with the 1 s
        // regeneration, two seconds bring the stone back.
        assertTrue(stored(minion, "COBBLESTONE") > 0);
        assertTrue(block(2, 64, 0).contains(": AIR"));
        run("wait 2");
        assertTrue(block(2, 64, 0).contains(": STONE"));
    }

    @Test
    void lumberCutsTheLogAndReplants() {
        // The log stands on grass so that a sapling can replace it.
        MinionData minion = serve(place("boscaiolo", "setblock 2 63 0 GRASS_BLOCK", "setblock 2 64 0 OAK_LOG"));
        assertTrue(stored(minion, "OAK_LOG") > 0);
        run("wait 1");
        assertTrue(block(2, 64, 0).contains(": OAK_SAPLING"));
    }

    @Test
    void harvestResetsTheRipeCropAndCutsTheCaneAboveItsBase() {
        // Age 7 is ripe; harvesting sets the crop back to age 0 instead of removing it.
        MinionData minion = serve(place("contadino", "setblock 2 64 0 WHEAT 7"));
        assertTrue(stored(minion, "WHEAT") > 0);
        assertTrue(block(2, 64, 0).contains("WHEAT age 0/7"));
        // Of the two-high cane only the upper block is cut and the base stays; cane is a target
        // only because of the edit in prepare.
        run("setblock -2 64 0 SUGAR_CANE", "setblock -2 65 0 SUGAR_CANE");
        serve(minion);
        assertTrue(block(-2, 65, 0).contains(": AIR"));
        assertTrue(block(-2, 64, 0).contains(": SUGAR_CANE"));
    }

    @Test
    void fishingFishesInWater() {
        MinionData minion = serve(place("pescatore", "setblock 2 64 0 WATER"));
        assertTrue(stored(minion, "COD") > 0);
        assertTrue(run("particles Mario").contains("SPLASH"));
    }

    @Test
    void combatRemovesTheMob() {
        MinionData minion = place("guerriero");
        Entity zombie = summon("ZOMBIE");
        serve(minion);
        assertTrue(stored(minion, "ROTTEN_FLESH") > 0);
        // The killed zombie is no longer valid.
        assertFalse(zombie.isValid());
    }

    @Test
    void breedingShearsTheSheep() {
        MinionData minion = place("pastore");
        Sheep sheep = (Sheep) summon("SHEEP");
        serve(minion);
        assertTrue(stored(minion, "WHITE_WOOL") > 0);
        assertTrue(sheep.isSheared());
    }

    @Test
    void smeltingTurnsStoredOreIntoIngots() {
        MinionData minion = place("fonditore");
        // The raw iron is put straight into storage, so smelting needs nothing around the minion;
        // 3 raw become 3 ingots.
        onMain(() -> minion.storage().add("RAW_IRON", 3));
        serve(minion);
        assertEquals(0, stored(minion, "RAW_IRON"));
        assertEquals(3, stored(minion, "IRON_INGOT"));
    }

    /** Each engine next to something that is not its work. */
    @ParameterizedTest
    @CsvSource({"minatore, setblock 2 64 0 DIRT", "boscaiolo, setblock 2 64 0 BIRCH_LOG",
            "contadino, setblock 2 64 0 WHEAT 3", "pescatore, setblock 2 64 0 LAVA",
            "guerriero, summon SHEEP 2 64 0", "pastore, summon ZOMBIE 2 64 0",
            "fonditore, setblock 2 64 0 IRON_ORE"})
    void stopsWithNothingToDoInRange(String job, String bystander) {
        // Each bystander is a near miss: dirt for the miner, a birch log, unripe wheat at age 3,
        // lava, a sheep for the warrior, a zombie for the shepherd, and ore in the world for the
        // smelter.
        MinionData minion = serve(place(job, bystander));
        assertEquals("stop.nothing-to-do", minion.stopReason());
        assertTrue(minion.storage().isEmpty());
    }

    @Test
    void unknownEngineIsReportedAndTheRestLoad() {
        // The problem names the key and its value; on failure the whole list is shown.
        assertTrue(core.jobs().problems().stream().anyMatch(p -> p.contains("jobs.stregone.engine = 'magia'")),
                core.jobs().problems().toString());
        assertFalse(core.jobs().has("stregone"));
        // Eight jobs load, with stregone not among them.
        assertEquals(8, core.jobs().size());
    }
}
