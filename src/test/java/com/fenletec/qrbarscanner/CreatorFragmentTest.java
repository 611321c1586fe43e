/*
 * Drives the creator screen through the real activity. open reaches it from the menu, select and
 * type fill the form, and create fires the create item of the action mode the fragment holds in
 * its actionMode field. createAndSave then checks through BarcodeListFragmentTest.saved that
 * exactly one row was added, marked "C" as created, and returns the newest row at index 0. The
 * tests cover one QR URL with its image and its save, email, SMS and share outputs, the exact text
 * each QR content type builds, how the format spinner shows and hides the form, and content that
 * is refused before anything is saved.
 */
package com.fenletec.qrbarscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.fenletec.qrbarscanner.lib.AdManager;
import com.fenletec.qrbarscanner.lib.BarcodeModel;
import com.fenletec.qrbarscanner.lib.Common;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * The creator: the spinners, the text each content type makes, creating, and its outputs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatorFragmentTest {
    /**
     * Positions in the format spinner, passed straight to setSelection; position 0 is the choice
     * that hides the form again, as formatSpinnerSwitchesTheForm checks.
     */
    private static final int QR_CODE = 1, EAN_13 = 5, CODE_128 = 9, ITF = 13;
    /**
     * Positions in the QR content-type spinner, which is only shown once the QR_CODE format is
     * chosen.
     */
    private static final int GEO = 2, CONTACT = 3, SMS = 6, CALENDAR = 7, WIFI = 8;

    /**
     * Both fields are set by open, and every helper below reads them, so each test must call open
     * first.
     */
    private MainActivity activity;
    private CreatorFragment creator;

    private void open() {
        activity = Screens.startMain();
        activity.findViewById(R.id.button_creator).performClick();
        Screens.idle();
        // Screens.current is cast straight to CreatorFragment, so if the click led anywhere else
        // the test stops here with a ClassCastException.
        creator = (CreatorFragment) Screens.current(activity);
    }

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // The idle step lets the selection be handled before the next step reads or fills the
        // form.
        Screens.idle();
    }

    /**
     * No idle step is needed here, because the text is only read when create runs.
     */
    private void type(int textId, String text) {
        ((TextView) activity.findViewById(textId)).setText(text);
    }

    private void create() {
        // The create item sits on the fragment's contextual action bar rather than on a view, so
        // the mode is read from the private field; if that field is null, getMenu throws a
        // NullPointerException.
        ActionMode mode = ReflectionHelpers.getField(creator, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.action_create, 0);
        Screens.idle();
    }

    /**
     * Creates the barcode and returns the row it saved.
     */
    private BarcodeModel createAndSave() {
        // The count is taken before creating, so the size check below proves that exactly one row
        // was added, not several.
        int before = BarcodeListFragmentTest.saved().size();
        create();
        List<BarcodeModel> saved = BarcodeListFragmentTest.saved();
        assertEquals(before + 1, saved.size());
        // "C" marks a created barcode; scanned rows carry "S" instead, as the scanner tests show.
        assertEquals("C", saved.get(0).dataType);
        return saved.get(0);
    }

    @Test
    public void createsAQrUrlAndSavesSendsAndSharesIt() {
        open();
        select(R.id.barcode_format, QR_CODE);
        // The website field starts with the scheme prefilled; setText replaces it with the full
        // URL rather than appending to it.
        assertEquals("http://", ((TextView) activity.findViewById(R.id.text_website)).getText().toString());
        type(R.id.text_website, "https://example.org");
        // The error correction level is taken from preferences when create runs, so setting it
        // after typing still applies, and the saved row echoes "H".
        Common.getPreferences().edit().putString("error_correction_levels", "H").commit();
        BarcodeModel saved = createAndSave();
        assertEquals("H", saved.errorCorrectionLevel);
        assertEquals("https://example.org", saved.barcodeText);
        assertEquals(BarcodeFormat.QR_CODE, saved.barcodeFormat);
        // A URL goes to the "Url" basket, while the CODE_128 value in the next test goes to
        // "Barcode".
        assertEquals("Url", saved.basketId);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_barcode_image).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.image_barcode)).getDrawable());
        assertEquals("https://example.org", ((TextView) activity.findViewById(R.id.tvBarcodeText)).getText().toString());
        assertEquals("QR_CODE", ((TextView) activity.findViewById(R.id.tvBarcodeFormat)).getText().toString());

        // Saving first asks for confirmation. The positive button writes a JPEG into the public
        // Downloads folder, named BARCODE_, then the basket id, then twelve digits and .jpg, and
        // the toast begins with that file name.
        activity.findViewById(R.id.button_save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        File[] images = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // A count of exactly one holds only if nothing else is written to Downloads during the
        // test.
        assertEquals(1, images.length);
        assertTrue(images[0].getName().matches("BARCODE_Url_\\d{12}\\.jpg"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(images[0].getName()));

        // Each of the three buttons sends the same text with the image attached as a stream. When
        // a chooser wraps the real intent in EXTRA_INTENT, it is unwrapped first so the same
        // checks apply to all three.
        for (int button : new int[]{R.id.button_send_email, R.id.button_send_sms, R.id.button_share}) {
            activity.findViewById(button).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, intent.getAction());
            assertEquals("https://example.org", intent.getStringExtra(Intent.EXTRA_TEXT));
            assertNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void eachContentTypeMakesItsText() {
        open();
        select(R.id.barcode_format, QR_CODE);

        select(R.id.qrcode_type, WIFI);
        type(R.id.text_ssid, "home");
        type(R.id.text_password, "pw;1");
        // Position 1 of the network type spinner writes T:WEP, and the hidden check writes H:true.
        select(R.id.network_type, 1);
        activity.findViewById(R.id.check_hidden).performClick();
        // The semicolon in "pw;1" is written escaped as pw\;1, so a reader does not take it as the
        // end of the field.
        assertEquals("WIFI:S:home;T:WEP;P:pw\\;1;H:true;;", createAndSave().barcodeText);

        select(R.id.barcode_format, QR_CODE);
        select(R.id.qrcode_type, CALENDAR);
        type(R.id.text_title, "Meet");
        // Clicking the start date opens a date picker, and confirming it opens a time picker.
        // updateDate(2024, 0, 2) means January because picker months count from 0, and 14:05 is
        // added to give DTSTART:20240102T140500, with no Z.
        activity.findViewById(R.id.text_start_date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2024, 0, 2);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(14, 5);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The end field is plain text, so the typed value skips the pickers and is written out
        // unchanged.
        type(R.id.text_end_date, "20240103T090000Z");
        type(R.id.text_location, "Room 5");
        assertEquals("BEGIN:VEVENT\nSUMMARY:Meet\nDTSTART:20240102T140500\nDTEND:20240103T090000Z\nLOCATION:Room 5\nEND:VEVENT\n",
                createAndSave().barcodeText);

        select(R.id.barcode_format, QR_CODE);
        select(R.id.qrcode_type, CALENDAR);
        type(R.id.text_title, "Trip");
        // All-day keeps only the date part, for example 20240105 from 20240105T000000Z, and tags
        // each line VALUE=DATE. An empty end still writes an empty DTEND line, while an empty
        // location drops the LOCATION line.
        activity.findViewById(R.id.check_all_day).performClick();
        type(R.id.text_start_date, "20240105T000000Z");
        type(R.id.text_end_date, "");
        type(R.id.text_location, "");
        assertEquals("BEGIN:VEVENT\nSUMMARY:Trip\nDTSTART;VALUE=DATE:20240105\nDTEND;VALUE=DATE:\nEND:VEVENT\n",
                createAndSave().barcodeText);

        select(R.id.barcode_format, QR_CODE);
        select(R.id.qrcode_type, CONTACT);
        type(R.id.text_name, "Kim");
        // Title still holds "Trip" from the calendar and website may hold its prefill, so both are
        // cleared; empty fields leave their lines out, and the card has no TITLE or URL.
        type(R.id.text_title, "");
        type(R.id.text_website, "");
        type(R.id.text_phone, "010");
        type(R.id.text_memo, "note");
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:Kim\nTEL:010\nNOTE:note\nEND:VCARD\n", createAndSave().barcodeText);

        select(R.id.barcode_format, QR_CODE);
        select(R.id.qrcode_type, GEO);
        type(R.id.text_latitude, "45");
        // The range filter judges the text as the edit leaves it: a replaced selection is taken,
        // a digit put in front that leaves the range is refused.
        Editable latitude = ((TextView) activity.findViewById(R.id.text_latitude)).getEditableText();
        // Trace: replacing the first two characters of "45" gives "7.5". A leading "9" would make
        // "97.5", which is outside the latitude range, so it is refused. A leading "3" makes
        // "37.5", which is the value the saved text shows.
        latitude.replace(0, 2, "7.5");
        latitude.insert(0, "9");
        latitude.insert(0, "3");
        type(R.id.text_longitude, "127");
        type(R.id.text_query, "Seoul");
        assertEquals("geo:37.5,127?q=Seoul", createAndSave().barcodeText);

        select(R.id.barcode_format, QR_CODE);
        select(R.id.qrcode_type, SMS);
        type(R.id.text_phone, "010");
        // The colon inside the message is written unescaped after the second separator.
        type(R.id.text_message, "Hi: there");
        assertEquals("smsto:010:Hi: there", createAndSave().barcodeText);

        // For a linear format, the value field's text becomes the barcode text directly.
        select(R.id.barcode_format, CODE_128);
        type(R.id.text_value, "ABC-123");
        BarcodeModel code128 = createAndSave();
        assertEquals("ABC-123", code128.barcodeText);
        assertEquals(BarcodeFormat.CODE_128, code128.barcodeFormat);
        assertEquals("Barcode", code128.basketId);
    }

    @Test
    public void formatSpinnerSwitchesTheForm() {
        open();
        View content = activity.findViewById(R.id.layout_barcode_content);
        assertEquals(View.GONE, content.getVisibility());

        select(R.id.barcode_format, QR_CODE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qrcode_type).getVisibility());
        assertEquals(View.VISIBLE, content.getVisibility());
        // Once a format is chosen, the ad view kept under "Main" is hidden, and choosing position
        // 0 shows it again.
        assertEquals(View.GONE, AdManager.getAdView("Main").getVisibility());

        select(R.id.barcode_format, EAN_13);
        assertEquals(View.GONE, activity.findViewById(R.id.qrcode_type).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_website).getVisibility());
        TextInputLayout value = activity.findViewById(R.id.layout_value);
        assertEquals(View.VISIBLE, value.getVisibility());
        // The counter limit of 13 matches the EAN-13 digit count, so the value layout changes with
        // the chosen format.
        assertEquals(13, value.getCounterMaxLength());

        select(R.id.barcode_format, 0);
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.VISIBLE, AdManager.getAdView("Main").getVisibility());
    }

    @Test
    public void refusedContentShowsTheErrorAndSavesNothing() {
        open();
        // ITF writes "1234", but reads only longer codes back: no model, so no save button.
        select(R.id.barcode_format, ITF);
        type(R.id.text_value, "1234");
        create();
        AlertDialog unread = (AlertDialog) ShadowDialog.getLatestDialog();
        // The read-back failure shows message 02, and the image area stays hidden.
        assertTrue(Screens.showsText(unread.getWindow().getDecorView(), activity.getString(R.string.msg_creator_error_02)));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_barcode_image).getVisibility());
        unread.dismiss();

        // EAN-13 takes digits only, so the letters are refused with message 01. The list is still
        // empty, which also shows that the ITF attempt above saved no row.
        select(R.id.barcode_format, EAN_13);
        type(R.id.text_value, "12345abc");
        create();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(Screens.showsText(alert.getWindow().getDecorView(), activity.getString(R.string.msg_creator_error_01)));
        assertEquals(0, BarcodeListFragmentTest.saved().size());

        alert.dismiss();
        // A valid thirteen-digit EAN-13, whose last digit checks against the first twelve,
        // succeeds right after the refusal, so a refused attempt leaves the form usable.
        type(R.id.text_value, "4006381333931");
        assertEquals(BarcodeFormat.EAN_13, createAndSave().barcodeFormat);
    }
}
