package net.lorletix.minions.core.text;

import java.math.BigDecimal;

/**
 * Number formatting for texts shown without an economy plugin.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /** The number without trailing zeros or exponent: 10.0 gives 10, 1234.5 gives 1234.5. */
    public static String plain(double value) {
        if (!Double.isFinite(value)) {
            return String.valueOf(value);
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
