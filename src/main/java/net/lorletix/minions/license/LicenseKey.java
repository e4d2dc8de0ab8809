package net.lorletix.minions.license;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Il formato di una chiave di licenza: {@code SMN-XXXXX-XXXXX-XXXXX-XXXXX},
 * quattro gruppi di cinque lettere maiuscole o cifre.
 *
 * <p>Il formato decide soltanto se una chiave e' malformata, e quindi
 * rifiutata senza chiedere al server: solo il server accetta una chiave.
 */
public final class LicenseKey {

    private static final Pattern FORMAT = Pattern.compile("SMN(-[A-Z0-9]{5}){4}");

    /** Esito di una verifica. */
    public enum Status { OK, MALFORMED, REFUSED, EXPIRED, UNREACHABLE }

    /**
     * @param status  l'esito
     * @param license la licenza accettata, solo con {@link Status#OK}
     */
    public record Result(Status status, License license) {
        public boolean ok() {
            return status == Status.OK && license != null;
        }
    }

    private LicenseKey() {
    }

    /** Toglie gli spazi e porta a maiuscolo; null resta null. */
    public static String normalize(String raw) {
        return raw == null ? null : raw.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    /** @return {@code true} se la chiave, gia' normalizzata, ha il formato giusto */
    public static boolean wellFormed(String key) {
        return key != null && FORMAT.matcher(key).matches();
    }

    /** Il prefisso e il primo gruppo restano, il resto diventa asterischi tranne gli ultimi due. */
    public static String mask(String key) {
        if (key == null || key.length() < 12) return "****";
        String middle = key.substring(9, key.length() - 2).replaceAll("[A-Z0-9]", "*");
        return key.substring(0, 9) + middle + key.substring(key.length() - 2);
    }
}
