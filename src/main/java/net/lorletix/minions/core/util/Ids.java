package net.lorletix.minions.core.util;

import java.util.Locale;

/**
 * Validates and normalizes identifiers the core turns into a path, table
 * name, command argument or config key.
 */
public final class Ids {

    /** Maximum length of a normalized minion type id. */
    public static final int MAX_TYPE = 32;

    private Ids() {
    }

    /**
     * True when {@code raw} is safe to use as a standalone path segment:
     * non-empty and free of path separators, colons, null bytes and the
     * {@code .} / {@code ..} traversal forms.
     */
    public static boolean safeSegment(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        if (raw.indexOf('/') >= 0 || raw.indexOf('\\') >= 0 || raw.indexOf(':') >= 0 || raw.indexOf('\0') >= 0) {
            return false;
        }
        return !raw.equals(".") && !raw.equals("..");
    }

    /**
     * Normalizes an id into a stable, single-segment file name stem
     * ({@code [a-z0-9_-]+}, at most 48 chars) or {@code null} if nothing usable
     * remains.
     */
    public static String file(String raw) {
        if (raw == null) {
            return null;
        }
        String cleaned = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        if (cleaned.isBlank() || cleaned.chars().allMatch(c -> c == '_' || c == '-')) {
            return null;
        }
        return cleaned.length() > 48 ? cleaned.substring(0, 48) : cleaned;
    }

    /**
     * Returns a minion type id capped at {@link #MAX_TYPE}. A short id passes
     * through trimmed but otherwise verbatim; a long one keeps a prefix plus
     * a hex hash of the full id, so it stays distinct per type and identical
     * across restarts.
     */
    public static String type(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        if (value.length() <= MAX_TYPE) {
            return value;
        }
        String hash = Integer.toHexString(value.hashCode());
        int keep = MAX_TYPE - hash.length() - 1;
        return value.substring(0, keep) + '~' + hash;
    }

    /**
     * A sub-command argument echoed back into a player message: keep only
     * {@code [A-Za-z0-9_.-]}, cap to 32 chars.
     */
    public static String commandArgument(String raw) {
        if (raw == null) {
            return "";
        }
        String cleaned = raw.replaceAll("[^A-Za-z0-9_.\\-]", "");
        return cleaned.length() > 32 ? cleaned.substring(0, 32) : cleaned;
    }

    /**
     * Normalizes a player-typed table prefix to a safe identifier:
     * lower-case, only {@code [a-z0-9_]}, a leading digit gets a {@code t}
     * in front, capped at 16. Falls back to {@code smn_} when the input is unusable.
     */
    public static String tablePrefix(String raw) {
        if (raw == null || raw.isBlank()) {
            return "smn_";
        }
        String cleaned = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        if (cleaned.isBlank()) {
            return "smn_";
        }
        if (Character.isDigit(cleaned.charAt(0))) {
            cleaned = "t" + cleaned;
        }
        return cleaned.length() > 16 ? cleaned.substring(0, 16) : cleaned;
    }
}
