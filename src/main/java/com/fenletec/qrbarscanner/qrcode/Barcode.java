package com.fenletec.qrbarscanner.qrcode;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.fenletec.qrbarscanner.lib.Common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One-dimensional barcodes. Product codes (EAN-13, EAN-8, UPC-A, UPC-E) get their TYPE, "ISBN"
 * for a book or "Product", and EXTRA_INFO, that text with its labels; other formats give an
 * empty map.
 */
public class Barcode {

    public static Map<String, String> parseContent(Context context, String strContent, BarcodeFormat format) {
        Map<String, String> map = new LinkedHashMap<>();
        if (format == BarcodeFormat.EAN_13 || format == BarcodeFormat.EAN_8
                || format == BarcodeFormat.UPC_A || format == BarcodeFormat.UPC_E) {
            // Books carry an EAN-13 with the ISBN prefix 978 or 979.
            boolean isBook = format == BarcodeFormat.EAN_13 && (strContent.startsWith("978") || strContent.startsWith("979"));
            map.put("TYPE", isBook ? "ISBN" : "Product");
            map.put("EXTRA_INFO", Common.toText(context, "name_barcode_", map));
        }
        return map;
    }
}
