/*
 * Drives minion placement through console verbs against the enabled plug-in. Each case starts with
 * a player holding five items of the mining job over a stone floor at y 63. Using a stone's upper
 * face lands the minion one block higher, at y 64. The first case checks the minion record at that
 * position, the linked chest, the body entity and the stack left in hand. The others check
 * refusals: an occupied spot, the per-player limit, a blocked world, a job removed from the
 * config, and blocks or harm aimed at a placed minion.
 */
package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Placing a minion from its item, and what a placed minion refuses. */
class PlacementTest extends PluginTest {

    @BeforeEach
    void field() {
        // The floor spans x -9 to 9 and z -3 to 3 at y 63, covering every x the cases click, from
        // -6 to 6.
        run("join Mario", "/smn give Mario minatore 1 5", "fill -9 63 -3 9 63 3 STONE");
    }

    /**
     * Builds a position in the test world, the key that core.minions().at uses to find a placed
     * minion.
     */
    private BlockPos pos(int x, int y, int z) {
        return new BlockPos(console.world().getUID(), x, y, z);
    }

    /**
     * Reads the stack size in the player's main hand on the main thread; placements count it down
     * from five.
     */
    private int held() {
        return onMain(() -> console.player("Mario").getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void placesOnTheClickedFaceWithBodyRadiusAndChest() {
        // A chest two blocks east of the landing spot 0 64 0, expected to become the minion's
        // linked chest.
        run("setblock 2 64 0 CHEST");
        // Clicking the top face of the stone at y 63 puts the minion at y 64; the printed output
        // serves as the failure message if nothing lands there.
        String out = run("use Mario 0 63 0 UP");
        MinionData minion = core.minions().at(pos(0, 64, 0));
        assertNotNull(minion, out);
        assertEquals(pos(2, 64, 0), minion.chest());
        // The body is looked up on the main thread; its custom name must be visible and contain
        // the job's display name.
        ArmorStand body = onMain(() -> core.entities().find(minion));
        assertTrue(body.isCustomNameVisible());
        assertTrue(core.messages().plain(body.customName()).contains("Minatore"));
        // Particles shown to the player are counted per type, and at least one happy-villager
        // burst marks the placement.
        assertTrue(console.player("Mario").shownParticles().getOrDefault(Particle.HAPPY_VILLAGER, 0) > 0);
        // Survival placement spends one item: five became four.
        assertEquals(4, held());

        // In creative the second placement succeeds, yet the hand still holds four, so no item is
        // spent.
        run("gamemode Mario creative", "use Mario 4 63 0 UP");
        assertNotNull(core.minions().at(pos(4, 64, 0)));
        assertEquals(4, held());
    }

    @Test
    void refusesOccupiedLimitBlockedWorldAndLostJob() throws Exception {
        run("use Mario 0 63 0 UP");
        // A second click on the same face targets the spot now taken and is refused.
        assertTrue(run("use Mario 0 63 0 UP").contains("gia' un minion"));
        // Two more placements make three in all.
        run("use Mario 2 63 0 UP", "use Mario 4 63 0 UP");
        // the free licence allows three a player
        assertTrue(run("use Mario 6 63 0 UP").contains("3 minion su 3"));
        // The refused fourth leaves no minion and keeps its item: three of five spent, two left in
        // hand.
        assertNull(core.minions().at(pos(6, 64, 0)));
        assertEquals(2, held());

        // Editing config.yml on disk has no effect until the reload below.
        Path config = data().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("blocked-worlds: []", "blocked-worlds: [world]"));
        Path jobs = data().resolve("minions.yml");
        // Renaming the job key in minions.yml leaves the held items pointing at a job that no
        // longer exists after the reload.
        Files.writeString(jobs, Files.readString(jobs).replace("\n  minatore:\n", "\n  vecchio:\n"));
        run("/smn reload");
        // After the reload, an item of the lost job is refused with its own message.
        assertTrue(run("use Mario -4 63 0 UP").contains("non esiste piu'"));
        // A fresh item of another job is held next, and it meets the blocked-world refusal
        // instead.
        run("/smn give Mario boscaiolo", "hold Mario 1");
        assertTrue(run("use Mario -6 63 0 UP").contains("In questo mondo non si piazzano"));
        // Neither refusal spent the new item, and the three minions placed before remain.
        assertEquals(1, held());
        assertEquals(3, core.minions().size());
    }

    @Test
    void blocksOnAMinionAndHarmToItsBodyAreRefused() {
        run("use Mario 0 63 0 UP", "join Luigi", "hold Luigi STICK");
        // The body's entity id, which the damage and manipulate verbs take as their target.
        int id = onMain(() -> core.entities().find(core.minions().at(pos(0, 64, 0))).getEntityId());
        // A block placed into the minion's own space is cancelled, so the spot stays air.
        assertTrue(run("placeblock Luigi 0 64 0 DIRT").contains("placeblock: cancelled"));
        assertEquals(Material.AIR, onMain(() -> console.world().getBlockAt(0, 64, 0).getType()));
        // Damage to the body and stand manipulation are both cancelled; the stick still in hand
        // shows the hand was not changed.
        assertTrue(run("damage " + id).contains("damage: cancelled"));
        assertTrue(run("manipulate Luigi " + id).contains("manipulate: cancelled"));
        assertEquals(Material.STICK,
                onMain(() -> console.player("Luigi").getInventory().getItemInMainHand().getType()));
    }
}
