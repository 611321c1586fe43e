package com.fenletec.qrbarscanner.qrcode;

import android.content.Context;

import com.fenletec.qrbarscanner.lib.Common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Phone QR content: "tel:number" or "voicemail:number".
 */
public class Phone {

    public static String toString(Context context, String strQRCodeContent) {
        Map<String, String> map = new LinkedHashMap<>();
        // The number is everything after the scheme's colon.
        map.put("TEL", strQRCodeContent.substring(strQRCodeContent.indexOf(':') + 1));
        return Common.toText(context, "name_phone_", map);
    }
}
