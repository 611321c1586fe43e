package com.fenletec.qrbarscanner.qrcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Telephony;

import com.fenletec.qrbarscanner.lib.Common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds intents for SMS QR content and shares a barcode image with the default SMS app.
 */
public class Sms {

    public static void startActivity(Context context, String strQRCodeContent) {

        Map<String, String> map = Sms.parseContent(strQRCodeContent);

        // ACTION_SENDTO with an smsto: URI addresses the number directly; the body travels in the
        // "sms_body" extra, so an empty MESSAGE gives an empty draft.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + map.get("TEL")));
        intent.putExtra("sms_body", map.get("MESSAGE"));

        // SMS Package가 있는 경우
        if(intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
        // SMS Package가 없는 경우
        else {
            // 사용자가 선택한 문자 App에서 활성화
            context.startActivity(Intent.createChooser(intent, null));
        }
    }

    public static void startActivity(Context context, String strQRCodeContent, Bitmap bitmap) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Common.getImageUri(context, "share_barcode_image", bitmap));
        intent.putExtra(Intent.EXTRA_TEXT, strQRCodeContent);
        intent.setType("image/jpeg");
        // Restricts the share to the default SMS app; if that app cannot take an image/jpeg send,
        // the chooser below offers every app that can.
        intent.setPackage(Telephony.Sms.getDefaultSmsPackage(context));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            // 사용자가 선택한 문자 App에서 활성화
            intent.setPackage(null);
            context.startActivity(Intent.createChooser(intent, null));
        }
    }

    public static Map<String, String> parseContent(String strQRCodeContent) {
        Map<String, String> map = new LinkedHashMap<>();

        // Drops the scheme up to its colon ("SMSTO:", "sms:", "mms:", ...); the message keeps its
        // case.
        strQRCodeContent = strQRCodeContent.substring(strQRCodeContent.indexOf(':') + 1);
        String[] arrayContent = strQRCodeContent.split(":");
        // The first colon separates number from message. "SMSTO:123:Hi:There" gives TEL "123" and
        // MESSAGE "Hi:There".
        map.put("TEL", arrayContent[0]);
        if(arrayContent.length > 1) {
            // <:> split 시, Message를 순수하게 사용하기 위해서
            String strMessage = arrayContent[1];
            // Re-joins the remaining pieces so colons inside the message are kept.
            for(int i = 2;i < arrayContent.length;i++) {
                strMessage += (":" + arrayContent[i]);
            }
            map.put("MESSAGE", strMessage);
        } else {
            map.put("MESSAGE", "");
        }

        return map;
    }

    public static String toString(Context context, String strQRCodeContent) {

        Map<String, String> map = Sms.parseContent(strQRCodeContent);

        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String, String> entry : map.entrySet()) {
            // Looks up "name_phone_TEL" or "name_phone_MESSAGE"; getIdentifier returns 0 when no
            // such string exists, and the raw key is used as the label.
            int toStringId = context.getResources().getIdentifier("name_phone_" + entry.getKey(), "string", context.getPackageName());
            if(toStringId == 0) {
                sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            } else {
                sb.append(context.getString(toStringId)).append(": ").append(entry.getValue()).append("\n");
            }
        }

        return sb.toString();
    }
}
