/*
 * Feeds raw barcode text through BarcodeModel.getExtraInfo, the same entry point the detail screen
 * uses, and compares the labelled lines it returns. extraInfo wraps the text in a zxing Result
 * with no raw bytes or points, marks it "S" with an empty basket, and uses QR_CODE unless a format
 * is given. The tests cover geo, phone, mail, contact, event, SMS, Wi-Fi and product codes, and
 * the fallback of Action.toDate.
 */
package com.fenletec.qrbarscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenletec.qrbarscanner.lib.BarcodeModel;
import com.fenletec.qrbarscanner.qrcode.Action;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/**
 * The parsers of QR content, each reached as the detail screen reaches it: through
 * BarcodeModel.getExtraInfo, which picks it by the content type.
 */
@RunWith(RobolectricTestRunner.class)
public class QrContentParserTest {

    private static String extraInfo(String text, BarcodeFormat format) {
        Context context = RuntimeEnvironment.getApplication();
        // getExtraInfo takes a Context, and the Robolectric application serves as one.
        return new BarcodeModel(new Result(text, null, null, format), "S", "").getExtraInfo(context);
    }

    private static String extraInfo(String text) {
        return extraInfo(text, BarcodeFormat.QR_CODE);
    }

    @Test
    public void geoHasCoordinatesAndOptionalQuery() {
        // Everything after q= is kept, including the trailing '?'.
        assertEquals("Latitude: 37.55\nLongitude: 126.97\nQuery: Seoul Station?\n", extraInfo("geo:37.55,126.97?q=Seoul Station?"));
        // The scheme matches regardless of case, as GEO: shows. A third number becomes the
        // Altitude line, and a parameter other than q, such as z=10, is dropped.
        assertEquals("Latitude: -33.8\nLongitude: 151.2\nAltitude: 40\n", extraInfo("GEO:-33.8,151.2,40?z=10"));
    }

    @Test
    public void phoneAndEmailTakeWhatFollowsTheScheme() {
        assertEquals("Phone: +82-10-1234\n", extraInfo("tel:+82-10-1234"));
        assertEquals("Phone: 555\n", extraInfo("voicemail:555"));
        assertEquals("E-mail: me@example.org\n", extraInfo("mailto:me@example.org"));
        // mailto parameters are percent-decoded, so %20 becomes a space and %3D an equals sign.
        assertEquals("E-mail: me@example.org\nSubject: Hi there\nBody: a=b\n", extraInfo("mailto:me@example.org?subject=Hi%20there&body=a%3Db"));
    }

    @Test
    public void contactReadsVcardAndMecardFields() {
        String vcard = "BEGIN:VCARD\nVERSION:3.0\nN:Kim\nORG:Fenle\nTEL;TYPE=CELL:010\nTEL:02\nURL:https://example.org\nX-SKIP:1\nEND:VCARD\n";
        // In a vCard, repeated TEL lines are joined with ", " whatever their TYPE, and unknown
        // lines such as X-SKIP are skipped. In a MECARD, the comma inside N is kept.
        assertEquals("Name: Kim\nCompany: Fenle\nPhone: 010, 02\nWebsite: https://example.org\n", extraInfo(vcard));
        assertEquals("Name: Lee,Ann\nPhone: 123\nE-mail: a@b.c\n", extraInfo("MECARD:N:Lee,Ann;TEL:123;EMAIL:a@b.c;;"));
    }

    @Test
    public void eventReadsItsFieldsWithParameters() {
        String event = "BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:Meeting\nDTSTART;VALUE=DATE:20240102\nDTEND:20240103T100000Z\n"
                + "LOCATION:Room 5\nDESCRIPTION:Agenda: plans\nEND:VEVENT\nEND:VCALENDAR";
        // A parameter after ';' does not hide the field, so DTSTART;VALUE=DATE still gives Start,
        // and a colon inside DESCRIPTION survives.
        assertEquals("Title: Meeting\nStart: 20240102\nEnd: 20240103T100000Z\nLocation: Room 5\nDescription: Agenda: plans\n",
                extraInfo(event));
    }

    @Test
    public void toDateReadsBothFormsAndFallsBackToNow() {
        Calendar c = Calendar.getInstance();
        c.setTime(Action.toDate("20240102T030405"));
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, c.get(Calendar.MONTH));
        assertEquals(2, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(3, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(4, c.get(Calendar.MINUTE));
        c.setTime(Action.toDate("20241231"));
        // A date-only value gives midnight of that day.
        assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));

        // An empty value, a dashed form and month 13 all fall back to the current time; the
        // five-second window allows for the test's own running time.
        for (String unreadable : new String[]{"", "2024-01-02", "20241332"}) {
            assertTrue(unreadable, Math.abs(Action.toDate(unreadable).getTime() - new Date().getTime()) < 5000);
        }
    }

    @Test
    public void smsAndWifiKeepColonsInValues() {
        assertEquals("Phone: 123\nMessage: Hi:There\n", extraInfo("SMSTO:123:Hi:There"));
        // sms: with no message still prints an empty Message line.
        assertEquals("Phone: 456\nMessage: \n", extraInfo("sms:456"));
        // The colon inside P is part of the password, so "a:b" is kept whole.
        assertEquals("Network name: home\nSecurity: WPA\nPassword: a:b\nHidden: true\n", extraInfo("WIFI:S:home;T:WPA;P:a:b;H:true;;"));
        // In Wi-Fi text, "\;" is an escaped semicolon and "\\" an escaped backslash, so the
        // password reads as pw;1\. With no T or H field, no Security or Hidden line is printed.
        assertEquals("Network name: my;net\nPassword: pw;1\\\n", extraInfo("WIFI:S:my\\;net;P:pw\\;1\\\\;;"));
    }

    @Test
    public void productCodesTellBooksFromProducts() {
        // An EAN-13 starting with 978 counts as ISBN, while an EAN-8 with the same start is a
        // Product. A format with no parser gives null rather than an empty string.
        assertEquals("Type: ISBN\n", extraInfo("9788966261840", BarcodeFormat.EAN_13));
        assertEquals("Type: Product\n", extraInfo("8801234567893", BarcodeFormat.EAN_13));
        assertEquals("Type: Product\n", extraInfo("97801234", BarcodeFormat.EAN_8));
        assertNull(extraInfo("ABC-123", BarcodeFormat.CODE_128));
    }
}
