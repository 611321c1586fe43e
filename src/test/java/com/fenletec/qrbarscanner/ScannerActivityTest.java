/*
 * Runs the scanner activity against Robolectric's camera shadow, with a back camera and the camera
 * permission set up before each test, and feeds it results directly through barcodeResult instead
 * of real frames. openScanner writes the chosen boolean preferences first, so they are already in
 * place when the scanner starts, then builds the scanner from the intent the menu started. Saved
 * rows are checked through BarcodeListFragmentTest.saved and the views. The image path goes
 * through a registered fake gallery and a MediaStore shadow that decodes the picked PNG, so zxing
 * decodes a real generated barcode.
 */
package com.fenletec.qrbarscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenletec.qrbarscanner.lib.BarcodeModel;
import com.fenletec.qrbarscanner.lib.Common;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.SourceData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The scanner on Robolectric's camera shadow: decoded results, the duplicate rules, the basket,
 * the controls and the image path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScannerActivityTest.DecodingMediaStore.class)
public class ScannerActivityTest {

    /**
     * Robolectric's own shadow of this call answers a blank bitmap; this one decodes the picked
     * image as the device does.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMediaStore {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // openInputStream returns the stream that pick registered for this URI, and
            // try-with-resources closes it once decoding is done.
            try (InputStream image = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(image);
            }
        }
    }

    private MainActivity main;
    private ScannerActivity scanner;

    @Before
    public void setUpDevice() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as back-facing so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // The beep sound is a raw resource the media player shadow is told to play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        main = Screens.startMain();
        // The permission is granted before any scanner opens, so every scanner finds it already
        // held.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Opens the scanner from the menu, with the given preferences set first.
     */
    private void openScanner(String... booleanPreferences) {
        for (String key : booleanPreferences) {
            // commit writes synchronously, so each value is stored before the click below.
            Common.getPreferences().edit().putBoolean(key, true).commit();
        }
        main.findViewById(R.id.button_scanner).performClick();
        // The menu click only records the intent, so the scanner is built from that recorded
        // intent and taken through setup.
        scanner = Robolectric.buildActivity(ScannerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Screens.idle();
    }

    private static BarcodeResult decoded(String text, BarcodeFormat format) {
        // NV21 uses 12 bits per pixel, so a 64 by 48 frame needs 64*48*3/2 = 4608 bytes. The crop
        // covers the whole frame.
        SourceData frame = new SourceData(new byte[64 * 48 * 3 / 2], 64, 48, ImageFormat.NV21, 0);
        frame.setCropRect(new Rect(0, 0, 64, 48));
        return new BarcodeResult(new Result(text, null, new ResultPoint[0], format), frame);
    }

    private String shown(int textViewId) {
        return ((TextView) scanner.findViewById(textViewId)).getText().toString();
    }

    @Test
    public void singleScanSavesPausesAndShowsTheDetail() {
        openScanner();
        // With continuous_scan unset the switch starts off, and with no flash feature declared the
        // torch switch is hidden.
        assertFalse(((android.widget.Switch) scanner.findViewById(R.id.switch_continuous_scan)).isChecked());
        assertEquals(View.GONE, scanner.findViewById(R.id.switch_torch).getVisibility());

        scanner.barcodeResult(decoded("https://example.org", BarcodeFormat.QR_CODE));
        Screens.idle();

        List<BarcodeModel> saved = BarcodeListFragmentTest.saved();
        assertEquals(1, saved.size());
        assertEquals("S", saved.get(0).dataType);
        // A single scan outside business mode goes to the "Personal" basket and is marked "S" as
        // scanned.
        assertEquals("Personal", saved.get(0).basketId);
        assertEquals("Text: https://example.org", shown(R.id.tvBarcodeText));
        assertEquals("Format: QR_CODE", shown(R.id.tvBarcodeFormat));
        // After a single scan the camera layout is hidden and the detail is shown, with an
        // open-URL button because the text is a URL.
        assertEquals(View.GONE, scanner.findViewById(R.id.camera_layout).getVisibility());
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.fab_back).getVisibility());
        View detail = scanner.findViewById(R.id.frame_barcode_detail);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertTrue(Screens.showsText(detail, "https://example.org"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.button_open_url).getVisibility());

