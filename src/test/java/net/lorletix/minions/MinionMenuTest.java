/*
 * Drives the minion menu, its upgrade screen, the pickup confirmation and the mine menu through
 * console clicks on slot numbers. Each case starts from one miner placed on a stone floor, with a
 * second minion item still in the owner's hand. Pickup goes through a chat token that /smnconfirm
 * accepts only from the owner and only before the confirmation timeout. One test shortens that
 * timeout on the shared confirmation service and then sets it back. The upgrade test relies on the
 * free licence's level cap of 3.
 */
package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.minions.gui.MineMenu;
import net.lorletix.minions.gui.MinionMenu;
import net.lorletix.minions.gui.UpgradeMenu;
import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The minion menu with its upgrade and pickup flows, and the mine menu. */
class MinionMenuTest extends PluginTest {

    /** Mario #1 with one more minion item in hand; his minion at 0 64 0 is #2. */
    @BeforeEach
    void field() {
        // The last number on the give makes two items: one is placed and one stays in hand, which
        // later counts check.
        run("join Mario", "/smn give Mario minatore 1 2", "fill -3 63 -3 6 63 3 STONE", "use Mario 0 63 0 UP");
    }

    private MinionData minion() {
        return core.minions().at(new BlockPos(console.world().getUID(), 0, 64, 0));
    }

    private InventoryHolder menu(String name) {
        return console.player(name).getOpenInventory().getTopInventory().getHolder();
    }

    @Test
    void collectTakesWhatFitsAndRestartsAFullMinion() {
        MinionData minion = minion();
        // Storage holds 64 cobblestone; dirt fills slots 1 to 34 and slot 35 holds 40 cobblestone,
        // so the only room is 24 more in that stack.
        onMain(() -> {
            minion.storage().add("COBBLESTONE", 64);
            minion.stopReason("stop.full");
            PlayerInventory inventory = console.player("Mario").getInventory();
            for (int slot = 1; slot < 35; slot++) inventory.setItem(slot, new ItemStack(Material.DIRT, 64));
            inventory.setItem(35, new ItemStack(Material.COBBLESTONE, 40));
            return null;
        });
        // Opens the minion's menu and clicks collect at slot 20.
        run("interact Mario 2", "click Mario 20");
        // 64 - 24 = 40 stay behind, and the partial stack is topped up to 64.
        assertEquals(40, minion.storage().amountOf("COBBLESTONE"));
        assertEquals(64, onMain(() -> console.player("Mario").getInventory().getItem(35).getAmount()));
        // Taking items out clears the full stop.
        assertNull(minion.stopReason());
    }

    @Test
    void upgradeTakesTheItemUpToTheLicenceCap() {
        // Slot 22 opens the upgrade screen; slot 15 there upgrades.
        run("interact Mario 2", "click Mario 22");
        assertInstanceOf(UpgradeMenu.class, menu("Mario"));
        assertTrue(run("click Mario 15").contains("Serve Nether Star in mano"));
        // With five stars in hand, one click reaches level 2 and two more reach 3; the click
        // refused at the cap takes none, leaving 5 - 3 = 2.
        run("hold Mario NETHER_STAR 5", "click Mario 15");
        assertEquals(2, minion().level());
        run("click Mario 15", "click Mario 15");
        assertEquals(3, minion().level());
        assertTrue(run("click Mario 15").contains("livello massimo (3)"));
        assertEquals(3, minion().level());
        assertEquals(2, onMain(() -> console.player("Mario").getInventory().getItemInMainHand().getAmount()));
    }

