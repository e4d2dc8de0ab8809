package net.lorletix.minions.license;

/**
 * Che cosa concede il livello di licenza corrente.
 *
 * @param maxMinionsPerPlayer quanti minion possiede un solo player,
 *                            oppure {@code < 0} per illimitati
 * @param maxLevel            il livello piu' alto raggiungibile,
 *                            oppure {@code < 0} per illimitato
 * @param offlineHoursCap     il tetto delle ore di lavoro da offline,
 *                            oppure {@code < 0} per illimitato
 * @param permissionLimits    se i limiti personalizzati per permesso
 *                            sono validi
 * @param fuel                se i minion consumano combustibile
 * @param autoSell            se c'e' la vendita automatica
 * @param mysql               se e' possibile il database condiviso
 * @param customAppearance    se l'aspetto del minion e' personalizzabile
 * @param branding            se restano i riferimenti al marchio
 */
public record Limits(
        int maxMinionsPerPlayer,
        int maxLevel,
        int offlineHoursCap,
        boolean permissionLimits,
        boolean fuel,
        boolean autoSell,
        boolean mysql,
        boolean customAppearance,
        boolean branding) {

    /** Piano gratuito: tre minion, livello basso. */
    public static final Limits FREE = new Limits(
            3,     // 3 minion per player
            3,     // livello massimo 3
            2,     // 2 ore offline massime
            false, // niente limiti per permesso
            false, // niente combustibile
            false, // niente vendita automatica
            false, // niente database condiviso
            false, // niente aspetto personalizzato
            true   // badge e riferimenti restano
    );

    /** Piena autorizzazione: tutto, senza limiti, senza firma. */
    public static final Limits FULL = new Limits(
            -1,    // nessun tetto sui minions
            -1,    // nessun tetto di livello
            -1,    // nessun tetto di ore
            true,  // permessi personalizzati validi
            true,  // combustibile
            true,  // vendita automatica
            true,  // database condiviso
            true,  // aspetto personalizzato
            false  // nessuna firma
    );

    /** @return {@code true} se non ci sono limiti di alcun tipo */
    public boolean unlimited() {
        // Only the three numeric caps count here. The feature flags play no part, so a plan with
        // every flag false still reports unlimited if its three caps are negative.
        return maxMinionsPerPlayer < 0 && maxLevel < 0 && offlineHoursCap < 0;
    }

    /**
     * Se un player puo' avere un altro minion, avendone gia' {@code owned}.
     *
     * @param owned quanti ne possiede adesso
     * @return {@code true} se puo' averne ancora
     */
    public boolean allowsAnotherMinion(int owned) {
        // A negative cap means there is no ceiling. With a cap of 3, owned 2 passes and owned 3
        // fails, so the cap is the largest count a player may reach.
        return maxMinionsPerPlayer < 0 || owned < maxMinionsPerPlayer;
    }

    /**
     * Quanti minion puo' tenere chi ne ha {@code granted} dal permesso.
     *
     * <p>Il piano puo' stringere il permesso, non allargarlo: chiunque
     * puo' avere solo fino al tetto deciso dalla licenza.
     *
     * @param granted il valore del permesso, oppure {@code < 0}
     * @return il limite effettivo
     */
    public int effectiveMinionLimit(int granted) {
        // With no plan cap, the granted value passes through unchanged, even when it is itself
        // negative and so means unlimited.
        if (maxMinionsPerPlayer < 0) return granted;
        if (granted < 0) return maxMinionsPerPlayer;
        // When both are bounded the smaller wins: a cap of 3 with granted 10 gives 3, and granted
        // 2 gives 2.
        return Math.min(maxMinionsPerPlayer, granted);
    }

    /**
     * A quale livello puo' arrivare un minion, partendo dal valore di
     * {@code configured}.
     *
     * @param configured quanti livelli ha il mestiere
     * @return il livello finale raggiungibile, almeno 1
     */
    public int effectiveLevelCap(int configured) {
        // A configured value of zero or below still counts as one level.
        int wanted = Math.max(1, configured);
        // The outer max keeps the result at least 1 even if the plan cap is 0. A cap of 3 with
        // configured 10 gives 3, and a cap of 0 gives 1.
        return maxLevel < 0 ? wanted : Math.max(1, Math.min(maxLevel, wanted));
    }

    /**
     * Quanto puo' lavorare da offline un minion.
     *
     * @param configured il valore configurato, in ore
     * @return il tetto effettivo, in ore
     */
    public int effectiveOfflineHours(int configured) {
        // Negative hours become 0, so the result is never negative. With the free cap of 2,
        // configured 24 gives 2, and configured 0 (no cap, see OfflineProduction) gives 2 too.
        int wanted = Math.max(0, configured);
        if (offlineHoursCap < 0) return wanted;
        return wanted == 0 ? offlineHoursCap : Math.min(offlineHoursCap, wanted);
    }

    /**
     * Se si puo' salire allo stadio {@code level}.
     *
     * @param level il livello da controllare
     * @return {@code true} se e' raggiungibile
     */
    public boolean allowsLevel(int level) {
        // The check is inclusive: with maxLevel 3, level 3 is allowed and level 4 is not.
        return maxLevel < 0 || level <= maxLevel;
    }

    /**
     * Una descrizione leggibile di un limite numerico.
     *
     * @param value un limite, oppure {@code < 0}
     * @return un numero, oppure "illimitati"
     */
    public static String describe(int value) {
        // Any negative value prints as the word for unlimited, while zero prints as "0".
        return value < 0 ? "illimitati" : String.valueOf(value);
    }
}
