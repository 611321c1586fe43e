package com.fenletec.qrbarscanner.qrcode;

import android.content.Context;

import com.fenletec.qrbarscanner.lib.Common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Location QR content: "geo:lat,lon", optionally with an altitude and a "?q=query".
 */
public class Geo {

    private static Map<String, String> parseContent(String strQRCodeContent) {
        Map<String, String> map = new LinkedHashMap<>();

        // Drops the 4-character "geo:" prefix; the coordinates end at '?'.
        String content = strQRCodeContent.substring(4);
        int queryIndex = content.indexOf('?');
        String[] coordinates = (queryIndex > -1 ? content.substring(0, queryIndex) : content).split(",");
        map.put("LATITUDE", coordinates[0]);
        if (coordinates.length > 1) {
            map.put("LONGITUDE", coordinates[1]);
        }
        if (coordinates.length > 2) {
            map.put("ALTITUDE", coordinates[2]);
        }
        // The query is the rest of the text, as CreatorFragment appends it without encoding.
        if (queryIndex > -1 && content.startsWith("q=", queryIndex + 1)) {
            map.put("QUERY", content.substring(queryIndex + 3));
        }
        return map;
    }

    public static String toString(Context context, String strQRCodeContent) {
        return Common.toText(context, "name_geo_", Geo.parseContent(strQRCodeContent));
    }
}
