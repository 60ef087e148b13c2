package com.pelveno.core.objects;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A PDF number, written with at most four decimals.
 *
 */
public final class NumberObject extends BaseObject
{
    private final double value;

    public NumberObject(double value)
    {
        this.value = value;
    }

    /**
     * The number in PDF syntax: 8 stays "8", 595.27563 becomes "595.2756".
     */
    public static String format(double value)
    {
        // Rounding is half up at four decimals: 0.00005 gives "0.0001". toPlainString keeps 1000
        // as "1000" instead of "1E+3". NaN and infinities throw.
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros()
                .toPlainString();
    }

    @Override
    public void writeTo(OutputStream output) throws IOException
    {
        write(output, format(value));
    }
}
