/*
 * Runs /smn subcommands as an op, an ordinary player and the console, and checks the replies, the
 * permission refusals, the player-only refusals and the menus opened. The last test checks that
 * tab completion lists only the subcommands the sender holds permission for.
 */
package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandTest extends PluginTest {

    /**
     * The missing permission node follows this prefix in parentheses, as the assertions append it.
     */
    private static final String NO_PERMISSION = "] Non hai il permesso per farlo ";
    private static final String PLAYERS_ONLY = "[Console] Questo comando si usa solo da giocatore.";

    /** The output holds every part, and no command failed on the way. */
    private void assertHas(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), out);
        // Any command that failed along the way fails the assertion, even when the expected parts
        // are present.
        assertFalse(out.contains("The command failed"), out);
    }

    @Test
    void helpAndUnknownSubcommand() {
        run("join Mario op", "join Luigi");
        String help = run("as Luigi /smn help");
        assertHas(help, "[Luigi] /minion jobs i mestieri");
        // Players without op never see the reload line in help.
        assertFalse(help.contains("/minion reload"), help);
        assertHas(run("as Mario /smn help"), "[Mario] /minion reload rilegge");
        assertHas(run("as Mario /smn boh"), "[Mario] Comando sconosciuto: boh. Scrivi /minion help.");
    }

    @Test
    void listJobsAndInfoAreForPlayers() {
        run("join Mario op", "join Luigi");
        assertHas(run("as Luigi /smn list", "screen Luigi"), "Screen \"I miei minion\"");
        assertHas(run("as Mario /smn list Luigi", "screen Mario"), "Screen \"Minion di un giocatore\"");
        assertHas(run("as Luigi /smn list Mario"), NO_PERMISSION + "(shadowminions.admin)");
        assertHas(run("/smn list"), PLAYERS_ONLY);
        assertHas(run("as Luigi /smn jobs", "screen Luigi"), "Screen \"I mestieri\"", "COBBLESTONE x1 \"Minatore\"");
        run("close Luigi", "perm Luigi shadowminions.gui false");
        assertHas(run("as Luigi /smn jobs"), NO_PERMISSION + "(shadowminions.gui)");

        assertHas(run("as Mario /smn info"), "[Mario] Guarda un minion da vicino");
        run("as Mario /smn give Mario minatore", "setblock 0 63 0 STONE", "use Mario 0 63 0 UP");
        // Mario is #1, Luigi #2, the minion's body #3.
        assertHas(run("look Mario entity 3", "as Mario /smn info", "screen Mario"),
                "[Mario] Minion Minatore", "[Mario] Posizione world 0, 64, 0 | raggio 2", "Screen \"Minatore\"");
        String other = run("look Luigi entity 3", "as Luigi /smn info", "screen Luigi");
        // Another player's minion still shows its level, but no menu opens for that player.
        assertHas(other, "[Luigi] Livello 1/3", "Luigi has no menu open");
        assertHas(run("/smn info"), PLAYERS_ONLY);
    }

    @Test
    void adminSubcommands() {
        run("join Mario op", "join Luigi");
        assertHas(run("as Mario /smn give Luigi minatore 2 3", "inv Luigi"),
                "[Mario] Dati 3 minion Minatore di livello 2 a Luigi.",
                "[Luigi] Hai ricevuto 3 minion Minatore di livello 2.", "COBBLESTONE x3 \"Minatore\" | Livello 2");
        assertHas(run("as Mario /smn give Nessuno minatore"), "[Mario] Nessun giocatore online di nome Nessuno.");
        assertHas(run("as Luigi /smn give Luigi minatore"), NO_PERMISSION + "(shadowminions.give)");

        assertHas(run("as Luigi /smn reload"), NO_PERMISSION + "(shadowminions.reload)");

        // The status lines themselves are in LicenseTest.
        assertHas(run("as Luigi /smn license"), NO_PERMISSION + "(shadowminions.admin.license)");
    }

    @Test
    void tabOffersOnlyWhatTheSenderMayUse() {
        run("join Mario op", "join Luigi");
        assertHas(run("tab Luigi /smn "), "Suggestions: help, list, jobs, info\n");
        assertHas(run("tab Mario /smn "), "Suggestions: help, list, jobs, info, give, stats, reload, license\n");
        run("perm Mario shadowminions.admin false");
        // Without the admin node only stats disappears, so give, reload and license depend on
        // their own permissions.
        assertHas(run("tab Mario /smn "), "Suggestions: help, list, jobs, info, give, reload, license\n");
        // Matching ignores case: "RE" still completes to reload.
        assertHas(run("tab Mario /smn RE"), "Suggestions: reload\n");
        assertHas(run("tab Mario /smn give lu"), "Suggestions: Luigi\n");
        // Both jobs whose ids start with the typed text are offered.
        assertHas(run("tab Mario /smn give Luigi minatore"), "Suggestions: minatore, minatore_ferro\n");
    }
}
