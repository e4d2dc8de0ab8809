package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;

import org.junit.jupiter.api.Test;

class PersistenceTest extends PluginTest {

    @Test
    void minionsComeBackAfterARestartAndStandWhenTheirChunkLoads() {
        run("join Mario op", "setblock 2 64 0 CHEST", "setblock 0 63 0 STONE",
                "as Mario /smn give Mario minatore", "use Mario 0 63 0 UP");
        MinionData placed = core.minions().at(new BlockPos(console.world().getUID(), 0, 64, 0));
        assertNotNull(placed);
        UUID id = placed.id();
        UUID owner = console.player("Mario").getUniqueId();
        onMain(() -> {
            core.minionService().applyLevel(placed, core.jobs().definition("minatore"), 3);
            placed.storage().add("COBBLESTONE", 7);
            core.minions().markDirty(placed);
            return null;
        });

        restart();
        run("unloadchunk 0 0");
        MinionData back = core.minions().byId(id);
        assertNotNull(back);
        assertEquals(owner, back.owner());
        assertEquals("minatore", back.type());
        assertEquals(3, back.level());
        assertEquals(7, back.storage().amountOf("COBBLESTONE"));
        assertEquals(new BlockPos(console.world().getUID(), 2, 64, 0), back.chest());
        assertEquals(1, core.minions().ownedCount(owner));

        // The late restore skips unloaded chunks: only the chunk load brings the body back.
        run("wait 3");
        assertFalse(run("entities").contains("ARMOR_STAND"));
        run("loadchunk 0 0");
        assertNotNull(onMain(() -> core.entities().find(back)));
    }

    @Test
    void aPickedUpMinionStaysGoneAfterARestart() {
        run("join Mario op", "setblock 0 63 0 STONE", "as Mario /smn give Mario minatore",
                "use Mario 0 63 0 UP");
        MinionData placed = core.minions().all().iterator().next();
        onMain(() -> core.minionService().pickup(console.player("Mario"), placed));
        restart();
        assertNull(core.minions().byId(placed.id()));
        assertEquals(0, core.repository().count());
    }
}
