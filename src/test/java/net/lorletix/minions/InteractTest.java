/*
 * Checks who may open a placed minion's menu and what a sneaking click does. A non-owner is
 * refused, while the owner and an op get the menu. The owner's sneaking click picks the minion up
 * into an item that carries its level, xp, storage and produced count, and a new placement of that
 * item restores all four. The console numbers entities in join order, so the minion is entity 4.
 */
package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorletix.minions.gui.MinionMenu;
import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Clicking a placed minion and picking it up (/smn info is in CommandTest). */
class InteractTest extends PluginTest {

    /** Mario #1, Luigi #2, Boss (op) #3, Mario's minion at 0 64 0 #4. */
    @BeforeEach
    void field() {
        // The fill lays a 10 by 7 stone floor at y 63, so placements at x 0 and x 4 both have
        // ground.
        run("join Mario", "join Luigi", "join Boss op", "/smn give Mario minatore",
                "fill -3 63 -3 6 63 3 STONE", "use Mario 0 63 0 UP");
    }

    private MinionData at(int x) {
        // Minions stand on the floor at y 64, in the row z 0.
        return core.minions().at(new BlockPos(console.world().getUID(), x, 64, 0));
    }

    private InventoryHolder menu(String name) {
        // The holder of the top inventory tells which menu, if any, is open.
        return console.player(name).getOpenInventory().getTopInventory().getHolder();
    }

    @Test
    void opensForOwnerAndAdminRefusesOthersAndPickupKeepsTheState() {
        assertTrue(run("interact Luigi 4").contains("[Luigi] Questo minion non e' tuo"));
        assertFalse(menu("Luigi") instanceof MinionMenu);
        run("interact Mario 4", "interact Boss 4");
        assertInstanceOf(MinionMenu.class, menu("Mario"));
        assertInstanceOf(MinionMenu.class, menu("Boss"));
        run("close Mario");

        MinionData minion = at(0);
        onMain(() -> {
            core.minionService().applyLevel(minion, core.jobs().definition("minatore"), 2);
            minion.addXp(150);
            minion.storage().add("COBBLESTONE", 10);
            minion.addProduced(7);
            return null;
        });
        run("sneak Luigi on", "interact Luigi 4");
        // A sneaking non-owner cannot pick the minion up; it stays live.
        assertTrue(core.minions().isLive(minion));
        run("sneak Mario on", "interact Mario 4");
        // The owner's sneaking click removes it, so nothing stands at 0 64 0.
        assertNull(at(0));
        // The picked-up item lands in slot 0 of the inventory.
        ItemStack item = onMain(() -> console.player("Mario").getInventory().getItem(0));
        assertEquals(2, core.items().levelOf(item));
        assertEquals(150, core.items().xpOf(item));
        // Storage is carried as ITEM=amount.
        assertEquals("COBBLESTONE=10", core.items().storageOf(item));
        assertEquals(7, core.items().producedOf(item));

        // Placed again at x 4 without sneaking, the item gives back all four values.
        run("sneak Mario off", "use Mario 4 63 0 UP");
        MinionData again = at(4);
        assertEquals(2, again.level());
        assertEquals(150, again.xp());
        assertEquals(10, again.storage().amountOf("COBBLESTONE"));
        assertEquals(7, again.produced());
    }
}
