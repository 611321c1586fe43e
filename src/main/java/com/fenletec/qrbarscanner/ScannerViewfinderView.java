/*
 * Draws the scanner overlay on the camera preview. Each draw shows, in order: the focus rectangle
 * if one is pending, a border and L-shaped corner marks on the framing rect, and a mask over
 * everything outside it. After that it shows either the result bitmap, or the blinking laser line
 * and the candidate points found by the decoder. While no result bitmap is set, each draw
 * schedules the next redraw of the frame area only. Other code sets focusRect, and the draw pass
 * clears it about one second after it first appears.
 */
package com.fenletec.qrbarscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.List;

public class ScannerViewfinderView extends ViewfinderView {

    /**
     * Length of each corner mark's arm in pixels; BORDER_WIDTH is its thickness.
     */
    private static final int BORDER_SIZE = 50;
    private static final int BORDER_WIDTH = 6;
    private boolean enableLaser;
    public Rect focusRect;
    /**
     * Time in milliseconds when the current focusRect was first drawn; 0 means it has not been
     * drawn yet.
     */
    private long focusTick;

    public ScannerViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        enableLaser = true;
        focusTick = 0;
        // The superclass constructor has already read laserColor from the attributes. A colour of
        // 0, which is fully transparent, turns the laser off.
        if (laserColor == 0) {
            enableLaser = false;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        refreshSizes();

        // The rects stay null until the camera preview size is known, and until then nothing is
        // drawn.
        if (framingRect == null || previewFramingRect == null) {
            return;
        }

        Rect frame = framingRect;
        Rect previewFrame = previewFramingRect;
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // The focus rectangle is shown for about one second after it is first drawn
        if (focusRect != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            canvas.drawRect(focusRect.left, focusRect.top, focusRect.right, focusRect.bottom, paint);
            // The first draw starts the timer. The first draw more than 1000 ms later clears the
            // rect, but that draw still paints it once more.
            if (focusTick == 0) {
                focusTick = System.currentTimeMillis();
            } else if (focusTick + 1000 < System.currentTimeMillis()) {
                focusRect = null;
                focusTick = 0;
            }
        }

        // Draw a solid border around the framing rect
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorViewfinderBorder));
        canvas.drawRect(frame.left, frame.top, frame.right, frame.bottom, paint);

        // Draw framing rect corners
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorViewfinderCorner));
        // Each corner is two bars. With left=100 and top=200, the top-left bars are 100..150 x
        // 200..206 and 100..106 x 200..250.
        canvas.drawRect(frame.left, frame.top, frame.left + BORDER_SIZE, frame.top + BORDER_WIDTH, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + BORDER_WIDTH, frame.top + BORDER_SIZE, paint);
        canvas.drawRect(frame.right - BORDER_SIZE, frame.top, frame.right, frame.top + BORDER_WIDTH, paint);
        canvas.drawRect(frame.right - BORDER_WIDTH, frame.top, frame.right, frame.top + BORDER_SIZE, paint);
        canvas.drawRect(frame.left, frame.bottom - BORDER_WIDTH, frame.left + BORDER_SIZE, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - BORDER_SIZE, frame.left + BORDER_WIDTH, frame.bottom, paint);
        canvas.drawRect(frame.right - BORDER_SIZE, frame.bottom - BORDER_WIDTH, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - BORDER_WIDTH, frame.bottom - BORDER_SIZE, frame.right, frame.bottom, paint);

        // Draw the mask outside the framing rect
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        // The +1 makes the side and bottom mask start one pixel past the frame's right and bottom
        // edges.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the result bitmap over the scanning rectangle
            paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {

            if (enableLaser) {
                // Draw a "laser scanner" line through the middle to show decoding is active
                paint.setColor(laserColor);
                paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
                // Steps through SCANNER_ALPHA once per draw, so the laser pulses.
                scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
                int middle = frame.height() / 2 + frame.top;
                canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);
            }

            // Maps decoder coordinates in the preview frame onto the screen frame. With a screen
            // frame 600 wide and a preview frame 300 wide, scaleX is 2 and a point at x=50 is
            // drawn at frame.left+100.
            float scaleX = frame.width() / (float) previewFrame.width();
            float scaleY = frame.height() / (float) previewFrame.height();

            // Points from the previous draw are shown faint and small once, then dropped.
            if (!lastPossibleResultPoints.isEmpty()) {
                paint.setAlpha(80);
                paint.setColor(resultPointColor);
                for (ResultPoint point : lastPossibleResultPoints) {
                    canvas.drawCircle(frame.left + (int) (point.getX() * scaleX), frame.top + (int) (point.getY() * scaleY), 3.0f, paint);
                }
                lastPossibleResultPoints.clear();
            }

            if (!possibleResultPoints.isEmpty()) {
                paint.setAlpha(CURRENT_POINT_OPACITY);
                paint.setColor(resultPointColor);
                for (ResultPoint point : possibleResultPoints) {
                    canvas.drawCircle(frame.left + (int) (point.getX() * scaleX), frame.top + (int) (point.getY() * scaleY), POINT_SIZE, paint);
                }
                // Swap the two point lists.
                List<ResultPoint> temp = possibleResultPoints;
                possibleResultPoints = lastPossibleResultPoints;
                lastPossibleResultPoints = temp;

                possibleResultPoints.clear();
            }

            // Request another update at the animation interval, but don't repaint the entire viewfinder mask.
            postInvalidateDelayed(ANIMATION_DELAY, frame.left - POINT_SIZE, frame.top - POINT_SIZE, frame.right + POINT_SIZE, frame.bottom + POINT_SIZE);
        }
    }
}
