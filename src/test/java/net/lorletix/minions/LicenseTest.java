/*
 * Runs a licence server as a separate process on a free loopback port and points config.yml at it.
 * Through console commands it checks that the plug-in stays on the free tier. Without a key the
 * free limits hold. A malformed key is refused before any request. A well-formed key and a claim
 * are refused by the server, and once the server is gone activation reports it unreachable. The
 * server's log file also records which requests reached it.
 */
package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

import net.lorletix.minions.license.LicenseService;
import net.lorletix.minions.license.Limits;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The licence through the enabled plug-in, against the stand-in licence server that always refuses. */
class LicenseTest extends PluginTest {

    private static final String KEY = "SMN-ABCDE-12345-FGHIJ-67890";

    private Process licenceServer;

    @Override
    protected void prepare() throws IOException {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the child process
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Uses the same java command as the test JVM, or java from the PATH; it is given the .java
        // source file to run.
        String java = ProcessHandle.current().info().command().orElse("java");
        // Errors are merged into output, and both go to the log file.
        licenceServer = new ProcessBuilder(java, "stubs/license-server/LicenseServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(log().toFile()).start();
        // The stand-in prints one line once it listens.
        for (int i = 0; i < 300 && licenceServer.isAlive() && Files.readString(log()).isEmpty(); i++) {
            LockSupport.parkNanos(100_000_000L);
        }
        // The first line must name the chosen port; otherwise the log becomes the failure message.
        assertTrue(Files.readString(log()).contains(":" + port), Files.readString(log()));
        // Swaps the default server address in config.yml for the local one.
        writeShipped("config.yml", text -> text.replace(LicenseService.DEFAULT_SERVER, "http://127.0.0.1:" + port));
    }

    private Path log() {
        return dir.resolve("licence-server.log");
    }

    @AfterEach
    void stopLicenceServer() throws InterruptedException {
        // Runs after every test; when the server has already exited, destroy has no effect and
        // waitFor returns at once.
        licenceServer.destroy();
        licenceServer.waitFor();
    }

    private void assertStillFree() {
        assertEquals(LicenseService.Tier.FREE, core.license().tier());
        assertEquals(Limits.FREE, core.license().limits());
        // A failed activation writes no license.key.
        assertFalse(Files.exists(data().resolve("license.key")));
    }

    @Test
    void withoutAKeyTheFreeLimitsHoldAndTheStatusSaysSo() {
        assertStillFree();
        // The fourth placement refused by the free limit is in PlacementTest.
        run("join Luigi", "setblock 0 63 0 STONE", "/smn give Luigi minatore 10", "use Luigi 0 63 0 UP");
        var minion = core.minions().all().iterator().next();
        // The free cap brings that level 10 down to 3.
        assertEquals(3, core.minionService().effectiveLevel(minion, core.jobs().definition("minatore")));
        // offline-production.max-hours: 0 means no cap of its own, and the licence's 2 hours still hold.
        assertEquals(2, core.license().limits().effectiveOfflineHours(0));

        String status = run("/smn license");
        assertTrue(status.contains("Versione: FREE"), status);
        assertTrue(status.contains("Stato: NONE - nessuna chiave, versione gratuita"), status);
        assertTrue(status.contains("Impronta del server: " + core.license().fingerprint()), status);
        assertTrue(status.contains("Limiti: 3 minion a testa, livello 3, 2h da assente"), status);
    }

    @Test
    void activationAndClaimAreRefusedAndNothingIsStored() throws Exception {
        // SMN-123 fails the format check locally and, as the log check below shows, never reaches
        // the server.
        assertTrue(run("/smn license activate SMN-123").contains("Licenza non attivata: MALFORMED"));
        assertStillFree();
        assertTrue(run("/smn license activate " + KEY).contains("Licenza non attivata: REFUSED"));
        assertStillFree();
        assertTrue(run("/smn license claim ORDER-42").contains("Riscatto non riuscito: REFUSED"));
        assertStillFree();

        // With the server stopped its log can be read in full, and the last activation has nothing
        // to connect to.
        licenceServer.destroy();
        licenceServer.waitFor();
        String asked = Files.readString(log());
        // The key goes out as /check key=... and the claim as /claim token=....
        assertTrue(asked.contains("/check key=" + KEY) && asked.contains("/claim token=ORDER-42"), asked);
        assertFalse(asked.contains("SMN-123"), asked);
        assertTrue(run("/smn license activate " + KEY).contains("Licenza non attivata: UNREACHABLE"));
        assertStillFree();
    }
}
