package com.fenletec.qrbarscanner.qrcode;

import android.content.Context;

import com.fenletec.qrbarscanner.lib.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Event QR content: "BEGIN:VEVENT", alone or inside "BEGIN:VCALENDAR", a field a line.
 */
public class Action {
    private static final List<String> KEYS = Arrays.asList("SUMMARY", "DTSTART", "DTEND", "LOCATION", "DESCRIPTION");
    /**
     * Date-time first: "yyyyMMdd" alone would also read the start of a date-time. A trailing "Z"
     * is left unread.
     */
    private static final String[] DATE_PATTERNS = {"yyyyMMdd'T'HHmmss", "yyyyMMdd"};

    /**
     * Reads a date as CreatorFragment writes it, in the local time zone. Text that is no such
     * date, as an empty field, gives the present time.
     */
    public static Date toDate(String strDate) {
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(strDate);
            } catch (ParseException ignored) {
            }
        }
        return new Date();
    }

    public static String toString(Context context, String strQRCodeContent) {
        return Common.toText(context, "name_calendar_", Contact.parseFields(strQRCodeContent.split("\r?\n"), KEYS));
    }
}
