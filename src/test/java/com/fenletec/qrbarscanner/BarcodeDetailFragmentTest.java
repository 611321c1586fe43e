/*
 * Drives the detail screen under Robolectric. open starts a fresh main activity, navigates to the
 * detail destination with a scanner-style argument bundle and returns its view; click presses a
 * revealed button and reads the intent it started. click reads the activity field that open sets,
 * so each screen must be opened before its buttons are clicked. The tests check the fields shown,
 * which buttons are hidden, the web and SMS intents, and the Wi-Fi connection, including the
 * suggestion path after a failed add.
 */
package com.fenletec.qrbarscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.fenletec.qrbarscanner.lib.BarcodeModel;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The detail screen: its fields and the action buttons of each content type.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeDetailFragmentTest {

    private MainActivity activity;

    /**
     * Each call replaces activity, so later clicks read the intents of the newest screen.
     */
    private View open(String text, BarcodeFormat format) {
        activity = Screens.startMain();
        Bundle args = new Bundle();
        // The Result has no raw bytes or points; IsHistory false hides the date and basket.
        args.putSerializable("BarcodeModel", new BarcodeModel(new Result(text, null, null, format), "S", "Personal"));
        args.putBoolean("IsHistory", false);
        Screens.navController(activity).navigate(R.id.BarcodeDetailFragment, args);
        Screens.idle();
        return Screens.current(activity).getView();
    }

    /**
     * Clicks the button and returns the intent it started, unwrapped from a chooser.
     */
    private Intent click(View screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        // getNextStartedActivity takes the intent off the queue, so each click reads only its own.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    @Test
    public void bookCodeShowsItsFieldsAndShoppingActions() {
        // The 978 prefix makes this EAN-13 an ISBN, so the book button is shown with the shopping
        // ones.
        View screen = open("9788966261840", BarcodeFormat.EAN_13);
        assertTrue(Screens.showsText(screen, "9788966261840"));
        assertTrue(Screens.showsText(screen, "EAN_13"));
        assertTrue(Screens.showsText(screen, "Type: ISBN"));
        assertEquals(View.GONE, screen.findViewById(R.id.text_detail_basket_id).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.button_open_url).getVisibility());

        // Search starts a web search intent, while shopping, Amazon and book put the code at the
        // end or in the query of a URL.
        assertEquals(Intent.ACTION_WEB_SEARCH, click(screen, R.id.button_search).getAction());
        assertTrue(click(screen, R.id.button_shopping).getDataString().endsWith("9788966261840"));
        assertTrue(click(screen, R.id.button_amazon).getDataString().startsWith("https://www.amazon.com/s?k=9788966261840"));
        assertTrue(click(screen, R.id.button_book).getDataString().endsWith("/9788966261840"));
    }

    @Test
    public void eachContentTypeShowsOnlyItsButtons() {
        // Prefix 880 is no ISBN prefix, so this EAN-13 gets no book button.
        View screen = open("8801234567893", BarcodeFormat.EAN_13);
        assertEquals(View.GONE, screen.findViewById(R.id.button_book).getVisibility());

        screen = open("https://example.org/a", BarcodeFormat.QR_CODE);
        assertEquals(View.GONE, screen.findViewById(R.id.button_search).getVisibility());
        Intent browse = click(screen, R.id.button_open_url);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.org/a", browse.getDataString());

        // The number goes into an smsto: URI and the message into the sms_body extra.
        screen = open("SMSTO:+15550100:Running Late", BarcodeFormat.QR_CODE);
        assertTrue(Screens.showsText(screen, "Message: Running Late"));
        Intent sms = click(screen, R.id.button_send_sms);
        assertEquals("smsto:+15550100", sms.getDataString());
        assertEquals("Running Late", sms.getStringExtra("sms_body"));

        screen = open("WIFI:S:home;T:WPA;P:secret;;", BarcodeFormat.QR_CODE);
        assertTrue(Screens.showsText(screen, "Network name: home"));
        screen.findViewById(R.id.button_connect_wifi).performClick();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The SSID is stored with quotes around it.
        assertEquals("\"home\"", wifi.getConfiguredNetworks().get(0).SSID);
    }

    @Test
    public void wifiRefusedByAndroid10IsSuggestedOnOk() {
        // After a refused add, the error dialog appears and no suggestion exists until OK is
        // pressed; then three suggestions for "home" are added, the second carrying the password.
        View screen = open("WIFI:S:home;T:WPA;P:secret;;", BarcodeFormat.QR_CODE);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setAddNetworkFailure();
        screen.findViewById(R.id.button_connect_wifi).performClick();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.showsText(alert.getWindow().getDecorView(), activity.getString(R.string.msg_wifi_error_01)));
        assertTrue(wifi.getNetworkSuggestions().isEmpty());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        List<WifiNetworkSuggestion> suggestions = wifi.getNetworkSuggestions();
        assertEquals(3, suggestions.size());
        for (WifiNetworkSuggestion suggestion : suggestions) {
            assertEquals("home", suggestion.getSsid());
        }
        assertEquals("secret", suggestions.get(1).getPassphrase());
    }
}
