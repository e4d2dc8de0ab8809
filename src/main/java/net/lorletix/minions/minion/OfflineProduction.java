package net.lorletix.minions.minion;

/**
 * Calcolo puro del catch-up offline.
 *
 * <p>Stabilisce quanti cicli interi di produzione recuperare dal tempo trascorso.
 * Non tocca Bukkit, quindi è verificabile senza server: per questo vive qui e non
 * dentro {@link MinionService}.</p>
 *
 * <p>I cicli sono interi: il tempo che non basta a un ciclo completo resta per il
 * turno seguente.</p>
 *
 * <p>Il carburante ha un proprio intervallo per ciclo: si usa prima il tempo
 * coperto dal carburante, poi il resto a velocità normale.</p>
 */
public final class OfflineProduction {

    private OfflineProduction() {
    }

    /**
     * L'esito di un catch-up completo.
     *
     * @param cycles     cicli da consegnare: quelli serviti dal carburante più quelli
     *                   lavorati, entro il tetto per turno
     * @param consumed   tempo assorbito dal carburante e dai cicli normali,
     *                   escluso ciò che è andato perduto
     * @param fuelUsed   parte di {@code consumed} passata dal carburante, da bruciare
     * @param discarded  tempo oltre il limite, bruciato senza produrre nulla
     */
    public record Result(int cycles, long consumed, long fuelUsed, long discarded) {

        public static final Result NOTHING = new Result(0, 0L, 0L, 0L);

        public boolean any() {
            return cycles > 0;
        }
    }

    /**
     * Cicli interi contenuti nel tempo indicato.
     *
     * @param elapsedMillis tempo trascorso dall'ultimo turno
     * @param intervalMillis durata di un ciclo, al livello effettivo
     * @return numero di cicli interi da recuperare, mai negativo
     */
    public static int cycles(long elapsedMillis, long intervalMillis) {
        // Non-positive input gives 0 cycles, never a negative count and never a division by zero.
        if (elapsedMillis <= 0 || intervalMillis <= 0) {
            return 0;
        }
        // For example, 25000 / 10000 gives 2. The leftover 5000 is not counted.
        long whole = elapsedMillis / intervalMillis;
        // Rimane entro un intero.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, whole));
    }

    /**
     * Maturazione completa del minion.
     *
     * @param elapsedMillis   tempo trascorso dall'ultimo turno
     * @param intervalMillis  durata di un ciclo senza carburante, al livello effettivo
     * @param fuelInterval    durata di un ciclo col carburante, già al livello effettivo
     * @param fuelMillis      carburante residuo
     * @param maxOfflineMillis tetto di recupero; zero o meno significa nessun tetto
     * @param maxCycles       tetto sui cicli di un singolo turno
     */
    public static Result compute(long elapsedMillis, long intervalMillis, long fuelInterval,
                                 long fuelMillis, long maxOfflineMillis, int maxCycles) {
        if (elapsedMillis <= 0 || intervalMillis <= 0 || maxCycles <= 0) {
            return Result.NOTHING;
        }

        // Il tempo oltre il tetto di recupero viene scartato.
        long available = maxOfflineMillis > 0 ? Math.min(elapsedMillis, maxOfflineMillis) : elapsedMillis;
        long discarded = Math.max(0L, elapsedMillis - available);

        // A non-positive fuel interval falls back to the normal interval.
        long fuelCycleMillis = fuelInterval > 0 ? fuelInterval : intervalMillis;
        // Fuel can cover at most the available time, and at most maxCycles cycles.
        long fromFuel = Math.max(0L, Math.min(fuelMillis, available));
        int fuelCycles = Math.min(maxCycles, cycles(fromFuel, fuelCycleMillis));
        long usedFuel = fuelCycles * fuelCycleMillis;

        // Fuel time that does not fill a whole fuel cycle goes back to the normal-speed pool. For
        // example, available 35000, fuel 25000 and fuel interval 10000 give 2 fuel cycles and
        // leave 15000.
        long remaining = available - usedFuel;
        int online = cycles(remaining, intervalMillis);
        long usedOnline = online * intervalMillis;

        int total = fuelCycles + online;
        // Normal cycles are trimmed to fit what the fuel cycles leave of maxCycles.
        if (total > maxCycles) {
            int excess = total - maxCycles;
            online = Math.max(0, online - excess);
            usedOnline = online * intervalMillis;
            total = fuelCycles + online;
        }

        // Il tempo oltre il possibile va tolto comunque: lasciarlo significherebbe
        // recuperare ogni volta lo stesso scarto.
        return new Result(total, usedFuel + usedOnline, usedFuel, discarded);
    }

    /** Tetto di recupero offline espresso in millisecondi. Zero significa nessun tetto. */
    public static long capMillis(int hours) {
        // Long arithmetic avoids int overflow. For example, 24 h gives 86400000 ms.
        return hours <= 0 ? 0L : hours * 3_600_000L;
    }
}
