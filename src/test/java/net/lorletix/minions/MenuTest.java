package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorletix.minions.gui.JobsMenu;
import net.lorletix.minions.gui.MainMenu;
import net.lorletix.minions.gui.MineMenu;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class MenuTest extends PluginTest {

    /** What Luigi has open: a menu, or Luigi himself when none is. */
    private Object open() {
        return onMain(() -> console.player("Luigi").getOpenInventory().getTopInventory().getHolder());
    }

    @Test
    void mainMenuLeadsToJobsAndMineAndBack() {
        run("join Luigi", "as Luigi /smn");
        assertInstanceOf(MainMenu.class, open());
        run("click Luigi 13");
        assertInstanceOf(JobsMenu.class, open());
        run("click Luigi 40");
        assertInstanceOf(MainMenu.class, open());
        run("click Luigi 11");
        assertInstanceOf(MineMenu.class, open());
        run("click Luigi 49");
        assertInstanceOf(MainMenu.class, open());
        assertTrue(run("click Luigi 15").contains("[Luigi] /minion jobs"));
        assertInstanceOf(Player.class, open());

        // Opened by the command, the jobs menu has nothing to go back to and closes.
        run("as Luigi /smn jobs", "click Luigi 40");
        assertInstanceOf(Player.class, open());
    }

    @Test
    void clicksNeverMoveItems() {
        run("join Luigi", "hold Luigi DIRT 5", "as Luigi /smn");
        String before = run("screen Luigi", "inv Luigi");
        // A shift click on the held stack below the menu (raw slot 27 + 27) would move it in.
        assertTrue(run("click Luigi 54 shift").contains("click: cancelled"));
        assertEquals(before, run("screen Luigi", "inv Luigi"));
        assertTrue(console.player("Luigi").getItemOnCursor().isEmpty());
    }
}
