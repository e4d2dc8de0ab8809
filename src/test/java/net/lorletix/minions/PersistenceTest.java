/*
 * Checks the database layer through the running plug-in. A placed minion's level, storage, chest
 * link and owner survive a restart. A save that fails on a locked row does not bring back a minion
 * picked up while it waited. At start, a database file locked elsewhere stops the plug-in and is
 * left in place, while an unreadable file is renamed aside.
 */
package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;

import org.junit.jupiter.api.Test;

class PersistenceTest extends PluginTest {

    /** config.yml as shipped, with a pool that gives up on the database within a second. */
    @Override
    protected void prepare() throws IOException {
        writeShipped("config.yml", text -> text.replace("connection-timeout-ms: 10000", "connection-timeout-ms: 1000"));
    }

    @Test
    void minionsComeBackAfterARestart() {
        // The chest at 2 64 0 stands beside the minion before it is placed.
        run("join Mario op", "setblock 2 64 0 CHEST", "setblock 0 63 0 STONE",
                "as Mario /smn give Mario minatore", "use Mario 0 63 0 UP");
        MinionData placed = core.minions().at(new BlockPos(console.world().getUID(), 0, 64, 0));
        assertNotNull(placed);
        UUID id = placed.id();
        UUID owner = console.player("Mario").getUniqueId();
        onMain(() -> {
            core.minionService().applyLevel(placed, core.jobs().definition("minatore"), 3);
            placed.storage().add("COBBLESTONE", 7);
            // Marked dirty so the level and storage changes are written before the restart reloads
            // them.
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
        // The chest set before placement comes back as the stored chest link.
        assertEquals(new BlockPos(console.world().getUID(), 2, 64, 0), back.chest());
        // Only the reloaded minion counts for its owner.
        assertEquals(1, core.minions().ownedCount(owner));
    }

    /** A minion picked up while a save waits on its row and then fails is not written back by the next save. */
    @Test
    void aFailedSaveDoesNotBringBackAMinionPickedUpMeanwhile() throws Exception {
        run("join Mario op", "setblock 0 63 0 STONE", "as Mario /smn give Mario minatore", "use Mario 0 63 0 UP");
        MinionData placed = core.minions().at(new BlockPos(console.world().getUID(), 0, 64, 0));
        // Flushed first so the row exists and nothing is pending.
        core.minions().flush();
        try (Connection other = core.database().connection()) {
            // A second connection in its own transaction holds the row with FOR UPDATE, so any
            // write to it waits until the rollback.
            other.setAutoCommit(false);
            try (PreparedStatement lock = other.prepareStatement(
                    "SELECT id FROM " + core.database().tMinions + " WHERE id = ? FOR UPDATE")) {
                lock.setString(1, placed.id().toString());
                lock.executeQuery();
            }
            core.minions().markDirty(placed);
            // The flush runs on another thread and waits on the locked row.
            CompletableFuture<Integer> saving = CompletableFuture.supplyAsync(core.minions()::flush);
            while (core.minions().pendingCount() > 0) Thread.sleep(10);
            onMain(() -> core.minionService().pickup(console.player("Mario"), placed));
            // The save wrote 0 rows, its update having failed while the row was held.
            assertEquals(0, saving.get());
            // The delete also waited on the row; it is queued again once it fails.
            while (core.minions().pendingCount() == 0) Thread.sleep(10);
            // Releasing the row lets the queued delete go through on the next flush, leaving no
            // rows.
            other.rollback();
        }
        core.minions().flush();
        assertEquals(0, core.repository().count());
    }

    /** A database file in use elsewhere stops the start and stays; only a corrupt one is set aside. */
    @Test
    void onlyACorruptDatabaseIsSetAside() throws IOException {
        // With the plug-in stopped, an exclusive file lock taken by this JVM keeps the database
        // from opening, and the start fails.
        console.stop();
        Path file = data().resolve("data/minions.mv.db");
        Path aside = data().resolve("data/minions.illeggibile.mv.db");
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
            start();
            assertFalse(core.plugin().isEnabled());
        }
        // The locked file is neither moved nor renamed.
        assertTrue(Files.isRegularFile(file));
        assertFalse(Files.exists(aside));

        console.stop();
        // Plain text in place of the database counts as corrupt, so it is set aside and the
        // plug-in still enables.
        Files.writeString(file, "non e' un database");
        start();
        assertTrue(core.plugin().isEnabled());
        assertTrue(Files.isRegularFile(aside));
    }
}