    @Test
    void chestFuelSellingAndRadiusButtons() {
        MinionData minion = minion();
        // With a chest set and the player looking at it, slot 29 links that chest; a right click
        // on the same slot unlinks it.
        run("setblock 3 64 0 CHEST", "interact Mario 2", "look Mario 3 64 0", "click Mario 29");
        assertEquals(new BlockPos(console.world().getUID(), 3, 64, 0), minion.chest());
        run("click Mario 29 right");
        assertNull(minion.chest());

        // Fuel at slot 24 and selling at slot 31 answer as unavailable, and selling stays off.
        assertTrue(run("click Mario 24").contains("carburante non e' disponibile"));
        assertTrue(run("click Mario 31").contains("vendita non e' disponibile"));
        assertFalse(minion.selling());

        Player mario = console.player("Mario");
        int before = mario.shownParticles().get(Particle.HAPPY_VILLAGER);
        // Slot 33 shows the range to the player as happy-villager particles.
        run("click Mario 33");
        assertTrue(mario.shownParticles().get(Particle.HAPPY_VILLAGER) > before);
    }

    /**
     * Takes the token from the /smnconfirm click action in the prompt's text, up to the space
     * before the bar.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{click: /smnconfirm (\\S+) \\|");

    private String ask() {
        // Opens the menu and clicks pickup at slot 35, returning the token from that prompt.
        Matcher token = TOKEN.matcher(run("interact Mario 2", "click Mario 35"));
        assertTrue(token.find());
        return token.group(1);
    }

    @Test
    void pickupWaitsForTheOwnersToken() throws InterruptedException {
        run("join Luigi");
        MinionData minion = minion();
        // The token with annulla- in front cancels the request.
        assertTrue(run("as Mario /smnconfirm annulla-" + ask()).contains("Annullato"));
        // A token answered by another player is treated as expired.
        assertTrue(run("as Luigi /smnconfirm " + ask()).contains("[Luigi] Questa richiesta e' scaduta"));
        // A 200 ms timeout and a 300 ms sleep make the next token expire; the minion stays live.
        core.confirmations().timeout(Duration.ofMillis(200));
        String late = ask();
        Thread.sleep(300);
        assertTrue(run("as Mario /smnconfirm " + late).contains("scaduta"));
        assertTrue(core.minions().isLive(minion));

        // The timeout is set back to 30 s before the real pickup.
        core.confirmations().timeout(Duration.ofSeconds(30));
        run("as Mario /smnconfirm " + ask());
        assertFalse(core.minions().isLive(minion));
        // The picked-up minion joins the item in hand, bringing it back to 2.
        assertEquals(2, onMain(() -> console.player("Mario").getInventory().getItemInMainHand().getAmount()));
    }

    @Test
    void mineMenuListsNewestFirstAndTeleports() {
        // The second miner, at 4 64 0, is the newest, so it is listed in slot 0.
        run("use Mario 4 63 0 UP", "join Luigi", "join Boss op", "as Mario /smn list");
        assertTrue(run("screen Mario").contains("0: COBBLESTONE x1 \"Minatore\" | Livello 1 | Posizione world 4, 64, 0"));
        // A shift click on slot 1 opens the menu of the older minion at 0 64 0.
        run("click Mario 1 shift");
        assertInstanceOf(MinionMenu.class, menu("Mario"));
        assertTrue(run("screen Mario").contains("Posizione world 0, 64, 0"));

        // Without the teleport permission a click on the list leaves the player at x 0.5.
        run("perm Mario shadowminions.teleport false", "as Mario /smn list", "click Mario 0");
        assertEquals(0.5, console.player("Mario").getLocation().getX());
        // With it, after a short wait the player stands on the block above the minion, 4 65 0.
        run("perm Mario shadowminions.teleport true", "as Mario /smn list", "click Mario 0", "wait 0.2");
        Location at = console.player("Mario").getLocation();
        assertEquals(new BlockPos(console.world().getUID(), 4, 65, 0), BlockPos.of(at));

        // An op lists another player's minions, where the older one is in slot 1.
        run("as Boss /smn list Mario");
        assertInstanceOf(MineMenu.class, menu("Boss"));
        assertTrue(run("screen Boss").contains("1: COBBLESTONE x1 \"Minatore\" | Livello 1 | Posizione world 0, 64, 0"));
    }
}
