/*
 * Runs minions through the plug-in's serving step, core.minionService().serve, at a time past the
 * minion's last turn. The cases check where output goes and how levels and fullness behave.
 * prepare edits the shipped minions.yml before start, so the iron miner's radius grows by one
 * block a level. place sets a stone, gives an item and uses it; serve wraps the call and returns
 * everything printed during it. A second plug-in, Listening, records the produce and level-up
 * events fired while serving, and the last case calls OfflineProduction.compute directly.
 */
package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorletix.minions.api.event.MinionLevelUpEvent;
import net.lorletix.minions.api.event.MinionProduceEvent;
import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;
import net.lorletix.minions.minion.OfflineProduction;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/** Production through the plug-in's own turn: where the output goes, fullness and levels. */
class ProductionTest extends PluginTest {

    /** Another plug-in that listens to the minion events. */
    public static final class Listening extends JavaPlugin implements Listener {
        /**
         * Events are appended in firing order, so index 0 is the first batch served.
         */
        final List<MinionProduceEvent> produced = new ArrayList<>();
        final List<MinionLevelUpEvent> levels = new ArrayList<>();

        /**
         * Registering itself on enable is what makes its handlers receive the events, so it must
         * be added before minions produce.
         */
        @Override
        public void onEnable() { Bukkit.getPluginManager().registerEvents(this, this); }

        @EventHandler
        public void on(MinionProduceEvent event) { produced.add(event); }

        @EventHandler
        public void on(MinionLevelUpEvent event) { levels.add(event); }
    }

    /** The iron miner gains a block of radius a level. */
    @Override
    protected void prepare() throws IOException {
        // The replace matches only this exact text after the 15 s interval, inserting a radius
        // block with per-level 1 ahead of xp.
        writeShipped("minions.yml", text -> text
                .replace("interval: 15s\n    xp:", "interval: 15s\n    radius:\n      per-level: 1\n    xp:"));
    }

    /** Mario places a minion of {@code job} at x 64 0. */
    private MinionData place(String job, int x) {
        // The stone gives the use verb a face to click, and the minion then stands at y 64 above
        // it.
        run("setblock " + x + " 63 0 STONE", "as Mario /smn give Mario " + job,
                "use Mario " + x + " 63 0 UP");
        return core.minions().at(new BlockPos(console.world().getUID(), x, 64, 0));
    }

    /** Serves the minion {@code cycles} intervals of 15 s after its last turn; gives what was printed. */
    private String serve(MinionData minion, int cycles) {
        // capture gathers the server's output during the call; the time passed is lastWorkAt plus
        // cycles times 15 000 ms, so 34 cycles is 510 000 ms past the last turn.
        return console.server().capture(() ->
                onMain(() -> core.minionService().serve(minion, minion.lastWorkAt() + cycles * 15_000L)));
    }

    private int entityOf(MinionData minion) {
        return onMain(() -> core.entities().find(minion)).getEntityId();
    }

