/*
 * Builds NumberFormat objects for the China locale: one shows amounts as currency with the yuan
 * sign, the other shows plain numbers with at most two decimals.
 */
package com.velrero.vendingmachine.utils;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatUtils {

    /** 人民币金额，如 ¥12.50 */
    public static NumberFormat getInstance() {
        return NumberFormat.getCurrencyInstance(Locale.CHINA);
    }

    /** 最多两位小数的数字，如 12.5 */
    public static NumberFormat getNumberFormat() {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.CHINA);
        format.setMaximumFractionDigits(2);
        return format;
    }
}
