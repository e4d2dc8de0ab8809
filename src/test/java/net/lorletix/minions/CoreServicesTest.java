/*
 * Starts the plug-in on a config.yml with an out-of-range queue period, an unparseable
 * confirmation timeout and a 5 s save interval, and keeps what the load logged. It checks that
 * both bad values fall back and are reported at start and again on reload. It checks that messages
 * fill placeholders without parsing them. It also checks that the queue serves while the plug-in
 * runs, starts again after a stop, and is emptied by the shutdown that saves dirty minions.
 */
package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;

import net.lorletix.minions.core.text.MessageService;
import net.lorletix.minions.minion.MinionData;

import org.junit.jupiter.api.Test;

import standin.Console;

class CoreServicesTest extends PluginTest {

    /**
     * Text logged while the plug-in loaded, checked next to the reply of a later reload.
     */
    private String startLog;

    /** The shipped config.yml with an out-of-range number, a bad duration and the shortest save. */
    @Override
    protected void prepare() throws IOException {
        // 0 is outside the 1..100 range and 'presto' is not a duration, so each must fall back and
        // count as one problem.
        writeShipped("config.yml", text -> text
                .replace("every-ticks: 10", "every-ticks: 0")
                .replace("confirmation-timeout: 30s", "confirmation-timeout: presto")
                .replace("save-every: 60s", "save-every: 5s"));
    }

    /** As the base, keeping what the start logged. */
    @Override
    protected void start() {
        console = Console.start(dir);
        // Server output goes nowhere, so only what capture collects is kept.
        console.server().setOutput(new PrintStream(OutputStream.nullOutputStream()));
        // capture runs the load and returns what the server logged during it.
        startLog = console.server().capture(() ->
                core = ((ShadowMinionsPlugin) console.load(ShadowMinionsPlugin.class)).core());
    }

    @Test
    void badValuesFallBackAndAreReported() {
        // The rejected 0 ends up as 1, the bottom of the reported range, and the bad timeout ends
        // up as 30 s.
        assertEquals(1, core.settings().queuePeriodTicks());
        assertEquals(Duration.ofSeconds(30), core.settings().confirmTimeout());
        // Both reports must appear at start and in the reply to an op's reload, so a reload checks
        // the file again.
        for (String log : new String[] {startLog, run("join Mario op", "as Mario /smn reload")}) {
            assertTrue(log.contains("config.yml: queue.every-ticks = 0, atteso un numero intero tra 1 e 100"), log);
            assertTrue(log.contains("config.yml: general.confirmation-timeout = 'presto'"), log);
        }
        // Exactly the two bad keys are counted; the 5 s save-every is valid.
        assertTrue(run("as Mario /smn reload").contains("[Mario] Configurazione ricaricata. Problemi trovati: 2"));
    }

    @Test
    void messagesFillPlaceholdersAsPlainText() {
        MessageService messages = core.messages();
        // The value <b>x comes back literally, so a placeholder value is not read as markup.
        assertEquals("Comando sconosciuto: <b>x. Scrivi /minion help.",
                messages.plain(messages.render(null, "command.unknown-subcommand", "sub", "<b>x")));
        // An unknown key comes back as its own text.
        assertEquals("nessuna.chiave", messages.plainOf("nessuna.chiave"));
        // 3 900 000 ms is 65 minutes, shown as 1h 5m.
        assertEquals("1h 5m", messages.duration(null, 3_900_000L));
    }

    @Test
    void saveTimerAndQueueRunAndStopWithThePlugin() {
        run("join Mario op", "as Mario /smn give Mario minatore", "setblock 0 63 0 STONE", "use Mario 0 63 0 UP");
        MinionData minion = core.minions().all().iterator().next();
        assertEquals(1, core.minions().pendingCount());

        long served = core.queue().servedTotal();
        // Rescheduling with time 0 makes the minion due at once, so within three ticks the served
        // count must grow.
        onMain(() -> { core.queue().reschedule(minion, 0L); return null; });
        console.server().awaitTicks(3);
        assertTrue(core.queue().servedTotal() > served);
        // Six seconds cover one run of the 5 s save timer, which writes the pending change.
        run("wait 6");
        assertEquals(0, core.minions().pendingCount());

        // Stopped and started again, the queue serves once more.
        onMain(() -> { core.queue().stop(); core.queue().start(); core.queue().reschedule(minion, 0L); return null; });
        // Read after the restart, so only serves by the new run count.
        served = core.queue().servedTotal();
        console.server().awaitTicks(3);
        assertTrue(core.queue().servedTotal() > served);

        // A minion left dirty must be written by the shutdown save, which the stop log reports.
        onMain(() -> { core.minions().markDirty(minion); return null; });
        String stop = console.server().capture(console::stop);
        // The console has been stopped, so the field no longer refers to a running server.
        console = null;
        assertEquals(0, core.queue().bucketCount());
        assertTrue(stop.contains("Salvati 1 minion in chiusura."), stop);
    }
}
