package com.fenletec.qrbarscanner.qrcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fenletec.qrbarscanner.lib.Common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * E-mail QR content ("mailto:address", optionally with "?subject=...&body=..."), and sending a
 * barcode image by e-mail.
 */
public class Email {

    public static void startActivity(Context context, String strQRCodeContent, Bitmap bitmap) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Common.getImageUri(context, "share_barcode_image", bitmap));
        intent.putExtra(Intent.EXTRA_TEXT, strQRCodeContent);
        intent.setType("image/jpeg");
        // Offers only the apps that handle mailto:, that is e-mail apps.
        intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            context.startActivity(Intent.createChooser(intent, null));
        }
    }

    private static Map<String, String> parseContent(String strQRCodeContent) {
        Map<String, String> map = new LinkedHashMap<>();

        // Drops the 7-character "mailto:" prefix; header fields such as subject follow '?'.
        String[] arrayContent = strQRCodeContent.substring(7).split("\\?", 2);
        map.put("EMAIL", arrayContent[0]);
        if (arrayContent.length > 1) {
            for (String field : arrayContent[1].split("&")) {
                String[] keyValue = field.split("=", 2);
                map.put(keyValue[0].toUpperCase(), keyValue.length > 1 ? Uri.decode(keyValue[1]) : "");
            }
        }
        return map;
    }

    public static String toString(Context context, String strQRCodeContent) {
        return Common.toText(context, "name_email_", Email.parseContent(strQRCodeContent));
    }
}
