// Stand-in for the team server's API: checks that values can be stored in the database.
package com.ibm.team.repository.service.internal.rdb;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Checks that numeric values can be stored in the repository database. */
public final class DbDataValidityUtil {

    /** Scale of the decimal columns: DECIMAL(31,8). */
    private static final int DECIMAL_SCALE = 8;

    /** Decimal values must be below 10^23 in magnitude: DECIMAL(31,8) has 23 integer digits. */
    private static final BigDecimal DECIMAL_LIMIT = BigDecimal.TEN.pow(31 - DECIMAL_SCALE);

    private DbDataValidityUtil() {
    }

    /** @throws IllegalArgumentException for NaN or an infinite value */
    public static void checkFloat(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            throw new IllegalArgumentException("Cannot store float value " + value);
        }
    }

    /** @throws IllegalArgumentException for NaN or an infinite value */
    public static void checkDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException("Cannot store double value " + value);
        }
    }

    /**
     * Null passes (it is stored as NULL); extra fraction digits are cut off by the database.
     *
     * @throws IllegalArgumentException for a value too large for DECIMAL(31,8)
     */
    public static void checkBigDecimal(BigDecimal value) {
        if (value != null && value.setScale(DECIMAL_SCALE, RoundingMode.DOWN).abs().compareTo(DECIMAL_LIMIT) >= 0) {
            throw new IllegalArgumentException("Cannot store decimal value " + value);
        }
    }
}