        // Back, like the scan button, brings the camera back.
        scanner.onBackPressed();
        assertFalse(scanner.isFinishing());
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.camera_layout).getVisibility());
        assertEquals(View.GONE, detail.getVisibility());
    }

    @Test
    public void repeatsAreDroppedOrDelayed() throws Exception {
        openScanner("continuous_scan");
        scanner.barcodeResult(decoded("A", BarcodeFormat.QR_CODE));
        // The same text in the same format is dropped as a repeat, while the same text in another
        // format counts as new, which gives two rows.
        scanner.barcodeResult(decoded("A", BarcodeFormat.QR_CODE));
        scanner.barcodeResult(decoded("A", BarcodeFormat.CODE_128));
        assertEquals(2, BarcodeListFragmentTest.saved().size());
        assertEquals("2", shown(R.id.text_basket_count));
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.camera_layout).getVisibility());

        // The first scanner is finished before the delay is changed, and openScanner then builds a
        // new one with both switches on.
        scanner.finish();
        Common.getPreferences().edit().putString("deduplication_delay_time", "500").commit();
        openScanner("continuous_scan", "allow_duplicate");
        scanner.barcodeResult(decoded("B", BarcodeFormat.QR_CODE));
        scanner.barcodeResult(decoded("B", BarcodeFormat.QR_CODE));
        // With allow_duplicate set, a repeat inside the 500 ms delay is still dropped, so the
        // total of 3 counts the two earlier rows plus one B. After 600 ms the third B is saved.
        assertEquals(3, BarcodeListFragmentTest.saved().size());
        Thread.sleep(600);
        scanner.barcodeResult(decoded("B", BarcodeFormat.QR_CODE));
        assertEquals(4, BarcodeListFragmentTest.saved().size());
    }

    @Test
    public void businessModeCountsAndRenewsTheBasket() {
        openScanner("continuous_scan", "for_business");
        String basket = shown(R.id.text_basket_id);
        // Business mode shows an id of eight hex digits; substring(8) drops the eight-character
        // "Basket: " prefix so it can be compared with the saved basketId.
        assertTrue(basket, basket.matches("Basket: [0-9a-f]{8}"));
        scanner.barcodeResult(decoded("4006381333931", BarcodeFormat.EAN_13));
        assertEquals(basket.substring(8), BarcodeListFragmentTest.saved().get(0).basketId);
        assertEquals("1", shown(R.id.text_basket_count));

        // After the scan button the reset button appears. Reset asks through a snackbar, and its
        // action renews the id, sets the count back to 0 and hides reset again.
        scanner.findViewById(R.id.fab_scan).performClick();
        View reset = scanner.findViewById(R.id.fab_reset);
        assertEquals(View.VISIBLE, reset.getVisibility());
        reset.performClick();
        Screens.idle();
        scanner.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Screens.idle();
        assertNotEquals(basket, shown(R.id.text_basket_id));
        assertEquals("0", shown(R.id.text_basket_count));
        assertEquals(View.GONE, reset.getVisibility());
    }

    @Test
    public void controlsActOnTheCamera() {
        // The flash feature is declared before the scanner opens, so the torch switch shows and
        // auto torch reaches the camera settings.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        openScanner("auto_torch");
        BarcodeView camera = ((DecoratedBarcodeView) scanner.findViewById(R.id.barcode_view)).getBarcodeView();
        assertFalse(camera.isCameraClosed());
        assertTrue(camera.getCameraSettings().isAutoTorchEnabled());
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.switch_torch).getVisibility());

        SeekBar zoom = scanner.findViewById(R.id.seekZoom);
        // With the maximum set to 30, two zoom-ins reach 6 and one zoom-out returns to 3, a step
        // of 3.
        zoom.setMax(30);
        scanner.findViewById(R.id.button_zoom_in).performClick();
        scanner.findViewById(R.id.button_zoom_in).performClick();
        assertEquals(6, zoom.getProgress());
        scanner.findViewById(R.id.button_zoom_out).performClick();
        assertEquals(3, zoom.getProgress());

        scanner.findViewById(R.id.fab_scan).performClick();
        assertTrue(camera.isCameraClosed());
        // Here the back button finishes the activity, while after a scan the same state would
        // return to the camera instead.
        scanner.findViewById(R.id.fab_back).performClick();
        assertTrue(scanner.isFinishing());
    }

    /**
     * Picks an image through the app's own image request, as a gallery would answer it.
     */
    private void pick(Bitmap image) {
        ComponentName gallery = new ComponentName("org.example.gallery", "Gallery");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(scanner.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(scanner.getPackageManager()).addIntentFilterForActivity(gallery, filter);

        scanner.findViewById(R.id.button_get_image).performClick();
        // The camera layout is already hidden while the request is waiting for its answer.
        Intent request = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(View.GONE, scanner.findViewById(R.id.camera_layout).getVisibility());

        Uri uri = Uri.parse("content://org.example.gallery/picked.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality of 100, so the decoded pixels match the encoded
        // barcode.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(scanner.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // The answer carries RESULT_OK and the content URI whose PNG bytes were registered just
        // above.
        shadowOf(scanner).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        Screens.idle();
    }

    @Test
    public void pickedImagesAreDecodedSavedAndShown() throws Exception {
        openScanner();
        // The encoder draws a real QR bitmap, so the image path has to decode it with zxing.
        pick(new BarcodeEncoder().encodeBitmap("from a picture", BarcodeFormat.QR_CODE, 300, 300));
        assertEquals("from a picture", BarcodeListFragmentTest.saved().get(0).barcodeText);
        assertTrue(Screens.showsText(scanner.findViewById(R.id.frame_barcode_detail), "from a picture"));
        assertNotNull(((BitmapDrawable) ((ImageView) scanner.findViewById(R.id.imageScannedBarcode)).getDrawable()).getBitmap());

        // The scan button brings the camera back before the second pick; the EAN-13 starting with
        // 978 is then shown as an ISBN by the same parser QrContentParserTest covers.
        scanner.findViewById(R.id.fab_scan).performClick();
        pick(new BarcodeEncoder().encodeBitmap("9788966261840", BarcodeFormat.EAN_13, 400, 150));
        BarcodeModel book = BarcodeListFragmentTest.saved().get(0);
        assertEquals("9788966261840", book.barcodeText);
        assertEquals(BarcodeFormat.EAN_13, book.barcodeFormat);
        assertTrue(Screens.showsText(scanner.findViewById(R.id.frame_barcode_detail), "Type: ISBN"));
    }

    @Test
    public void anImageWithoutACodeBringsBackTheCamera() {
        openScanner();
        // A plain white bitmap holds no code, so nothing is saved, the camera comes back, and info
        // message 02 is shown.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        pick(blank);
        assertEquals(0, BarcodeListFragmentTest.saved().size());
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.camera_layout).getVisibility());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.showsText(alert.getWindow().getDecorView(), scanner.getString(R.string.msg_scanner_info_02)));
    }
}
