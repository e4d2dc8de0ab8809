/*
 * Tests the MySQL path of Database against a MariaDB server started once for the whole class in a
 * temporary folder. startMariaDb installs a data directory and picks a free loopback port. It
 * starts the server with grant tables skipped and an init file creating the shadowminions
 * database, then polls the log until it is ready; stopMariaDb ends the server. prepare writes
 * config.yml for that port before each plug-in start. The tests build their own Database objects
 * from that config: one saves, reloads and deletes a minion, the other opens against a closed port
 * with and without a local fallback.
 */
package net.lorletix.minions.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.lorletix.minions.PluginTest;
import net.lorletix.minions.core.config.ConfigFile;
import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;
import net.lorletix.minions.minion.Storage;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MySQL/MariaDB path of Database, on a throw-away MariaDB server of its own. */
class MariaDbTest extends PluginTest {

    private static Process server;
    private static int port;

    @BeforeAll
    static void startMariaDb(@TempDir Path tmp) throws Exception {
        // Each tool is looked for in two usual places.
        Path mariadbd = tool("/usr/sbin/mariadbd", "/usr/bin/mariadbd");
        Path install = tool("/usr/bin/mariadb-install-db", "/usr/sbin/mariadb-install-db");
        Path data = tmp.resolve("data");
        Path log = tmp.resolve("mariadb.log");
        // Install and server output both go to one log, which the assertions print as their
        // failure message.
        Process setup = new ProcessBuilder(install.toString(), "--no-defaults", "--user=root",
                "--datadir=" + data, "--auth-root-authentication-method=normal", "--skip-test-db")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // The install must finish within 120 s and exit with 0.
        assertTrue(setup.waitFor(120, TimeUnit.SECONDS) && setup.exitValue() == 0, Files.readString(log));
        // The port is kept for prepare, which runs later before each test.
        port = freePort();
        Files.writeString(tmp.resolve("init.sql"), "CREATE DATABASE shadowminions;\n");
        // Grant tables are skipped, so any client gets in without credentials, and the config
        // below gives no user or password.
        server = new ProcessBuilder(mariadbd.toString(), "--no-defaults", "--user=root", "--datadir=" + data,
                "--bind-address=127.0.0.1", "--port=" + port, "--socket=" + tmp.resolve("sock"),
                "--pid-file=" + tmp.resolve("pid"), "--init-file=" + tmp.resolve("init.sql"), "--skip-grant-tables")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Polls up to 300 times at 100 ms, about 30 s, failing at once if the process has died.
        for (int i = 0; i < 300 && !Files.readString(log).contains("ready for connections"); i++) {
            assertTrue(server.isAlive(), Files.readString(log));
            Thread.sleep(100);
        }
        assertTrue(Files.readString(log).contains("ready for connections"), Files.readString(log));
    }

    @AfterAll
    static void stopMariaDb() throws InterruptedException {
        // Still null when setup failed before the server was launched.
        if (server == null) return;
        server.destroy();
        // Allows 30 s for shutdown after destroy, then kills the process.
        if (!server.waitFor(30, TimeUnit.SECONDS)) server.destroyForcibly();
    }

    /** The tests need Debian's mariadb-server; they fail, not skip, without it. */
    private static Path tool(String... places) {
        for (String place : places) {
            if (Files.isExecutable(Path.of(place))) return Path.of(place);
        }
        throw new AssertionError("Manca " + places[0] + ": installa il pacchetto mariadb-server "
                + "(apt-get install mariadb-server), i test di MySQL/MariaDB ne hanno bisogno.");
    }

    private static int freePort() throws IOException {
        // Port 0 asks the system for any free port on loopback; the socket is closed at once,
        // leaving the number for the caller.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Writes config.yml with MySQL on the given port and reads it back. */
    private ConfigFile config(int mysqlPort, boolean fallback) throws Exception {
        File file = data().resolve("config.yml").toFile();
        Files.writeString(file.toPath(), "storage:\n  fallback-to-local: " + fallback + "\n"
                + "  mysql: {enabled: true, host: 127.0.0.1, port: " + mysqlPort + "}\n"
                + "  pool: {connection-timeout-ms: 1000}\n");
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file);
        // Problems reported while reading the file are ignored.
        return new ConfigFile("config.yml", yaml, problem -> { });
    }

    @Override
    protected void prepare() throws IOException {
        try {
            // Only the file on disk matters here, and the returned ConfigFile is dropped; port is
            // already set because @BeforeAll runs before every @BeforeEach.
            config(port, true);
        } catch (Exception e) {
            // prepare may throw only IOException, so other failures are wrapped.
            throw new IOException(e);
        }
    }

    @Test
    void savesLoadsAndDeletesMinionsOnMariaDb() {
        // The free plug-in keeps to its local file even with MySQL enabled.
        assertTrue(core.database().usingLocalFile());

        // Built directly from the same main config with true as the last argument, this Database
        // is on MySQL, unlike the plug-in's own.
        Database db = new Database(core.plugin(), core.configs().main(), true);
        assertFalse(db.usingLocalFile());
        UUID world = UUID.randomUUID();
        UUID owner = UUID.randomUUID();
        // Contents decoded from name=amount pairs joined by semicolons, with a capacity of 64.
        Storage cargo = Storage.decode("COBBLESTONE=12;COAL=3", 64);
        MinionData minion = new MinionData(UUID.randomUUID(), new BlockPos(world, 5, 64, -7), owner,
                "minatore", 2, 40, 0, cargo, new BlockPos(world, 6, 64, -7), false, false, 1000, 2000, 15);
        MinionRepository repository = new MinionRepository(db);
        // Saving twice, the second time after raising the level to 3, must update one row: loadAll
        // below finds a single row at level 3.
        assertTrue(repository.saveAll(List.of(minion)));
        minion.level(3);
        assertTrue(repository.saveAll(List.of(minion)));
        // Closed before reopening, so the next Database starts fresh on the same server and
        // schema.
        db.close();

        // A second start on the same server finds the schema and the row.
        Database again = new Database(core.plugin(), core.configs().main(), true);
        MinionRepository reopened = new MinionRepository(again);
        List<MinionData> loaded = reopened.loadAll();
        assertEquals(1, loaded.size());
        MinionData back = loaded.get(0);
        assertEquals(minion.id(), back.id());
        assertEquals(minion.position(), back.position());
        assertEquals(owner, back.owner());
        assertEquals(3, back.level());
        assertEquals(cargo.contents(), back.storage().contents());
        assertEquals(minion.chest(), back.chest());
        assertEquals(15, back.produced());
        // delete reports true, and the count drops to 0.
        assertTrue(reopened.delete(minion.id()));
        assertEquals(0, reopened.count());
        again.close();
    }

    @Test
    void aClosedPortFallsBackToTheLocalFileOrRefusesToStart() throws Exception {
        // A port freed just now has no listener, so the connection is refused.
        int closed = freePort();
        // With fallback on, the failed connection falls back to the local H2 file.
        Database local = new Database(core.plugin(), config(closed, true), true);
        assertTrue(local.usingLocalFile());
        assertTrue(local.description().startsWith("H2"));
        local.close();

        // With fallback off, the same failure makes the constructor throw IllegalStateException.
        ConfigFile strict = config(closed, false);
        assertThrows(IllegalStateException.class, () -> new Database(core.plugin(), strict, true));
    }
}
