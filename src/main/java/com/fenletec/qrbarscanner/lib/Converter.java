/*
 * Turns saved BarcodeModel items into export text. fields builds each item's values in COLUMNS
 * order; toJson wraps them as a JSON array, and writeXml and writeCsv walk the same ordered map,
 * so the CSV header and every row line up. Each writer opens its file through openWriter inside
 * try-with-resources, which closes and flushes it before true is returned; any exception is
 * printed and turned into false.
 */
package com.fenletec.qrbarscanner.lib;

import android.os.Environment;
import android.util.Base64;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Exports saved barcodes, with the database's column names, as XML, JSON or CSV files in the
 * public Downloads directory, where BarcodeManager saves its images too. Each write returns false
 * on any failure.
 */
public class Converter {
    /**
     * fields pairs these names with its values array by index, so the two must keep the same
     * length and order.
     */
    private static final String[] COLUMNS = {
            "ID", "OCCUR_DTIME", "DATA_TYPE", "BASKET_ID", "BARCODE_FORMAT", "BARCODE_TEXT",
            "RAW_DATA", "TIMESTAMP", "ERROR_CORRECTION_LEVEL", "METADATA"
    };

    /**
     * The item's values by column, in COLUMNS order. RAW_DATA is Base64 text.
     */
    private static Map<String, Object> fields(BarcodeModel item) {
        // NO_WRAP keeps the Base64 on one line, so a CSV row stays one record: the bytes {1, 2}
        // become "AQI=".
        Object[] values = {
                item.id, item.occurDtime, item.dataType, item.basketId, item.barcodeFormat.name(),
                item.barcodeText,
                item.rawData == null ? null : Base64.encodeToString(item.rawData, Base64.NO_WRAP),
                item.timestamp, item.errorCorrectionLevel, item.metadata
        };
        // Insertion order is kept, so values() in writeCsv follows the header written from
        // COLUMNS.
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < COLUMNS.length; i++) {
            fields.put(COLUMNS[i], values[i]);
        }
        return fields;
    }

    private static Writer openWriter(String filename, String extension) throws Exception {
        // The file is Downloads/filename.extension, opened without append, so an earlier export of
        // that name is replaced. A filename naming a missing folder, as "missing/list", makes the
        // stream throw and the writer return false.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new OutputStreamWriter(new FileOutputStream(new File(storageDir, filename + "." + extension)), StandardCharsets.UTF_8);
    }

    public static String toJson(List<BarcodeModel> items) {
        JSONArray array = new JSONArray();
        for (BarcodeModel item : items) {
            array.put(new JSONObject(fields(item)));
        }
        return array.toString();
    }

    public static boolean writeJson(String filename, List<BarcodeModel> items) {
        try (Writer writer = openWriter(filename, "json")) {
            writer.write(toJson(items));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean writeXml(String filename, List<BarcodeModel> items) {
        try (Writer writer = openWriter(filename, "xml")) {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(writer);
            // The declared encoding matches the UTF-8 writer from openWriter.
            xml.startDocument("UTF-8", true);
            xml.startTag(null, "BarcodeList");
            for (BarcodeModel item : items) {
                xml.startTag(null, "Barcode");
                for (Map.Entry<String, Object> field : fields(item).entrySet()) {
                    xml.startTag(null, field.getKey());
                    // A null value, as missing raw data, leaves an empty element; the serializer
                    // escapes characters such as < and & in text.
                    if (field.getValue() != null) {
                        xml.text(field.getValue().toString());
                    }
                    xml.endTag(null, field.getKey());
                }
                xml.endTag(null, "Barcode");
            }
            xml.endTag(null, "BarcodeList");
            xml.endDocument();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * One header line, then one line an item; every value is quoted, with its quotes doubled, so
     * commas, quotes and line breaks inside a value stay in it.
     */
    public static boolean writeCsv(String filename, List<BarcodeModel> items) {
        try (Writer writer = openWriter(filename, "csv")) {
            // Header and rows end in "\r\n"; a line break inside a quoted value stays in the
            // value.
            writer.write(String.join(",", COLUMNS) + "\r\n");
            for (BarcodeModel item : items) {
                StringBuilder line = new StringBuilder();
                for (Object value : fields(item).values()) {
                    if (line.length() > 0) {
                        line.append(',');
                    }
                    // For example a,"b" is written as "a,""b""", and a null value as "".
                    line.append('"').append(value == null ? "" : value.toString().replace("\"", "\"\"")).append('"');
                }
                writer.write(line.append("\r\n").toString());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
