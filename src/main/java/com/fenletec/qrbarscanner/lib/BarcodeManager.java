/*
 * Turns text into a barcode bitmap with ZXing and reads a barcode back from a bitmap. It also
 * writes bitmaps as JPEG files into the public Downloads folder. Encoding takes its character set
 * and QR error correction level from the shared preferences, so Common.setPreferences must run
 * first. Encode and decode failures return null and leave the exception message in lastMessage.
 */
package com.fenletec.qrbarscanner.lib;

import android.graphics.Bitmap;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;
import java.util.Map;

public class BarcodeManager {
    /**
     * Message of the most recent encode or decode failure. It is overwritten on each failure and
     * never cleared on success.
     */
    public static String lastMessage;

    public static Bitmap createBarcode(BarcodeFormat format, String content) {
        String characterSet = Common.getPreferences().getString("character_encoding", "UTF-8");
        String errorCorrectionLevel = Common.getPreferences().getString("error_correction_levels", "L");

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, characterSet);

        // 오류 정정 레벨은 QR 코드에만 적용
        if (format == BarcodeFormat.QR_CODE) {
            hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
        }

        MultiFormatWriter writer = new MultiFormatWriter();

        try {
            BitMatrix matrix;

            int width;
            int height;

            // The requested size depends on the format and the content length. A 13-digit EAN_13
            // asks for 20+13*12=176 x 60 with margin 10. A 10-character DATA_MATRIX asks for 160 x
            // 160. An 8-character CODABAR asks for 180 x 60. Formats not listed get 600 x 150.
            if (format == BarcodeFormat.QR_CODE || format == BarcodeFormat.AZTEC || format == BarcodeFormat.MAXICODE) {
                width = 600;
                height = 600;
            } else if (format == BarcodeFormat.EAN_8 || format == BarcodeFormat.EAN_13 || format == BarcodeFormat.UPC_A || format == BarcodeFormat.UPC_E) {
                width = 20 + content.length() * 12;
                height = 60;
                hints.put(EncodeHintType.MARGIN, 10);
            } else if (format == BarcodeFormat.DATA_MATRIX) {
                width = 60 + content.length() * 12;
                height = width;
            } else if (format == BarcodeFormat.CODABAR || format == BarcodeFormat.ITF) {
                width = 100 + content.length() * 10;
                height = 60;
                hints.put(EncodeHintType.MARGIN, 10);
            } else {
                width = 600;
                height = 150;
            }

            // Content the format cannot hold, such as letters for EAN_13, makes encode throw. The
            // catch below turns that into a null result.
            matrix = writer.encode(content, format, width, height, hints);

            BarcodeEncoder encoder = new BarcodeEncoder();
            return encoder.createBitmap(matrix);
        } catch (Exception e) {
            e.printStackTrace();
            lastMessage = e.getMessage();
            return null;
        }
    }

    public static Result decodeImage(Bitmap bitmap) {
        Result result = null;

        // Holds one ARGB int per pixel, so memory grows with width times height.
        int[] intArray = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), intArray);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        MultiFormatReader reader = new MultiFormatReader();

        try {
            // When no code is found, decode throws. The result then stays null and the message is
            // recorded.
            result = reader.decode(binaryBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            lastMessage = e.getMessage();
        }

        return result;
    }

    /**
     * 사진 저장하기 -------------------------------------------------------------
     *
     * @param bitmap : 저장할 사진 이미지
     * @param fileName : 파일 이름
     * @return : 저장된 파일의 이름, 실패하면 null
     */
    public static String saveBitmapToJpeg(Bitmap bitmap, String fileName) {
        String returnString = null;
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        int fileNumber = 0;
        File file = new File(storageDir, fileName + ".jpg");
        try {
            // Tries name.jpg, then name(1).jpg, name(2).jpg and so on. Once fileNumber passes 99,
            // it stops at name(100).jpg, whether or not that file already exists, and the write
            // below replaces any existing content.
            while (file.exists() || file.isDirectory() == true) {
                // 파일명 재설정
                fileNumber++;

                file = new File(storageDir, fileName + "(" + fileNumber + ").jpg");

                if (fileNumber > 99) { // 무한 루프 방지
                    file.createNewFile();
                    break; // 루프 해제
                }
            }

            // try-with-resources closes the stream even if compress fails; 100 is the highest JPEG
            // quality.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            }

            // Only the file name is returned, not the full path.
            returnString = file.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnString;
    }



}
