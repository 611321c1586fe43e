/*
 * One scan record, which is Serializable so it can be passed along whole. It is built from a ZXing
 * Result, from stored column values, or as an empty placeholder. getContentType sorts a QR text by
 * its leading scheme. getExtraInfo hands the text to the matching parser in the qrcode package for
 * a readable summary. Only the storage constructor sets id and occurDtime; the other two leave
 * them at their defaults.
 */
package com.fenletec.qrbarscanner.lib;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.fenletec.qrbarscanner.qrcode.Action;
import com.fenletec.qrbarscanner.qrcode.Barcode;
import com.fenletec.qrbarscanner.qrcode.Contact;
import com.fenletec.qrbarscanner.qrcode.Email;
import com.fenletec.qrbarscanner.qrcode.Geo;
import com.fenletec.qrbarscanner.qrcode.Phone;
import com.fenletec.qrbarscanner.qrcode.Sms;
import com.fenletec.qrbarscanner.qrcode.Wifi;

import java.io.Serializable;
import java.util.Map;

public class BarcodeModel implements Serializable {
    public int id;

    public String occurDtime;

    public final String dataType;
    public final String basketId;

    public final BarcodeFormat barcodeFormat;
    public final String barcodeText;
    /**
     * May be null when the decoder gives no raw bytes.
     */
    public final byte[] rawData;
    public final long timestamp;
    public final String errorCorrectionLevel;
    public final String metadata;

    /**
     * Placeholder with a null format and empty text. getContentType returns Barcode for it,
     * because null matches neither QR_CODE nor DATA_MATRIX.
     */
    public BarcodeModel() {
        this.dataType = "";
        this.basketId = "";
        this.barcodeFormat = null;
        this.barcodeText = "";
        this.rawData = null;
        this.timestamp = 0;
        this.errorCorrectionLevel = null;
        this.metadata = "";
    }

    public BarcodeModel(Result result, String dataType, String basketId) {
        this.dataType = dataType;
        this.basketId = basketId;

        this.barcodeFormat = result.getBarcodeFormat();
        this.barcodeText = result.getText();
        this.rawData = result.getRawBytes();
        this.timestamp = result.getTimestamp();

        if(result.getResultMetadata() == null) {
            this.errorCorrectionLevel = null;
            this.metadata = "";
        } else {
            // Kept separately as a string, such as the QR level the reader reported.
            if(result.getResultMetadata().containsKey(ResultMetadataType.ERROR_CORRECTION_LEVEL) == true) {
                this.errorCorrectionLevel = result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL).toString();
            } else {
                this.errorCorrectionLevel = null;
            }

            StringBuilder sb = new StringBuilder();
            // Only the listed metadata keys are kept, each written as "KEY: value" on its own
            // line. Any other key is dropped, and with no kept keys metadata is the empty string.
            for(Map.Entry<ResultMetadataType, Object> entry : result.getResultMetadata().entrySet()) {
                if(
                        entry.getKey() == ResultMetadataType.ERROR_CORRECTION_LEVEL
                                || entry.getKey() == ResultMetadataType.POSSIBLE_COUNTRY
                                || entry.getKey() == ResultMetadataType.ISSUE_NUMBER
                                || entry.getKey() == ResultMetadataType.UPC_EAN_EXTENSION
                                || entry.getKey() == ResultMetadataType.SUGGESTED_PRICE
                                || entry.getKey() == ResultMetadataType.ORIENTATION
                                || entry.getKey() == ResultMetadataType.OTHER
                ) {
                    sb.append(entry.getKey());
                    sb.append(": ");
                    sb.append(entry.getValue());
                    sb.append("\n");
                }
            }
            this.metadata = sb.toString();
        }
    }

    public BarcodeModel(
            int id, String occurDtime,
            String dataType, String basketId,
            String barcodeFormat, String barcodeText, byte[] rawData,
            long timestamp, String errorCorrectionLevel, String metadata
    ) {
        this.id = id;
        this.occurDtime = occurDtime;

        this.dataType = dataType;
        this.basketId = basketId;

        // The name must match a BarcodeFormat constant exactly. An unknown name throws
        // IllegalArgumentException, and null throws NullPointerException.
        this.barcodeFormat = BarcodeFormat.valueOf(barcodeFormat);
        this.barcodeText = barcodeText;
        this.rawData = rawData;
        this.timestamp = timestamp;
        this.errorCorrectionLevel = errorCorrectionLevel;
        this.metadata = metadata;
    }

    public enum ContentType {
        Url, Text, Geo, Contact, Email, Tel, SmsMms, Calendar, Wifi, Barcode
    }

    public ContentType getContentType() {
        if (barcodeText == null) {
            return ContentType.Text;
        }
        if (barcodeFormat == BarcodeFormat.QR_CODE) {
            String url = barcodeText.toLowerCase();
            // "urlto:" is treated as a URL alongside http and https.
            if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("urlto:")) {
                return ContentType.Url;
            } else if (url.startsWith("geo:")) {
                return ContentType.Geo;
            } else if (url.startsWith("mecard:") || url.startsWith("begin:vcard")) {
                return ContentType.Contact;
            } else if (url.startsWith("mailto:")) {
                return ContentType.Email;
            } else if (url.startsWith("tel:") || url.startsWith("voicemail:")) {
                return ContentType.Tel;
            } else if (url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
                return ContentType.SmsMms;
            } else if (url.startsWith("begin:vcalendar") || url.startsWith("begin:vevent")) {
                return ContentType.Calendar;
            } else if (url.startsWith("wifi:")) {
                return ContentType.Wifi;
            } else {
                // A QR text with no known scheme, including a bare domain such as "example.com",
                // is plain Text.
                return ContentType.Text;
            }
        } else if(barcodeFormat == BarcodeFormat.DATA_MATRIX) {
            return ContentType.Text;
        } else {
            return ContentType.Barcode;
        }
    }

    public String getExtraInfo(Context context) {
        String extraInfo = "";
        // Url and Text have no case and return the empty string.
        switch (getContentType()) {
            case Geo:
                extraInfo = Geo.toString(context, barcodeText);
                break;
            case Contact:
                extraInfo = Contact.toString(context, barcodeText);
                break;
            case Email:
                extraInfo = Email.toString(context, barcodeText);
                break;
            case Tel:
                extraInfo = Phone.toString(context, barcodeText);
                break;
            case SmsMms:
                extraInfo = Sms.toString(context, barcodeText);
                break;
            case Calendar:
                extraInfo = Action.toString(context, barcodeText);
                break;
            case Wifi:
                extraInfo = Wifi.toString(context, barcodeText);
                break;
            case Barcode:
                Map<?, ?> data = Barcode.parseContent(context, barcodeText, barcodeFormat);

                // Yields null if the parsed map has no EXTRA_INFO entry.
                extraInfo = (String) data.get("EXTRA_INFO");
                break;
        }
        return extraInfo;
    }
}
