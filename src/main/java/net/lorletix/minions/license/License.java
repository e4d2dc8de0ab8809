package net.lorletix.minions.license;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Una licenza accettata dal server delle licenze.
 *
 * @param holder    a chi e' intestata
 * @param tier      il livello che concede
 * @param expiresAt quando scade, in millisecondi, oppure {@code <= 0} se non scade
 */
public record License(String holder, LicenseService.Tier tier, long expiresAt) {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy")
            .withZone(ZoneId.systemDefault());

    /** @return {@code true} se a {@code now} la licenza e' scaduta */
    public boolean expired(long now) {
        return expiresAt > 0 && now >= expiresAt;
    }

    /** @return intestatario, livello e scadenza in una riga */
    public String describe() {
        return holder + ", " + tier.name() + ", "
                + (expiresAt <= 0 ? "senza scadenza" : "scade il " + DATE.format(Instant.ofEpochMilli(expiresAt)));
    }
}
