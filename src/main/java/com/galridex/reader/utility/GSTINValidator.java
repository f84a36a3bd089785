package com.galridex.reader.utility;

import java.util.Locale;

/**
 * Checks an Indian GST number: state code, PAN, entity code, "Z" and the base-36 check character.
 */
public class GSTINValidator {

    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static boolean validGSTIN(String gstin) {
        if (gstin == null) {
            return false;
        }
        String value = gstin.trim().toUpperCase(Locale.ROOT);
        if (!value.matches("[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 14; i++) {
            int product = CHARS.indexOf(value.charAt(i)) * (i % 2 == 0 ? 1 : 2);
            sum += product / 36 + product % 36;
        }
        return value.charAt(14) == CHARS.charAt((36 - sum % 36) % 36);
    }
}
