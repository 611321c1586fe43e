/*
 * Shared helpers for the UI and storage. They show an OK alert with a type icon, a one-line text
 * input dialog, and a scrollable message dialog. They also build labelled text from parsed fields
 * and read the current locale. They keep one SharedPreferences instance, which setPreferences
 * fills and getPreferences returns. The remaining helpers format the current time as a digit
 * string and write a bitmap into the media store.
 */
package com.fenletec.qrbarscanner.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.fenletec.qrbarscanner.R;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class Common {
    /**
     * Null until setPreferences runs, so every getPreferences caller depends on that call having
     * happened.
     */
    private static SharedPreferences sharedPreferences;

    public enum AlertType {
        INFO, WARNING, ERROR
    }

    public interface OnInputListener {
        void onClick(DialogInterface dialog, int position, String input);
    }

    public static void alert(Context context, String title, String message, AlertType type, DialogInterface.OnClickListener action) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // A null type falls through to the info icon.
        if(type == AlertType.ERROR) {
            alertDialog.setIcon(R.drawable.ic_button_error);
        } else if(type == AlertType.WARNING) {
            alertDialog.setIcon(R.drawable.ic_button_warning);
        } else {
            alertDialog.setIcon(R.drawable.ic_button_info);
        }


        // The only button is OK. The dialog closes on click whether or not an action is given.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.button_ok), (dialog, which) -> {
            if(action != null) {
                action.onClick(dialog, which);
            }
        });

        alertDialog.show();
    }

    public static void input(Context context, String title, String defaultText, OnInputListener action) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        final EditText input = new EditText(context);
        input.setText(defaultText);
        alertDialog.setView(input);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> {
            if (action != null) {
                // The text is read when OK is pressed, so it includes the user's edits.
                action.onClick(dialog, which, input.getText().toString());
            }
        });
        alertDialog.show();
    }

    public static void show(Context context, String title, String message) {
        ScrollView scroller = new ScrollView(context);
        scroller.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The height and padding values are raw pixels, not density-independent units.
        scroller.setMinimumHeight(500);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        scroller.addView(layout);

        TextView messageText = new TextView(context);
        messageText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        messageText.setPadding(50, 50, 50, 50);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        messageText.setText(message);

        layout.addView(messageText);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(scroller);
        alertDialogBuilder.setPositiveButton("OK", null);

        alertDialogBuilder.show();
    }

    /**
     * One "label: value" line a field of a parsed QR content. The label is the string resource
     * named labelPrefix + key, or the bare key where there is none.
     */
    public static String toText(Context context, String labelPrefix, Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // getIdentifier returns 0 when no string resource has that name. With prefix "wifi_"
            // and key "S", a resource named wifi_S supplies the label; otherwise the line reads
            // "S: value". Lines follow the map's own iteration order.
            int labelId = context.getResources().getIdentifier(labelPrefix + entry.getKey(), "string", context.getPackageName());
            sb.append(labelId == 0 ? entry.getKey() : context.getString(labelId)).append(": ").append(entry.getValue()).append("\n");
        }
        return sb.toString();
    }

    public static Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 on, uses the first locale of the configured locale list.
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    public static void setPreferences(Context context, int resId) {
        // With readAgain false, defaults from the XML are written only if they were never applied,
        // so user choices are kept.
        PreferenceManager.setDefaultValues(context, resId, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPreferences() {
        return sharedPreferences;
    }

    public static String getDateString(int length) {
        // The length takes a prefix of the pattern: 8 gives year, month and day digits, and 14
        // runs through the seconds. A length above 14 throws StringIndexOutOfBoundsException.
        String format = "yyyyMMddHHmmss".substring(0, length);

        SimpleDateFormat simpleDate = new SimpleDateFormat(format);
        return simpleDate.format(new Date());
    }

    public static Uri getImageUri(Context context, String title, Bitmap bitmap) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, "From Barcode Creator");
        // ".jpg" is added unless the title already ends with it.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title.endsWith(".jpg") ? title : title + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // Creates the media entry first, then writes the JPEG into it through the returned content
        // URI.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            pfd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uri;
    }
}
