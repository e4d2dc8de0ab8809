/*
 * Covers catch-up for time away, the periodic and pickup saves, and chunks and worlds that load
 * later. Each case uses a miner at 0 64 0 on stone with stone at 1 63 0. The minions.yml edit
 * gives every job whose 10 s interval line is directly followed by xp a storage base of 100000, so
 * a long catch-up does not fill the store. config.yml cuts the save interval to 5 s.
 */
package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;

import org.junit.jupiter.api.Test;

/** The time away, the saves, and chunks and worlds that come and go. */
class LifecycleTest extends PluginTest {

    /** The miner keeps whatever it makes; the periodic save runs every 5 s. */
    @Override
    protected void prepare() throws IOException {
        writeShipped("minions.yml", text -> text
                .replace("interval: 10s\n    xp:", "interval: 10s\n    storage:\n      base: 100000\n    xp:"));
        writeShipped("config.yml", text -> text.replace("save-every: 60s", "save-every: 5s"));
    }

    /** Mario places a miner at 0 64 0 with stone beside it. */
    private MinionData place() {
        run("join Mario op", "setblock 0 63 0 STONE", "setblock 1 63 0 STONE",
                "as Mario /smn give Mario minatore", "use Mario 0 63 0 UP");
        return core.minions().at(new BlockPos(console.world().getUID(), 0, 64, 0));
    }

    @Test
    void catchesUpTheTimeAwayUpToTheLicenceHours() {
        UUID id = place().id();
        // The restart reloads the minion from the database by its id.
        restart();
        MinionData back = core.minions().byId(id);
        // The stone at 1 63 0 is set again before serving.
        run("setblock 1 63 0 STONE");
        // Five hours away; the free licence counts two of them: 720 cycles of 10 s.
        long now = back.lastWorkAt() + 5 * 3_600_000L;
        onMain(() -> core.minionService().serve(back, now));
        assertEquals(720, back.storage().amountOf("COBBLESTONE"));
        // lastWorkAt moves to the serve time, not to the end of the two hours that were counted.
        assertEquals(now, back.lastWorkAt());
    }

    @Test
    void theTimerSavesChangesAndAPickupDeletesTheRowAtOnce() {
        MinionData minion = place();
        // One 10 s cycle yields one cobblestone; the 6 s wait covers a 5 s save, after which the
        // row holds it.
        onMain(() -> core.minionService().serve(minion, minion.lastWorkAt() + 10_000L));
        run("wait 6");
        List<MinionData> rows = core.repository().loadAll();
        assertEquals(1, rows.get(0).storage().amountOf("COBBLESTONE"));

        onMain(() -> core.minionService().pickup(console.player("Mario"), minion));
        // Half a second is enough for the delete, well short of the 5 s save timer, so the pickup
        // writes at once.
        run("wait 0.5");
        assertEquals(0, core.repository().count());
    }

    @Test
    void chunksTakeAndGiveBackBodiesAndALaterWorldRequeues() {
        MinionData minion = place();
        // Unloading the chunk removes the armor stand body; loading it again brings a body the
        // registry can find.
        run("unloadchunk 0 0");
        assertFalse(run("entities").contains("ARMOR_STAND"));
        run("loadchunk 0 0");
        assertNotNull(onMain(() -> core.entities().find(minion)));

        // A minion saved in a world that the server loads only later.
        UUID nether = UUID.nameUUIDFromBytes("world:nether".getBytes(StandardCharsets.UTF_8));
        MinionData away = MinionData.fresh(new BlockPos(nether, 0, 64, 0), minion.owner(), "minatore", 1, 64,
                System.currentTimeMillis() - 60_000L);
        // Written straight to the repository and then loaded by the restart.
        core.repository().saveAll(List.of(away));
        restart();
        MinionData waiting = core.minions().byId(away.id());
        long before = System.currentTimeMillis();
        assertTrue(run("loadworld nether").contains("Il mondo nether e' stato caricato adesso: 1 minion"));
        // The load requeues it about one second ahead: between 1 s after the load began and 1 s
        // after it returned.
        assertTrue(waiting.nextDue() >= before + 1000L && waiting.nextDue() <= System.currentTimeMillis() + 1000L);
        run("wait 2");
        // Two seconds later it has been served and stopped, with nothing to mine there.
        assertEquals("stop.nothing-to-do", waiting.stopReason());
    }
}
