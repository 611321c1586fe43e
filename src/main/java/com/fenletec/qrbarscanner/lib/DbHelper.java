/*
 * Holds saved barcodes in one SQLite table created on the first open. A caller first picks open or
 * openWritable, which stores the database in db. It then calls insert, selectAll or the deletes,
 * and finally close from SQLiteOpenHelper; the tests follow this order.
 */
package com.fenletec.qrbarscanner.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved barcodes, one row a scan or created barcode. The column names are those that
 * BarcodeAdapter reads; ID and OCCUR_DTIME are filled by the database.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "barcode.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "BARCODE";

    /**
     * Null until open or openWritable runs; every query method uses it.
     */
    private SQLiteDatabase db;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps IDs from being reused after deletes, and OCCUR_DTIME is the local
        // time, as text, when the row is inserted.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "OCCUR_DTIME TEXT DEFAULT (datetime('now', 'localtime')), "
                + "DATA_TYPE TEXT, "
                + "BASKET_ID TEXT, "
                + "BARCODE_FORMAT TEXT, "
                + "BARCODE_TEXT TEXT, "
                + "RAW_DATA BLOB, "
                + "TIMESTAMP INTEGER, "
                + "ERROR_CORRECTION_LEVEL TEXT, "
                + "METADATA TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getReadableDatabase();
    }

    public void openWritable() {
        db = getWritableDatabase();
    }

    /**
     * Returns the new row's ID, or -1 on failure.
     */
    public long insert(BarcodeModel model) {
        ContentValues values = new ContentValues();
        values.put("DATA_TYPE", model.dataType);
        values.put("BASKET_ID", model.basketId);
        values.put("BARCODE_FORMAT", model.barcodeFormat.name());
        values.put("BARCODE_TEXT", model.barcodeText);
        values.put("RAW_DATA", model.rawData);
        values.put("TIMESTAMP", model.timestamp);
        values.put("ERROR_CORRECTION_LEVEL", model.errorCorrectionLevel);
        values.put("METADATA", model.metadata);
        return db.insert(TABLE_NAME, null, values);
    }

    public Cursor selectAll(String orderBy) {
        // orderBy is raw SQL, such as "id desc" for newest first; null columns and selection
        // return every column of every row.
        return db.query(TABLE_NAME, null, null, null, null, null, orderBy);
    }

    public int delete(int id) {
        // Returns the number of rows removed, 0 when no row has that ID.
        return db.delete(TABLE_NAME, "ID = ?", new String[]{String.valueOf(id)});
    }

    public int deleteAll() {
        // A null where clause removes every row and returns how many there were.
        return db.delete(TABLE_NAME, null, null);
    }
}
