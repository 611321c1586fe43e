/*
 * Runs a barcode scanning screen that decodes camera frames continuously, or a single picked
 * gallery image. It drops repeated codes, beeps, saves each accepted result to the local database
 * under the current basket id, and then either keeps scanning or pauses and shows a detail
 * fragment. Preferences read in onCreate set the scan behaviour, and the decoder formats are
 * chosen each time the window regains focus. barcodeModel and timestamp carry the duplicate filter
 * between callbacks, while basketId and basketCount group the saved results. Touch input drives
 * pinch zoom through the seek bar and tap-to-focus, and arrangeButton keeps the floating buttons
 * matched to whether the camera is open.
 */
package com.fenletec.qrbarscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraParametersCallback;
import com.fenletec.qrbarscanner.lib.AdManager;
import com.fenletec.qrbarscanner.lib.BarcodeManager;
import com.fenletec.qrbarscanner.lib.BarcodeModel;
import com.fenletec.qrbarscanner.lib.Common;
import com.fenletec.qrbarscanner.lib.DbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ScannerActivity extends AppCompatActivity implements BarcodeCallback, DecoratedBarcodeView.TorchListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Request code for the camera permission request, matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_CAMERA_PERMISSION_RESULT = 1;
    /**
     * Request code for the image picker started by selectImage, matched in onActivityResult.
     */
    public final static int REQUEST_IMAGE_GET = 2;
    /**
     * Side in view pixels of the square tap-focus area, reset to a tenth of the scanner view width
     * whenever the window gains focus.
     */
    private static int focusMeteringAreaSize = 128;

    private Switch switchTorch, switchContinuousScan;
    private DbHelper dbHelper;

    private FloatingActionButton fabScan;
    private DecoratedBarcodeView barcodeView;
    private SeekBar seekZoom;
    private ImageView imageScannedBarcode;
    private TextView tvBarcodeText, tvBarcodeFormat, tvBasketCount, tvBasketId;
    private ViewGroup cameraLayout, barcodeDetailLayout;

    private BeepManager beepManager;
    /**
     * Set by createBasketId before any scan can be saved, and stored with every BarcodeModel
     * written in writeBarcodeResult.
     */
    private String basketId = "";
    private int basketCount = 0;
    /**
     * Set only by the back button, so that onBackPressed finishes even while the detail panel is
     * showing.
     */
    private boolean doFinish = false;
    /**
     * Earliest time in ms at which the last accepted code may be accepted again when duplicates
     * are allowed.
     */
    private long timestamp = 0;
    /**
     * Last accepted scan, which barcodeResult compares new results against, and a new empty model
     * after the scan button restarts the camera.
     */
    private BarcodeModel barcodeModel = new BarcodeModel();

    private int deduplicationDelayTime; // ms before the same barcode is accepted again when duplicates are allowed
    private boolean allowDuplicate;
    private boolean touchFocus;
    /**
     * Finger distance in pixels that pinch zoom measures changes from, set when the second finger
     * lands.
     */
    private float lastDistance = 0;
    private boolean forBusiness = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is portrait only, and the screen stays on while scanning.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scanner);

        switchContinuousScan = findViewById(R.id.switch_continuous_scan);
        switchContinuousScan.setOnCheckedChangeListener(this);

        switchTorch = findViewById(R.id.switch_torch);
        switchTorch.setOnCheckedChangeListener(this);

        seekZoom = findViewById(R.id.seekZoom);
        seekZoom.setOnSeekBarChangeListener(seekZoomChangeListener);

        cameraLayout = findViewById(R.id.camera_layout);
        barcodeDetailLayout = findViewById(R.id.frame_barcode_detail);

        barcodeView = findViewById(R.id.barcode_view);
        barcodeView.setOnTouchListener(cameraTouchListener);
        fabScan = findViewById(R.id.fab_scan);

        tvBarcodeText = findViewById(R.id.tvBarcodeText);
        tvBarcodeFormat = findViewById(R.id.tvBarcodeFormat);
        tvBasketCount = findViewById(R.id.text_basket_count);
        tvBasketId = findViewById(R.id.text_basket_id);

        // Setting the switch here fires onCheckedChanged, which calls arrangeButton, so the
        // listener must be set before this line.
        switchContinuousScan.setChecked(Common.getPreferences().getBoolean("continuous_scan", false));
        touchFocus = Common.getPreferences().getBoolean("touch_focus", false);
        allowDuplicate = Common.getPreferences().getBoolean("allow_duplicate", false);
        // The delay preference is stored as a string, so a value that is not an integer makes
        // parseInt throw during onCreate.
        deduplicationDelayTime = Integer.parseInt(Common.getPreferences().getString("deduplication_delay_time", "1000"));
        barcodeView.getBarcodeView().getCameraSettings().setAutoTorchEnabled(Common.getPreferences().getBoolean("auto_torch", false));
        forBusiness = Common.getPreferences().getBoolean("for_business", false);

        dbHelper = new DbHelper(this);
        dbHelper.openWritable();

        // Without a flash the torch switch is hidden and no torch listener is set, so onTorchOn
        // and onTorchOff are only wired up on devices that have one.
        if (!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            switchTorch.setVisibility(View.GONE);
        else
            barcodeView.setTorchListener(this);

        beepManager = new BeepManager(this);
        beepManager.setBeepEnabled(Common.getPreferences().getBoolean("beep_sound", true));
        beepManager.setVibrateEnabled(Common.getPreferences().getBoolean("vibrator", true));

        // Must come after forBusiness is read, because it chooses between the fixed personal id
        // and a random one.
        createBasketId();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The scanner view is three quarters of the shorter screen side tall. For example, a
        // 1080x2160 screen gives 810 px, and the preview image below is 0.3 x 1080 = 324 px wide.
        barcodeView.getLayoutParams().height = 3 * (size.x < size.y ? size.x : size.y) / 4;

        imageScannedBarcode = findViewById(R.id.imageScannedBarcode);
        imageScannedBarcode.getLayoutParams().width = (int) ((size.x < size.y ? size.x : size.y) * 0.3);

        // Android 6 dangerous permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                    Toast.makeText(this, "Application required access to camera", Toast.LENGTH_SHORT).show();
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION_RESULT);
            }
        }

        // Layout params that pin the banner to the bottom centre of the scanner page before it is
        // passed to AdManager under the key "Scan".
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        AdManager.putAdView("Scan", AdManager.makeAdmobBanner(this, R.id.scanner_page, layoutParams));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && cameraLayout.getVisibility() != View.GONE) {
            CameraPreview cameraPreview = barcodeView.getBarcodeView();
            // About 100 dp in pixels, because densityDpi / 160 is the dp-to-px scale. At 480 dpi
            // it gives 300, so a 1080x810 view gets a 780x510 framing rect.
            int factor = (int) (getResources().getDisplayMetrics().densityDpi / 160f * 100);
            cameraPreview.setFramingRectSize(new Size(barcodeView.getWidth() - factor, barcodeView.getHeight() - factor));
            focusMeteringAreaSize = barcodeView.getWidth() / 10;

            // The zoom bar's range comes from the camera. If no camera instance exists yet, the
            // seek bar keeps its layout maximum.
            if (cameraPreview.getCameraInstance() != null) {
                cameraPreview.getCameraInstance().changeCameraParameters(new CameraParametersCallback() {
                    @Override
                    public Camera.Parameters changeCameraParameters(Camera.Parameters parameters) {
                        if (parameters.isZoomSupported()) {
                            seekZoom.setMax(parameters.getMaxZoom());
                        } else {
                            findViewById(R.id.zoomBar).setVisibility(View.GONE);
                        }
                        return parameters;
                    }
                });
            }

            barcodeView.initializeFromIntent(getIntent());
            // Each format is decoded only while its "barcode_<FORMAT>" preference is true, and
            // every preference defaults to true, so all seventeen listed formats are active until
            // the user turns some off.
            barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(new ArrayList<BarcodeFormat>() {{
                if (Common.getPreferences().getBoolean("barcode_AZTEC", true))
                    add(BarcodeFormat.AZTEC);
                if (Common.getPreferences().getBoolean("barcode_CODABAR", true))
                    add(BarcodeFormat.CODABAR);
                if (Common.getPreferences().getBoolean("barcode_CODE_39", true))
                    add(BarcodeFormat.CODE_39);
                if (Common.getPreferences().getBoolean("barcode_CODE_93", true))
                    add(BarcodeFormat.CODE_93);
                if (Common.getPreferences().getBoolean("barcode_CODE_128", true))
                    add(BarcodeFormat.CODE_128);
                if (Common.getPreferences().getBoolean("barcode_DATA_MATRIX", true))
                    add(BarcodeFormat.DATA_MATRIX);
                if (Common.getPreferences().getBoolean("barcode_EAN_8", true))
                    add(BarcodeFormat.EAN_8);
                if (Common.getPreferences().getBoolean("barcode_EAN_13", true))
                    add(BarcodeFormat.EAN_13);
                if (Common.getPreferences().getBoolean("barcode_ITF", true))
                    add(BarcodeFormat.ITF);
                if (Common.getPreferences().getBoolean("barcode_MAXICODE", true))
                    add(BarcodeFormat.MAXICODE);
                if (Common.getPreferences().getBoolean("barcode_PDF_417", true))
                    add(BarcodeFormat.PDF_417);
                if (Common.getPreferences().getBoolean("barcode_QR_CODE", true))
                    add(BarcodeFormat.QR_CODE);
                if (Common.getPreferences().getBoolean("barcode_RSS_14", true))
                    add(BarcodeFormat.RSS_14);
                if (Common.getPreferences().getBoolean("barcode_RSS_EXPANDED", true))
                    add(BarcodeFormat.RSS_EXPANDED);
                if (Common.getPreferences().getBoolean("barcode_UPC_A", true))
                    add(BarcodeFormat.UPC_A);
                if (Common.getPreferences().getBoolean("barcode_UPC_E", true))
                    add(BarcodeFormat.UPC_E);
                if (Common.getPreferences().getBoolean("barcode_UPC_EAN_EXTENSION", true))
                    add(BarcodeFormat.UPC_EAN_EXTENSION);
            }}));

            // Starts delivering results to barcodeResult for every decoded frame until the view is
            // paused.
            barcodeView.decodeContinuous(this);

            // Shows the pause icon while decoding runs, and arrangeButton then lays out the other
            // buttons for the open camera.
            fabScan.setImageResource(R.drawable.ic_button_pause);
            arrangeButton();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denial only produces a toast, and the activity stays open without a camera preview.
        if (requestCode == REQUEST_CAMERA_PERMISSION_RESULT)
            if (grantResults.length > 0)
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(getApplicationContext(), "Application will not have camera", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        // Closes the database opened in onCreate, before the activity is torn down.
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When the camera panel is visible, or the back button set doFinish, the activity closes.
        // Otherwise the detail panel is showing, and a click on the scan button brings the camera
        // back instead.
        if (doFinish || cameraLayout.getVisibility() != View.GONE) {
            finish();
        } else {
            findViewById(R.id.fab_scan).performClick();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        // Any exception from reading the picked image, decoding it or writing the result is
        // caught, and the camera panel is restored with an info alert.
        if (requestCode == REQUEST_IMAGE_GET && result == Activity.RESULT_OK) {
            Uri uri = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                imageScannedBarcode.setImageBitmap(bitmap);
                // The result goes through the same path as a camera scan, so it is counted, saved
                // and shown in detail unless continuous scanning is on.
                writeBarcodeResult(BarcodeManager.decodeImage(bitmap), switchContinuousScan.isChecked());
            } catch (Exception e) {
                cameraLayout.setVisibility(View.VISIBLE);
                barcodeDetailLayout.setVisibility(View.GONE);
                Common.alert(this, "", getString(R.string.msg_scanner_info_02), Common.AlertType.INFO, null);
            }
        } else
            super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void barcodeResult(BarcodeResult barcodeResult) {
        if (barcodeResult.getText() == null)
            return;

        // ignore dup
        if (!allowDuplicate && barcodeResult.getText().equals(barcodeModel.barcodeText) && barcodeResult.getBarcodeFormat() == barcodeModel.barcodeFormat)
            return;

        // allow dup but delay
        if (allowDuplicate && barcodeResult.getText().equals(barcodeModel.barcodeText) && barcodeResult.getBarcodeFormat() == barcodeModel.barcodeFormat && timestamp > System.currentTimeMillis())
            return;

        writeBarcodeResult(barcodeResult.getResult(), switchContinuousScan.isChecked());
        // Draws the result points onto the frame in opaque red.
        imageScannedBarcode.setImageBitmap(barcodeResult.getBitmapWithResultPoints(Color.RED));
        // Set only after a result is accepted, so ignored repeats do not push the window further
        // out.
        timestamp = System.currentTimeMillis() + deduplicationDelayTime;
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }

    /**
     * Handles every accepted result, from the camera or from a picked image. It beeps and vibrates
     * as set in preferences, shows the text and format, counts the result in the basket, and
     * inserts it into the database tagged "S" with the current basket id.
     */
    public void writeBarcodeResult(Result rawResult, boolean continuous) {
        beepManager.playBeepSoundAndVibrate();

        tvBarcodeText.setText(getString(R.string.barcode_text_hint) + ": " + rawResult.getText());
        tvBarcodeFormat.setText(getString(R.string.barcode_format_hint) + ": " + rawResult.getBarcodeFormat().toString());

        basketCount++;
        tvBasketCount.setText(basketCount + "");

        // Replacing barcodeModel here also makes this result the reference for the duplicate
        // checks in barcodeResult.
        barcodeModel = new BarcodeModel(rawResult, "S", basketId);
        dbHelper.insert(barcodeModel);

        if (!continuous) {
            // show detail and stop scanning
            barcodeView.pause();
            arrangeButton();
            cameraLayout.setVisibility(View.GONE);

            Fragment fragment = new BarcodeDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("BarcodeModel", barcodeModel);
            bundle.putBoolean("IsHistory", false);
            fragment.setArguments(bundle);
            // The detail fragment receives the saved model with IsHistory false.
            // commitAllowingStateLoss lets the commit go ahead even after the activity state has
            // been saved, as can happen when this is reached from onActivityResult.
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_barcode_detail, fragment).commitAllowingStateLoss();
            barcodeDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * The torch callbacks copy the real torch state, for example from auto torch, into the switch.
     * Setting the switch to the value it already has does not call onCheckedChanged again.
     */
    @Override
    public void onTorchOn() {
        switchTorch.setChecked(true);
    }

    @Override
    public void onTorchOff() {
        switchTorch.setChecked(false);
    }

    /**
     * Straight-line distance between the first two pointers. Callers must make sure at least two
     * pointers are down.
     */
    private float getFingerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Bounds x to the range min to max, with max tested first.
     */
    private static final int clamp(int x, int min, int max){
        if (x > max) {return max;}
        if (x < min) {return min;}
        return x;
    }

    /**
     * Applies the seek bar position as the camera zoom level. It serves the slider, the zoom
     * buttons and pinch zoom alike, because all of them change the progress.
     */
    SeekBar.OnSeekBarChangeListener seekZoomChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
            CameraPreview cameraPreview = barcodeView.getBarcodeView();
            // Once the camera is closed, zoom changes only move the slider and are not sent to the
            // camera.
            if (cameraPreview.isCameraClosed()) return;

            cameraPreview.getCameraInstance().changeCameraParameters(new CameraParametersCallback() {
                @Override
                public Camera.Parameters changeCameraParameters(Camera.Parameters parameters) {
                    parameters.setZoom(progress);
                    return parameters;
                }
            });
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Handles pinch zoom and tap-to-focus on the scanner view. It returns true for every event
     * except a one-finger move, so the view does not handle those events itself.
     */
    private View.OnTouchListener cameraTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final float x = event.getX();
            final float y = event.getY();

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // get the distance when the second finger touchs the screen
                    lastDistance = getFingerDistance(event);
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    // A one-finger move is not a pinch. Returning false leaves it unhandled, and
                    // getFingerDistance would need a second pointer.
                    if (event.getPointerCount() < 2)
                        return false;
                    // Every 10 px of change in finger distance moves the zoom by one step. For
                    // example, going from 200 px to 260 px adds 6 to the progress, and the seek
                    // bar keeps the result within 0 to max.
                    float newDistance = getFingerDistance(event);

                    // zoom in
                    if (newDistance > lastDistance) {
                        seekZoom.setProgress(seekZoom.getProgress() + Math.round((newDistance - lastDistance) / 10));
                    } else if (newDistance < lastDistance) {
                        // zoom out
                        seekZoom.setProgress(seekZoom.getProgress() - Math.round((lastDistance - newDistance) / 10));
                    }
                    // Update the baseline only once a change of 5 px or more has moved the zoom, so
                    // the small changes of a slow pinch add up instead of rounding to zero.
                    if (Math.abs(newDistance - lastDistance) >= 5)
                        lastDistance = newDistance;
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Tap-to-focus works only when the preference is on and the camera is open. It
                    // switches to auto focus and sets one focus and metering area, with the
                    // highest weight of 1000, around the touch point.
                    if (touchFocus && !barcodeView.getBarcodeView().isCameraClosed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        barcodeView.getBarcodeView().getCameraInstance().changeCameraParameters(new CameraParametersCallback() {
                            @Override
                            public Camera.Parameters changeCameraParameters(Camera.Parameters parameters) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                Rect focusRect = calculateTouchArea(x, y, 1f);
                                List<Camera.Area> focusList = new ArrayList<>();
                                Camera.Area focusArea = new Camera.Area(calculateFocusArea(focusRect), 1000);
                                focusList.add(focusArea);
                                ((ScannerViewfinderView) barcodeView.getViewFinder()).focusRect = focusRect;

                                // Devices that report zero focus or metering areas keep their
                                // default areas, but still get the auto focus mode.
                                if (parameters.getMaxNumFocusAreas() > 0) {
                                    parameters.setFocusAreas(focusList);
                                }
                                if (parameters.getMaxNumMeteringAreas() > 0) {
                                    parameters.setMeteringAreas(focusList);
                                }
                                return parameters;
                            }
                            /**
                             * Square of the metering area size around the touch position x:y, kept inside the view.
                             */
                            private Rect calculateTouchArea(final float x, final float y, final float coefficient) {
                                // With a coefficient of 1, areaSize equals focusMeteringAreaSize.
                                // For example, a 1080 px wide view gives 108.
                                final int areaSize = Float.valueOf(focusMeteringAreaSize * coefficient).intValue();
                                // Keeps the square inside the view. For example, a touch at x=50
                                // with size 108 gives 50-54=-4, which is clamped to 0, so the
                                // square spans 0 to 108.
                                final int left = clamp((int) x - areaSize / 2, 0, barcodeView.getWidth() - areaSize);
                                final int top = clamp((int) y - areaSize / 2, 0, barcodeView.getHeight() - areaSize);
                                return new Rect(left, top, left + areaSize, top + areaSize);
                            }
                            /**
                             * Convert a view rectangle to {@link android.hardware.Camera.Area} coordinates -1000:-1000 to 1000:1000.
                             */
                            private Rect calculateFocusArea(final Rect touchRect){
                                // Maps view pixels linearly onto -1000 to 1000. For example, in a
                                // 1080 px view, left 0 becomes -1000 and right 108 becomes
                                // 108/1080*2000-1000 = -800.
                                final int left = (int) (touchRect.left * 1f / barcodeView.getWidth() * 2000f - 1000f);
                                final int top = (int) (touchRect.top * 1f / barcodeView.getHeight() * 2000f - 1000f);
                                final int right = (int) (touchRect.right * 1f / barcodeView.getWidth() * 2000f - 1000f);
                                final int bottom = (int) (touchRect.bottom * 1f / barcodeView.getHeight() * 2000f - 1000f);
                                return new Rect(left, top, right, bottom);
                            }
                        });
                    }
                    break;
            }
            return true;
        }
    };

    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
        switch (v.getId()) {
            case R.id.button_zoom_in:
                // Each zoom button click moves a tenth of the camera's maximum zoom. For example,
                // a maximum of 30 gives steps of 3. Because of integer division, a maximum below
                // 10 gives a step of 0.
                seekZoom.setProgress(seekZoom.getProgress() + seekZoom.getMax() / 10);
                break;
            case R.id.button_zoom_out:
                seekZoom.setProgress(seekZoom.getProgress() - seekZoom.getMax() / 10);
                break;
            case R.id.fab_back:
                // doFinish makes onBackPressed finish even when the detail panel is showing.
                doFinish = true;
                onBackPressed();
                break;
            case R.id.fab_scan:
                // Toggles scanning. An open camera on the visible camera panel is paused.
                // Otherwise the camera panel comes back, the detail is hidden, the duplicate
                // reference is cleared so the last code can be scanned again, and the camera
                // resumes.
                if (cameraLayout.getVisibility() != View.GONE && !barcodeView.getBarcodeView().isCameraClosed())
                    barcodeView.pause();
                else {
                    cameraLayout.setVisibility(View.VISIBLE);
                    barcodeDetailLayout.setVisibility(View.GONE);
                    barcodeModel = new BarcodeModel();
                    barcodeView.resume();
                }
                arrangeButton();
                break;
            case R.id.fab_reset:
                // A new basket starts only when the user presses OK. OK also clicks the scan
                // button, which restarts a paused camera, or pauses a running one. Tapping the
                // snackbar body just dismisses it.
                final Snackbar snackbar;
                snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.msg_scanner_info_01), Snackbar.LENGTH_LONG);
                snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createBasketId();
                        fabScan.performClick();
                    }
                }).show();
                snackbar.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                break;
            case R.id.button_get_image:
                selectImage();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case (R.id.switch_torch):
                if (isChecked) {
                    barcodeView.setTorchOn();
                } else {
                    barcodeView.setTorchOff();
                }
                break;
            case (R.id.switch_continuous_scan):
                arrangeButton();
                break;
            default:
                break;
        }
    }

    /**
     * Pauses scanning and shows the detail area before the picker opens. The picker starts only if
     * some app can handle an image content request, and its result comes back through
     * onActivityResult.
     */
    public void selectImage() {
        barcodeView.pause();
        cameraLayout.setVisibility(View.GONE);
        barcodeDetailLayout.setVisibility(View.VISIBLE);
        Intent imagePickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        imagePickIntent.setType("image/*");
        if (imagePickIntent.resolveActivity(getPackageManager()) != null)
            startActivityForResult(imagePickIntent, REQUEST_IMAGE_GET);
    }

    /**
     * Copies the current constraints of the page into a ConstraintSet, reconnects the buttons and
     * applies them back, based on whether the camera is closed.
     */
    private void arrangeButton() {
        ConstraintLayout mainLayout = findViewById(R.id.scanner_page);
        ConstraintSet set = new ConstraintSet();
        set.clone(mainLayout);

        // When the camera is closed, back and reset stack above the scan button, which shows a
        // play icon. The reset button appears only in business mode.
        if (barcodeView.getBarcodeView().isCameraClosed()) {
            set.connect(R.id.fab_reset, ConstraintSet.BOTTOM, R.id.fab_scan, ConstraintSet.TOP);
            set.connect(R.id.fab_back, ConstraintSet.BOTTOM, R.id.fab_reset, ConstraintSet.TOP);
            set.applyTo(mainLayout);
            fabScan.setImageResource(R.drawable.ic_button_play);
            fabScan.setBackgroundTintList(ColorStateList.valueOf(this.getResources().getColor(R.color.colorButtonExtend)));
            if (forBusiness)
                findViewById(R.id.fab_reset).setVisibility(View.VISIBLE);
            findViewById(R.id.fab_back).setVisibility(View.VISIBLE);
        }
        else {
            // While scanning, back and reset are pinned to the bottom and hidden, and the scan
            // button shows a pause icon with the accent tint.
            set.connect(R.id.fab_back, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            set.connect(R.id.fab_reset, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            set.applyTo(mainLayout);
            fabScan.setImageResource(R.drawable.ic_button_pause);
            fabScan.setBackgroundTintList(ColorStateList.valueOf(this.getResources().getColor(R.color.colorAccent)));
            findViewById(R.id.fab_reset).setVisibility(View.GONE);
            findViewById(R.id.fab_back).setVisibility(View.GONE);
        }
    }

    /**
     * Starts a new basket with a count of zero. In personal mode every scan is filed under
     * "Personal", and the labels are left unchanged.
     */
    private void createBasketId() {
        basketCount = 0;

        if (!forBusiness) {
            basketId = "Personal";
            return;
        }

        String tmpBasketId = basketId;
        // The condition is true on entry, because tmpBasketId was just set to basketId, so at
        // least one new id is drawn: the first 8 hex characters of a random UUID.
        while (tmpBasketId == basketId) {
            basketId = UUID.randomUUID().toString().substring(0, 8);
        }
        // Shows the new id, resets the count label and clears the last barcode's text and format.
        tvBasketId.setText(getString(R.string.basket_id_text_hint) + ": " + basketId);
        tvBasketCount.setText(basketCount + "");
        tvBarcodeText.setText("");
        tvBarcodeFormat.setText("");
    }
}
