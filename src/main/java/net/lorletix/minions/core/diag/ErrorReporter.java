package net.lorletix.minions.core.diag;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs a failure that the caller survives, with what was being done and the
 * stack trace, so the work can go on.
 */
public final class ErrorReporter {

    private final Logger logger;

    public ErrorReporter(Logger logger) {
        this.logger = logger;
    }

    public void report(Exception exception, String context) {
        logger.log(Level.SEVERE, "Errore (" + context + "): " + exception, exception);
    }
}