    @Test
    void deliversIntoTheLinkedChestOrMinionElseItsStorage() {
        // The chest at x -3 lies three blocks from the miner at x 0, and the ore at x 1 sits
        // beside it, within level-1 reach.
        run("join Mario op", "setblock -3 64 0 CHEST", "setblock 1 63 0 IRON_ORE");
        MinionData miner = place("minatore_ferro", 0);
        MinionData smelter = place("fonditore", 6);
        // Placement linked the nearby chest.
        assertEquals(new BlockPos(console.world().getUID(), -3, 64, 0), miner.chest());

        // One interval mines the ore, and the raw iron goes straight into the chest while the
        // minion's storage stays empty.
        serve(miner, 1);
        assertTrue(run("block -3 64 0").contains("RAW_IRON x1"));
        assertTrue(miner.storage().isEmpty());

        // A chest whose chunk is unloaded stays linked, and the storage takes the output meanwhile.
        run("unloadchunk -1 0", "setblock 1 63 0 IRON_ORE");
        // Chunk -1 holds x -3; with it unloaded, the new raw iron lands in storage and the chest
        // link survives.
        serve(miner, 1);
        assertEquals(new BlockPos(console.world().getUID(), -3, 64, 0), miner.chest());
        assertEquals(1, miner.storage().amountOf("RAW_IRON"));

        // With the chunk loaded again but the chest removed, the next delivery drops the link, and
        // storage rises to 2.
        run("loadchunk -1 0", "setblock -3 64 0 AIR", "setblock 1 63 0 IRON_ORE");
        serve(miner, 1);
        assertNull(miner.chest());
        assertEquals(2, miner.storage().amountOf("RAW_IRON"));

        // The smelter has nothing to smelt yet, so it stops with a reason.
        serve(smelter, 1);
        assertEquals("stop.nothing-to-do", smelter.stopReason());
        // The player inspects the miner, then opens the smelter's menu and clicks slot 29; the
        // checks that follow show the miner now delivers into the smelter.
        run("tp Mario 3 64 3", "look Mario entity " + entityOf(miner), "as Mario /smn info",
                "look Mario entity " + entityOf(smelter), "click Mario 29", "close Mario",
                "setblock 1 63 0 IRON_ORE");
        // The queue's total is read first, so any serving after the feed can be seen.
        long served = core.queue().servedTotal();
        serve(miner, 1);
        assertEquals(2, miner.storage().amountOf("RAW_IRON"));
        // The new raw iron went to the smelter, not the miner's storage, and the smelter's stop
        // reason is cleared.
        assertEquals(1, smelter.storage().amountOf("RAW_IRON"));
        assertNull(smelter.stopReason());
        // Twelve ticks let the plug-in's queue run on its own; a higher servedTotal shows it
        // served at least one minion in that time.
        console.server().awaitTicks(12);
        assertTrue(core.queue().servedTotal() > served);
    }

    @Test
    void levelsFromActionsThenStopsFullWarningOnce() {
        // Added before placing, so it catches the first events.
        Listening listening = console.add(new Listening(), "Listening");
        run("join Mario op", "setblock 1 63 0 IRON_ORE");
        MinionData miner = place("minatore_ferro", 0);
        // Storage holds 64 at level 1; the checks below show 128 at level 2 and 192 at level 3.
        assertEquals(64, miner.storage().capacity());

        // 34 actions of 3 xp pass the 100 of level 1.
        assertTrue(serve(miner, 34).contains("[Mario] Il tuo minion Minatore di ferro e' salito al livello 2!"));
        // The 102 xp reach exactly one level, and the capacity doubles to 128.
        assertEquals(2, miner.level());
        assertEquals(128, miner.storage().capacity());
        assertEquals(1, listening.levels.size());
        assertEquals(2, listening.levels.get(0).level());
        // All 34 cycles come in one produce event carrying 34 raw iron.
        MinionProduceEvent made = listening.produced.get(0);
        assertEquals(Map.of("RAW_IRON", 34), made.items());
        assertEquals(34, made.cycles());

        // Three blocks away: out of reach at level 1, in reach at level 2.
        run("setblock 1 63 0 STONE", "setblock 3 63 0 IRON_ORE");
        // Ore three blocks out is reached now that the radius grew at level 2: storage gains one
        // for 35, and the ore block is gone.
        serve(miner, 1);
        assertEquals(35, miner.storage().total());
        assertTrue(run("block 3 63 0").contains("AIR"));

        run("setblock 3 63 0 IRON_ORE");
        // Fifty more intervals bring level 3 and a capacity of 192.
        serve(miner, 50);
        assertEquals(3, miner.level());
        assertEquals(192, miner.storage().capacity());
        run("setblock 3 63 0 IRON_ORE");
        // Two hundred intervals fill the storage, and one more serve while full must not warn
        // again.
        String full = serve(miner, 200) + serve(miner, 1);
        assertEquals("stop.full", miner.stopReason());
        assertEquals(192, miner.storage().total());
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of warnings: one across both serves.
        assertEquals(1, full.split("e' pieno e si e' fermato", -1).length - 1, full);
    }

    /** An hour of fuel at one cycle a second stays within the cap of one turn. */
    @Test
    void fuelCyclesCountTowardTheCapOfATurn() {
        // With a cap of 100 cycles the turn stops at 100, and the fuel used, 100 000 ms, is 100
        // cycles of 1 000 ms, so only the capped cycles draw fuel.
        OfflineProduction.Result turn = OfflineProduction.compute(3_600_000L, 10_000L, 1_000L, 3_600_000L, 0L, 100);
        assertEquals(100, turn.cycles());
        assertEquals(100_000L, turn.fuelUsed());
    }
}
