package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.UUID;

import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;

import org.junit.jupiter.api.Test;

class PersistenceTest extends PluginTest {

    @Test
    void minionsComeBackAfterARestart() {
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
        MinionData back = core.minions().byId(id);
        assertNotNull(back);
        assertEquals(owner, back.owner());
        assertEquals("minatore", back.type());
        assertEquals(3, back.level());
        assertEquals(7, back.storage().amountOf("COBBLESTONE"));
        assertEquals(new BlockPos(console.world().getUID(), 2, 64, 0), back.chest());
        assertEquals(1, core.minions().ownedCount(owner));
    }
}
