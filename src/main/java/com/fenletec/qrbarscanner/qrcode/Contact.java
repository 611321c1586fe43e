package com.fenletec.qrbarscanner.qrcode;

import android.content.Context;

import com.fenletec.qrbarscanner.lib.Common;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contact QR content: a vCard ("BEGIN:VCARD", a field a line) or a MECARD ("MECARD:", fields
 * between semicolons).
 */
public class Contact {
    private static final List<String> KEYS = Arrays.asList("N", "ORG", "TITLE", "TEL", "URL", "EMAIL", "ADR", "NOTE");

    /**
     * Reads "KEY:value" fields, keeping the given keys only. Parameters after the key, as in
     * "TEL;TYPE=CELL:123", are dropped; the value is everything after the first colon, and the
     * values of a repeated key are joined with ", ".
     */
    static Map<String, String> parseFields(String[] fields, List<String> keys) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String field : fields) {
            int colonIndex = field.indexOf(':');
            if (colonIndex < 0) {
                continue;
            }
            String key = field.substring(0, colonIndex).split(";")[0].toUpperCase();
            if (keys.contains(key)) {
                map.merge(key, field.substring(colonIndex + 1), (first, next) -> first + ", " + next);
            }
        }
        return map;
    }

    public static String toString(Context context, String strQRCodeContent) {
        String[] fields;
        if (strQRCodeContent.toUpperCase().startsWith("MECARD:")) {
            fields = strQRCodeContent.substring(7).split(";");
        } else {
            fields = strQRCodeContent.split("\r?\n");
        }
        return Common.toText(context, "name_contact_", parseFields(fields, KEYS));
    }
}
