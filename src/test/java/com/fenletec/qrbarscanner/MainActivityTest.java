/*
 * Checks the menu screen's navigation, the settings and about screens opened from the toolbar
 * menu, and the about screen's store check. The store check makes an https request, so serveStore
 * installs a URL handler once per JVM that answers every https request from the static storePage.
 * A null storePage makes getResponseCode throw as if offline; otherwise the page is served with
 * HTTP 200. Each about test sets storePage before starting the activity, then polls with
 * waitForText, because the result arrives from a background thread.
 */
package com.fenletec.qrbarscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.fenletec.qrbarscanner.lib.Common;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The menu screen, and the settings and about screens of the toolbar menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * What the store serves: null is offline. The test's own URL handler serves it, so no test
     * goes out to the network.
     */
    private static String storePage;

    @BeforeClass
    public static void serveStore() {
        try {
            // setURLStreamHandlerFactory can be called only once per JVM, and a second call throws
            // an Error, which the catch absorbs. Returning null for any protocol other than https
            // leaves the JDK's default handlers in place.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    // connect and disconnect do nothing because no socket is ever opened; every
                    // answer is built from storePage alone.
                    return new HttpURLConnection(url) {
                        @Override
                        public int getResponseCode() throws IOException {
                            // storePage is read when the response code is requested, not when the
                            // handler is installed, so each test can change it after the factory
                            // is set.
                            if (storePage == null) {
                                throw new IOException("offline");
                            }
                            return HTTP_OK;
                        }

                        @Override
                        public InputStream getInputStream() {
                            // getBytes uses the platform charset; the pages served here are plain
                            // ASCII, so the result is the same under any charset.
                            return new ByteArrayInputStream(storePage.getBytes());
                        }

                        @Override
                        public void connect() {
                        }

                        @Override
                        public void disconnect() {
                        }

                        @Override
                        public boolean usingProxy() {
                            return false;
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier sandbox of this JVM; it reads storePage of the class that set it.
        }
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        MainActivity activity = Screens.startMain();
        assertTrue(Screens.current(activity) instanceof MenuFragment);
        assertEquals(activity.getString(R.string.menu_fragment_label), activity.getSupportActionBar().getTitle());

        activity.findViewById(R.id.button_creator).performClick();
        Screens.idle();
        assertTrue(Screens.current(activity) instanceof CreatorFragment);

        // Back returns to the menu, whose next button is then clicked.
        activity.onBackPressed();
        Screens.idle();
        activity.findViewById(R.id.button_list).performClick();
        Screens.idle();
        assertTrue(Screens.current(activity) instanceof BarcodeListFragment);

        activity.onBackPressed();
        Screens.idle();
        activity.findViewById(R.id.button_scanner).performClick();
        // The scanner is a separate activity, so it is checked through the intent that was started
        // rather than through the current screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void settingsListEveryPreferenceAndStoreChanges() {
        MainActivity activity = Screens.startMain();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Screens.idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) Screens.current(activity);
        assertEquals(activity.getString(R.string.settings_fragment_label), activity.getSupportActionBar().getTitle());
        for (String key : new String[]{"continuous_scan", "touch_focus", "allow_duplicate", "deduplication_delay_time",
                "auto_torch", "for_business", "beep_sound", "vibrator", "character_encoding", "error_correction_levels",
                "barcode_AZTEC", "barcode_QR_CODE", "barcode_UPC_EAN_EXTENSION"}) {
            // findPreference returns null for a missing key, and the key itself is the failure
            // message.
            assertNotNull(key, settings.findPreference(key));
        }
        // The default delay is stored as the string "1000", so any code that reads it has to parse
        // it.
        assertEquals("1000", Common.getPreferences().getString("deduplication_delay_time", null));

        ((SwitchPreferenceCompat) settings.findPreference("continuous_scan")).performClick();
        // Clicking the switch writes straight into the shared preferences, which are read back
        // here.
        assertTrue(Common.getPreferences().getBoolean("continuous_scan", false));

        // The toolbar menu works from every screen, not only from the menu.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Screens.idle();
        assertTrue(Screens.current(activity) instanceof AboutFragment);
    }

    @Test
    public void aboutShowsVersionAndOfflineResult() throws Exception {
        // A null page makes the fake connection throw; the about screen then shows info message 03
        // and hides the upgrade button.
        storePage = null;
        MainActivity activity = Screens.startMain();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Screens.idle();
        View about = Screens.current(activity).getView();
        assertTrue(Screens.showsText(about, "Version 1.0.1"));
        waitForText(about, activity.getString(R.string.msg_about_info_03));
        assertEquals(View.GONE, about.findViewById(R.id.button_upgrade).getVisibility());

        about.findViewById(R.id.text_open_source_licenses).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Screens.showsText(dialog.getWindow().getDecorView(), "Apache License"));
    }

    @Test
    public void newerStoreVersionOffersTheUpgrade() throws Exception {
        // The page carries version 9.0.0 in nested htlgb spans after a "Current Version" label,
        // padded with forty p tags. Because 9.0.0 is newer than the version shown, message 02
        // appears and the upgrade button is offered.
        storePage = "<html><div class=\"BgcNfc\">Current Version</div><span class=\"htlgb\"><div class=\"IQ1z0d\">"
                + "<span class=\"htlgb\">9.0.0</span></div>" + "<p>".repeat(40) + "</html>";
        MainActivity activity = Screens.startMain();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Screens.idle();
        View about = Screens.current(activity).getView();
        waitForText(about, activity.getString(R.string.msg_about_info_02));

        about.findViewById(R.id.button_upgrade).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The upgrade targets the store app's package directly, with a URL ending in this app's
        // id.
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(store.getDataString().endsWith("id=com.fenletec.qrbarscanner"));
    }

    /**
     * The store check runs in the background and posts its result to the main looper.
     */
    private static void waitForText(View root, String text) throws InterruptedException {
        // Up to 500 rounds of 10 ms each, about five seconds in all, idling each round so the
        // posted result can reach the view; the final assert names any text that never appeared.
        for (int i = 0; i < 500 && !Screens.showsText(root, text); i++) {
            Thread.sleep(10);
            Screens.idle();
        }
        assertTrue(text, Screens.showsText(root, text));
    }
}
