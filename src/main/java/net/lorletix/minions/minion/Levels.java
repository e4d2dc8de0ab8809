package net.lorletix.minions.minion;

/**
 * The arithmetic of growth, kept pure: the caller passes the numbers, nothing here reads a
 * clock, a location or a config object.
 */
public final class Levels {

    /** The shortest interval an operation can take. */
    public static final long FLOOR_MILLIS = 1000L;

    private Levels() {}

    /**
     * How long one operation takes at {@code level}.
     *
     * <p>The speed bonus is geometric: each level multiplies the interval by
     * {@code 1 - speedPerLevel}, with the factor clamped to at most 0.9.
     */
    public static long intervalMillis(long baseMillis, int level, double speedPerLevel) {
        // Bases under one second are raised to one second before the bonus is applied.
        long base = Math.max(FLOOR_MILLIS, baseMillis);
        int steps = Math.max(0, level - 1);
        // Clamping at 0.9 keeps each level's multiplier at 0.1 or more. For example, a 10000 ms
        // base at level 3 with 0.1 per level gives 10000 × 0.81 = 8100 ms.
        double factor = clamp(speedPerLevel, 0.0, 0.9);
        double millis = base * Math.pow(1.0 - factor, steps);
        return Math.max(FLOOR_MILLIS, Math.round(millis));
    }

    /** Yield of one operation at {@code level}, growing linearly with the level. */
    public static int yieldAmount(int baseAmount, int level, double yieldPerLevel) {
        int base = Math.max(1, baseAmount);
        int steps = Math.max(0, level - 1);
        double factor = Math.max(0.0, yieldPerLevel);
        // For example, base 2 at level 5 with 0.25 per level gives 2 × (1 + 1.0) = 4.
        double amount = base * (1.0 + factor * steps);
        return Math.max(1, (int) Math.round(amount));
    }

    /**
     * What it takes to pass {@code level} — geometric in the level.
     */
    public static long xpForNext(int level, long baseXp, double growth) {
        long base = Math.max(1L, baseXp);
        int steps = Math.max(0, level - 1);
        // Growth below 1 is treated as 1, so the cost per level never shrinks. For example, base
        // 100 with growth 1.5 at level 3 costs 225.
        double factor = Math.max(1.0, growth);
        return Math.max(1L, Math.round(base * Math.pow(factor, steps)));
    }

    /**
     * The level reached with {@code totalXp} experience, never above {@code cap}.
     */
    public static int levelFor(long totalXp, long baseXp, double growth, int cap) {
        int level = 1;
        long remaining = Math.max(0L, totalXp);
        // A cap of 1 or less always returns level 1.
        while (level < Math.max(1, cap)) {
            long needed = xpForNext(level, baseXp, growth);
            if (remaining < needed) break;
            remaining -= needed;
            level++;
        }
        return level;
    }

    /** Experience accumulated towards the level above, given the whole total banked. */
    public static long xpInto(long totalXp, int level, long baseXp, double growth) {
        long remaining = Math.max(0L, totalXp);
        // This subtracts the same per-level costs that levelFor uses, so the two results stay
        // consistent.
        for (int step = 1; step < Math.max(1, level); step++) {
            remaining -= xpForNext(step, baseXp, growth);
        }
        return Math.max(0L, remaining);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
